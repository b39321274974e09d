/*
 * Keeps the app's local record of shared maps, courses and results in gpsorienteering/sharing.xml
 * inside the app's files directory. The constructor parses that file into eleven in-memory lists:
 * six TrackFileInfo lists for uploaded and downloaded maps, courses and results, three lists of
 * code strings, one list of time strings and one list of RaceRecord private items. Callers query
 * and change the lists, then call save, which rewrites the whole file from the lists, so changes
 * not followed by save exist only in this object. The mode numbers 4, 8 and 12 pick the map,
 * course and result lists in addFile and removeFile, and every lookup is keyed by code.
 */
package se.branefen.gpsorienteringrun;
import app.scanner.util.RaceUtils;

import android.content.Context;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedFilesStore
{
	/**
	 * The six TrackFileInfo lists below are keyed by entry.code. addFile keeps a code from being
	 * added to more than one of them, but the constructor adds entries from the file without that
	 * check.
	 */
	Vector uploadedMaps = new Vector();
	Vector uploadedCourses = new Vector();
	Vector uploadedResults = new Vector();
	Vector downloadedMaps = new Vector();
	Vector downloadedCourses = new Vector();
	Vector downloadedResults = new Vector();
	/**
	 * askedForUpload, askedForDownload and skipList hold bare code strings, read from result, map
	 * and item elements respectively and written back the same way.
	 */
	Vector askedForUpload = new Vector();
	Vector askedForDownload = new Vector();
	Vector skipList = new Vector();
	/**
	 * Holds time strings from the time attribute of item elements; in this class only the
	 * constructor and save touch it.
	 */
	Vector updateList = new Vector();
	/**
	 * Private RaceRecord entries, unique by code when added through addPrivateItem; each keeps an
	 * int type alongside code, name and subcode.
	 */
	Vector privateItemsToUpload = new Vector();
	
    /**
     * Fills the lists section by section in the order below. Any exception, such as a missing
     * file, malformed XML or a non-numeric type attribute, ends loading at that point and is
     * caught. Lists loaded before the failure keep their entries, the rest stay empty, and the
     * constructor never throws an exception.
     */
    public SharedFilesStore(Context ctx)
    {
		try
		{
			File appFiles = ctx.getFilesDir();

			// The folder path comes from concatenating the files directory with /gpsorienteering,
			// the same path save writes to.
			File folder = new File(appFiles + "/gpsorienteering");
		    
			File file = new File(folder, "sharing.xml");
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	        // If sharing.xml does not exist or cannot be parsed, parse throws and the catch below
	        // leaves every list empty.
	        Document doc = db.parse(file);   
	        // normalize merges adjacent text nodes, and the reader uses only attributes, so what
	        // is loaded does not depend on it.
	        doc.getDocumentElement().normalize();
	        
	        // getElementsByTagName searches the whole document, so only the first uploadedmaps
	        // element is used even if there are several. Its file descendants at any depth become
	        // entries, in document order.
	        NodeList list = doc.getElementsByTagName("uploadedmaps");
	        if(list.getLength() > 0)
	        {
            	Node child = list.item(0);
                if (child.getNodeType() == Node.ELEMENT_NODE)
                {
                	Element usermap = (Element)child;
                	NodeList pList = usermap.getElementsByTagName("file");
                	for(int i = 0; i < pList.getLength(); i++)
                	{
                		child = pList.item(i);
	                    if (child.getNodeType() == Node.ELEMENT_NODE)
	                    {
	                    	Element mapurl = (Element)child;
	                    	// The code, name and subcode attributes go to the constructor in that
	                    	// order. save writes entry.code back as code, entry.title as name and
	                    	// entry.subcode as subcode, so the two must stay aligned for a load and
	                    	// save to round-trip.
	                    	uploadedMaps.add(new TrackFileInfo(this, mapurl.getAttribute("code"), mapurl.getAttribute("name"), mapurl.getAttribute("subcode")));
	                    }
                	}
                }
	        }

	        list = doc.getElementsByTagName("uploadedcourses");
	        if(list.getLength() > 0)
	        {
            	Node child = list.item(0);
                if (child.getNodeType() == Node.ELEMENT_NODE)
                {
                	Element courses = (Element)child;
                	NodeList pList = courses.getElementsByTagName("file");
                	for(int i = 0; i < pList.getLength(); i++)
                	{
                		child = pList.item(i);
	                    if (child.getNodeType() == Node.ELEMENT_NODE)
	                    {
	                    	Element course = (Element)child;
	                    	// Course names pass through RaceUtils.stripTrailingParens on load, the same as in addFile for
	                    	// mode 8.
	                    	uploadedCourses.add(new TrackFileInfo(this, course.getAttribute("code"), RaceUtils.stripTrailingParens(course.getAttribute("name")), course.getAttribute("subcode")));
	                    }
                	}
                }
	        }

	        list = doc.getElementsByTagName("uploadedresults");
	        if(list.getLength() > 0)
	        {
            	Node child = list.item(0);
                if (child.getNodeType() == Node.ELEMENT_NODE)
                {
                	Element results = (Element)child;
                	NodeList pList = results.getElementsByTagName("file");
                	for(int i = 0; i < pList.getLength(); i++)
                	{
                		child = pList.item(i);
	                    if (child.getNodeType() == Node.ELEMENT_NODE)
	                    {
	                    	Element result = (Element)child;
	                    	// Result titles keep any trailing punchonly marker here, and
	                    	// findResult strips it at lookup time.
	                    	uploadedResults.add(new TrackFileInfo(this, result.getAttribute("code"), result.getAttribute("name"), result.getAttribute("subcode")));
	                    }
                	}
                }
	        }

			list = doc.getElementsByTagName("downloadedmaps");
		    if(list.getLength() > 0)
		    {
            	Node child = list.item(0);
                if (child.getNodeType() == Node.ELEMENT_NODE)
                {
                	Element usermap = (Element)child;
                	NodeList pList = usermap.getElementsByTagName("file");
                	for(int i = 0; i < pList.getLength(); i++)
                	{
                		child = pList.item(i);
	                    if (child.getNodeType() == Node.ELEMENT_NODE)
	                    {
	                    	Element mapurl = (Element)child;
	                    	downloadedMaps.add(new TrackFileInfo(this, mapurl.getAttribute("code"), mapurl.getAttribute("name"), mapurl.getAttribute("subcode")));
	                    }
                	}
                }
		    }
			
			list = doc.getElementsByTagName("downloadedcourses");
		    if(list.getLength() > 0)
		    {
            	Node child = list.item(0);
                if (child.getNodeType() == Node.ELEMENT_NODE)
                {
                	Element courses = (Element)child;
                	NodeList pList = courses.getElementsByTagName("file");
                	for(int i = 0; i < pList.getLength(); i++)
                	{
                		child = pList.item(i);
	                    if (child.getNodeType() == Node.ELEMENT_NODE)
	                    {
	                    	Element course = (Element)child;
	                    	downloadedCourses.add(new TrackFileInfo(this, course.getAttribute("code"), RaceUtils.stripTrailingParens(course.getAttribute("name")), course.getAttribute("subcode")));
	                    }
                	}
                }
		    }
			
	        list = doc.getElementsByTagName("downloadedresults");
		    if(list.getLength() > 0)
		    {
            	Node child = list.item(0);
                if (child.getNodeType() == Node.ELEMENT_NODE)
                {
                	Element results = (Element)child;
                	NodeList pList = results.getElementsByTagName("file");
                	for(int i = 0; i < pList.getLength(); i++)
                	{
                		child = pList.item(i);
	                    if (child.getNodeType() == Node.ELEMENT_NODE)
	                    {
	                    	Element result = (Element)child;
	                    	downloadedResults.add(new TrackFileInfo(this, result.getAttribute("code"), result.getAttribute("name"), result.getAttribute("subcode")));
	                    }
                	}
                }
            }

		    // The asked-for and list sections use different child element names: result here, map
		    // for downloads, and item for the skip and update lists. Only these names are read.
		    list = doc.getElementsByTagName("askedforupload");
	        if(list.getLength() > 0)
	        {
            	Node child = list.item(0);
                if (child.getNodeType() == Node.ELEMENT_NODE)
                {
                	Element results = (Element)child;
                	NodeList pList = results.getElementsByTagName("result");
                	for(int i = 0; i < pList.getLength(); i++)
                	{
                		child = pList.item(i);
	                    if (child.getNodeType() == Node.ELEMENT_NODE)
	                    {
	                    	Element result = (Element)child;
	                    	// Codes are added with no duplicate check, so a repeated element gives
	                    	// a repeated code.
	                    	askedForUpload.add(result.getAttribute("code"));
	                    }
                	}
                }
	        }
	
		    list = doc.getElementsByTagName("askedfordownload");
	        if(list.getLength() > 0)
	        {
            	Node child = list.item(0);
                if (child.getNodeType() == Node.ELEMENT_NODE)
                {
                	Element maps = (Element)child;
                	NodeList pList = maps.getElementsByTagName("map");
                	for(int i = 0; i < pList.getLength(); i++)
                	{
                		child = pList.item(i);
	                    if (child.getNodeType() == Node.ELEMENT_NODE)
	                    {
	                    	Element map = (Element)child;
	                    	askedForDownload.add(map.getAttribute("code"));
	                    }
                	}
                }
	        }

		    list = doc.getElementsByTagName("skiplist");
	        if(list.getLength() > 0)
	        {
            	Node child = list.item(0);
                if (child.getNodeType() == Node.ELEMENT_NODE)
                {
                	Element entry = (Element)child;
                	NodeList pList = entry.getElementsByTagName("item");
                	for(int i = 0; i < pList.getLength(); i++)
                	{
                		child = pList.item(i);
	                    if (child.getNodeType() == Node.ELEMENT_NODE)
	                    {
	                    	Element item = (Element)child;
	                    	skipList.add(item.getAttribute("code"));
	                    }
                	}
                }
	        }
	
		    list = doc.getElementsByTagName("updatelist");
	        if(list.getLength() > 0)
	        {
            	Node child = list.item(0);
                if (child.getNodeType() == Node.ELEMENT_NODE)
                {
                	Element entry = (Element)child;
                	NodeList pList = entry.getElementsByTagName("item");
                	for(int i = 0; i < pList.getLength(); i++)
                	{
                		child = pList.item(i);
	                    if (child.getNodeType() == Node.ELEMENT_NODE)
	                    {
	                    	Element item = (Element)child;
	                    	// The update list keeps the time attribute, not a code.
	                    	updateList.add(item.getAttribute("time"));
	                    }
                	}
                }
	        }
	        
		    list = doc.getElementsByTagName("private_items_to_upload");
	        if(list.getLength() > 0)
	        {
            	Node child = list.item(0);
                if (child.getNodeType() == Node.ELEMENT_NODE)
                {
                	Element entry = (Element)child;
                	NodeList pList = entry.getElementsByTagName("file");
                	for(int i = 0; i < pList.getLength(); i++)
                	{
                		child = pList.item(i);
	                    if (child.getNodeType() == Node.ELEMENT_NODE)
	                    {
	                    	Element item = (Element)child;
	                    	// type must be a decimal integer. Integer.parseInt throws
	                    	// NumberFormatException on an empty or non-numeric value, which ends
	                    	// loading here. Private entries before the bad one remain, and this is
	                    	// the last section read, so the other lists are already filled.
	                    	privateItemsToUpload.add(new RaceRecord(this, Integer.parseInt(item.getAttribute("type")), item.getAttribute("code"), item.getAttribute("name"), item.getAttribute("subcode")));
	                    }
                	}
                }
	        }
	        
		}
		catch(Exception ex)
		{
			// The message is fetched and discarded, so no error reaches the caller.
			ex.getMessage();
		}
	}
    
	/**
	 * Writes every list back to sharing.xml under a sharedfiles root, in the same section order
	 * the constructor reads. An empty list gets no section at all, which loads back as an empty
	 * list. Exceptions are caught and dropped, so callers cannot tell whether the write succeeded.
	 */
	public void save(Context ctx)
	{
		try 
		{
			File appFiles = ctx.getFilesDir();

			File folder = new File(appFiles + "/gpsorienteering");
		    
			File file = new File(folder, "sharing.xml");
			XmlWriter xml = new XmlWriter(file);

			// Each startTag below is matched by one endTag and the final endTag closes this root,
			// so a new section must also open and close as a pair.
			xml.startTag("sharedfiles");

			if(uploadedMaps.size() > 0)
			{
				xml.startTag("uploadedmaps");
				Iterator itr = uploadedMaps.iterator();
				while(itr.hasNext())
				{
					TrackFileInfo entry = (TrackFileInfo)itr.next();
					StringBuilder params = new StringBuilder();
					// Attribute order mirrors the loader: code comes from entry.code, name from
					// entry.title, subcode from entry.subcode.
					params.append("code=").append('"').append(XmlWriter.escapeAttribute(entry.code)).append('"');
					params.append(" name=").append('"').append(XmlWriter.escapeAttribute(entry.title)).append('"');
					params.append(" subcode=").append('"').append(XmlWriter.escapeAttribute(entry.subcode)).append('"');
					// writeEscapedEmptyElement receives the attribute string built above: each
					// value is escaped with escapeAttribute on its own, while the attribute names
					// and quotes are literal.
					xml.writeEscapedEmptyElement("file", params.toString());
				}
				xml.endTag();
			}
			
			if(uploadedCourses.size() > 0)
			{
				xml.startTag("uploadedcourses");
				Iterator itr = uploadedCourses.iterator();
				while(itr.hasNext())
				{
					TrackFileInfo entry = (TrackFileInfo)itr.next();
					StringBuilder params = new StringBuilder();
					params.append("code=").append('"').append(XmlWriter.escapeAttribute(entry.code)).append('"');
					params.append(" name=").append('"').append(XmlWriter.escapeAttribute(entry.title)).append('"');
					params.append(" subcode=").append('"').append(XmlWriter.escapeAttribute(entry.subcode)).append('"');
					xml.writeEscapedEmptyElement("file", params.toString());
				}
				xml.endTag();
			}
			
			if(uploadedResults.size() > 0)
			{
				xml.startTag("uploadedresults");
				Iterator itr = uploadedResults.iterator();
				while(itr.hasNext())
				{
					TrackFileInfo entry = (TrackFileInfo)itr.next();
					StringBuilder params = new StringBuilder();
					params.append("code=").append('"').append(XmlWriter.escapeAttribute(entry.code)).append('"');
					params.append(" name=").append('"').append(XmlWriter.escapeAttribute(entry.title)).append('"');
					params.append(" subcode=").append('"').append(XmlWriter.escapeAttribute(entry.subcode)).append('"');
					xml.writeEscapedEmptyElement("file", params.toString());
				}
				xml.endTag();
			}
			
			if(downloadedMaps.size() > 0)
			{
				xml.startTag("downloadedmaps");
				Iterator itr = downloadedMaps.iterator();
				while(itr.hasNext())
				{
					TrackFileInfo entry = (TrackFileInfo)itr.next();
					StringBuilder params = new StringBuilder();
					params.append("code=").append('"').append(XmlWriter.escapeAttribute(entry.code)).append('"');
					params.append(" name=").append('"').append(XmlWriter.escapeAttribute(entry.title)).append('"');
					params.append(" subcode=").append('"').append(XmlWriter.escapeAttribute(entry.subcode)).append('"');
					xml.writeEscapedEmptyElement("file", params.toString());
				}
				xml.endTag();
			}

			if(downloadedCourses.size() > 0)
			{
				xml.startTag("downloadedcourses");
				Iterator itr = downloadedCourses.iterator();
				while(itr.hasNext())
				{
					TrackFileInfo entry = (TrackFileInfo)itr.next();
					StringBuilder params = new StringBuilder();
					params.append("code=").append('"').append(XmlWriter.escapeAttribute(entry.code)).append('"');
					params.append(" name=").append('"').append(XmlWriter.escapeAttribute(entry.title)).append('"');
					params.append(" subcode=").append('"').append(XmlWriter.escapeAttribute(entry.subcode)).append('"');
					xml.writeEscapedEmptyElement("file", params.toString());
				}
				xml.endTag();
			}
			
			if(downloadedResults.size() > 0)
			{
				xml.startTag("downloadedresults");
				Iterator itr = downloadedResults.iterator();
				while(itr.hasNext())
				{
					TrackFileInfo entry = (TrackFileInfo)itr.next();
					StringBuilder params = new StringBuilder();
					params.append("code=").append('"').append(XmlWriter.escapeAttribute(entry.code)).append('"');
					params.append(" name=").append('"').append(XmlWriter.escapeAttribute(entry.title)).append('"');
					params.append(" subcode=").append('"').append(XmlWriter.escapeAttribute(entry.subcode)).append('"');
					xml.writeEscapedEmptyElement("file", params.toString());
				}
				xml.endTag();
			}

			if(askedForUpload.size() > 0)
			{
				xml.startTag("askedforupload");
				Iterator itr = askedForUpload.iterator();
				while(itr.hasNext())
				{
					String code = (String)itr.next();
					StringBuilder params = new StringBuilder();
					// Bare codes are appended without escapeAttribute and written with
					// writeEmptyElement, while the file sections escape each value.
					params.append("code=").append('"').append(code).append('"');
					xml.writeEmptyElement("result", params.toString());
				}
				xml.endTag();
			}
			
			if(askedForDownload.size() > 0)
			{
				xml.startTag("askedfordownload");
				Iterator itr = askedForDownload.iterator();
				while(itr.hasNext())
				{
					String code = (String)itr.next();
					StringBuilder params = new StringBuilder();
					params.append("code=").append('"').append(code).append('"');
					xml.writeEmptyElement("map", params.toString());
				}
				xml.endTag();
			}

			if(skipList.size() > 0)
			{
				xml.startTag("skiplist");
				Iterator itr = skipList.iterator();
				while(itr.hasNext())
				{
					String code = (String)itr.next();
					StringBuilder params = new StringBuilder();
					params.append("code=").append('"').append(code).append('"');
					xml.writeEmptyElement("item", params.toString());
				}
				xml.endTag();
			}
			
			if(updateList.size() > 0)
			{
				xml.startTag("updatelist");
				Iterator itr = updateList.iterator();
				while(itr.hasNext())
				{
					String time = (String)itr.next();
					StringBuilder params = new StringBuilder();
					// Update entries are written with a time attribute, which the constructor
					// reads back from item elements.
					params.append("time=").append('"').append(time).append('"');
					xml.writeEmptyElement("item", params.toString());
				}
				xml.endTag();
			}

			if(privateItemsToUpload.size() > 0)
			{
				xml.startTag("private_items_to_upload");
				Iterator itr = privateItemsToUpload.iterator();
				while(itr.hasNext())
				{
					RaceRecord record = (RaceRecord)itr.next();
					StringBuilder params = new StringBuilder();
					// type is an int appended as decimal text, the form Integer.parseInt expects
					// when the file is loaded again.
					params.append("type=").append('"').append(record.type).append('"');
					params.append(" code=").append('"').append(XmlWriter.escapeAttribute(record.code)).append('"');
					params.append(" name=").append('"').append(XmlWriter.escapeAttribute(record.name)).append('"');
					params.append(" subcode=").append('"').append(XmlWriter.escapeAttribute(record.subcode)).append('"');
					xml.writeEscapedEmptyElement("file", params.toString());
				}
				xml.endTag();
			}
			
			// Closes the sharedfiles root before the writer itself is closed.
			xml.endTag();

			xml.close();

		} catch(Exception e)
		{
			e.getMessage();
		}
	}
	
	/**
	 * Linear scan that keeps going after a match; because entry.equals(code) is used, a null
	 * argument simply does not match.
	 */
	public boolean isAskedForUpload(String code)
	{
		boolean found = false;
		Iterator itr = askedForUpload.iterator();
		while(itr.hasNext())
		{
			String entry = (String)itr.next();
			if(entry.equals(code))
				found = true;
		}
		return found;
	}
	
	/**
	 * Stops at the first private record with this code. Every stored record needs a non-null code,
	 * since record.code is dereferenced.
	 */
	public boolean hasPrivateItem(String code)
	{
		Iterator itr = privateItemsToUpload.iterator();
		while(itr.hasNext())
		{
			RaceRecord record = (RaceRecord)itr.next();
			if(record.code.equals(code))
				return true;
		}
		return false;
	}
	
	/**
	 * Finds a result entry by name rather than by code. Uploaded results are searched before
	 * downloaded ones, so a name in both gives the uploaded entry, and null means neither list
	 * matched. The returned DownloadStatus keeps the full stored title, suffix included. Its flags
	 * are true, false for an uploaded match and false, true for a downloaded one, followed by the
	 * punch-only flag.
	 */
	public DownloadStatus findResult(String nameStub)
	{
		Iterator itr = uploadedResults.iterator();
		while(itr.hasNext())
		{
			TrackFileInfo entry = (TrackFileInfo)itr.next();
			String name = entry.title;
			boolean isPunchOnly = false; 
			// a trailing "punchonly" marks a punch-only result and is not part of the name
			if(name.endsWith("punchonly"))
			{
				// For a title "Forest runpunchonly" the compared name becomes "Forest run".
				// endsWith ensures the last occurrence that lastIndexOf finds is the suffix.
				name = name.substring(0, name.lastIndexOf("punchonly"));
				isPunchOnly = true;
			}
			
			if(name.equals(nameStub))
			{
				return new DownloadStatus(this, entry.code, entry.title, entry.subcode, true, false, isPunchOnly);
			}
		}
		itr = downloadedResults.iterator();
		while(itr.hasNext())
		{
			TrackFileInfo entry = (TrackFileInfo)itr.next();
			String name = entry.title;
			boolean isPunchOnly = false; 
			if(name.endsWith("punchonly"))
			{
				name = name.substring(0, name.lastIndexOf("punchonly"));
				isPunchOnly = true;
			}
			
			if(name.equals(nameStub))
			{
				// Downloaded matches follow the same suffix rule as uploaded ones.
				return new DownloadStatus(this, entry.code, entry.title, entry.subcode, false, true, isPunchOnly);
			}
		}
		return null;
	}
	
	/**
	 * An empty code is never treated as known, even if an entry has an empty code. Both uploaded
	 * and downloaded courses are checked.
	 */
	public boolean isCourseKnown(String code)
	{
		boolean found = false;
		if(code.equals(""))
			return false;
		// The code is checked in both course lists even after a match, and map and result lists
		// are ignored.
		Iterator itr = uploadedCourses.iterator();
		while(itr.hasNext())
		{
			TrackFileInfo entry = (TrackFileInfo)itr.next();
			if(entry.code.equals(code))
				found = true;
		}
		itr = downloadedCourses.iterator();
		while(itr.hasNext())
		{
			TrackFileInfo entry = (TrackFileInfo)itr.next();
			if(entry.code.equals(code))
				found = true;
		}
		return found;
	}
	
	/**
	 * Searches only the three downloaded lists for maps, courses and results, so a code known only
	 * as an upload gives false.
	 */
	public boolean isDownloaded(String code)
	{
		boolean found = false;
		Iterator itr = downloadedMaps.iterator();
		while(itr.hasNext())
		{
			TrackFileInfo entry = (TrackFileInfo)itr.next();
			if(entry.code.equals(code))
				found = true;
		}
		itr = downloadedCourses.iterator();
		while(itr.hasNext())
		{
			TrackFileInfo entry = (TrackFileInfo)itr.next();
			if(entry.code.equals(code))
				found = true;
		}
		itr = downloadedResults.iterator();
		while(itr.hasNext())
		{
			TrackFileInfo entry = (TrackFileInfo)itr.next();
			if(entry.code.equals(code))
				found = true;
		}
		return found;
	}
	
	/**
	 * Vector.contains compares with equals, so a skip matches only the exact code string.
	 */
	public boolean isSkipped(String code)
	{
		return skipList.contains(code);
	}
	
	/**
	 * True when either map list, uploaded or downloaded, holds an entry with this code.
	 */
	public boolean isMapKnown(String code)
	{
		boolean found = false;
		Iterator itr = uploadedMaps.iterator();
		while(itr.hasNext())
		{
			TrackFileInfo entry = (TrackFileInfo)itr.next();
			if(entry.code.equals(code))
				found = true;
		}
		itr = downloadedMaps.iterator();
		while(itr.hasNext())
		{
			TrackFileInfo entry = (TrackFileInfo)itr.next();
			if(entry.code.equals(code))
				found = true;
		}
		return found;
	}
	
	/**
	 * True when either result list holds an entry with this code; unlike findResult it matches by
	 * code, not by name.
	 */
	public boolean isResultKnown(String code)
	{
		boolean found = false;
		Iterator itr = uploadedResults.iterator();
		while(itr.hasNext())
		{
			TrackFileInfo entry = (TrackFileInfo)itr.next();
			if(entry.code.equals(code))
				found = true;
		}
		itr = downloadedResults.iterator();
		while(itr.hasNext())
		{
			TrackFileInfo entry = (TrackFileInfo)itr.next();
			if(entry.code.equals(code))
				found = true;
		}
		return found;
	}

	/**
	 * Searches only the uploaded maps, courses and results. Downloaded entries are covered by
	 * isDownloaded, and addFile checks both.
	 */
	public boolean isKnownAny(String code)
	{
		boolean found = false;
		Iterator itr = uploadedMaps.iterator();
		while(itr.hasNext())
		{
			TrackFileInfo entry = (TrackFileInfo)itr.next();
			if(entry.code.equals(code))
				found = true;
		}
		itr = uploadedCourses.iterator();
		while(itr.hasNext())
		{
			TrackFileInfo entry = (TrackFileInfo)itr.next();
			if(entry.code.equals(code))
				found = true;
		}
		itr = uploadedResults.iterator();
		while(itr.hasNext())
		{
			TrackFileInfo entry = (TrackFileInfo)itr.next();
			if(entry.code.equals(code))
				found = true;
		}
		return found;
	}
	
	/**
	 * Deletes every private record with this code. Removal goes through the iterator, because
	 * changing the Vector directly during the loop would make the next step throw
	 * ConcurrentModificationException.
	 */
	public void removePrivateItem(String code)
	{
		if(privateItemsToUpload == null || privateItemsToUpload.isEmpty())
			return;
		Iterator itr = privateItemsToUpload.iterator();
		while(itr.hasNext())
		{
			RaceRecord record = (RaceRecord)itr.next();
			if(record.code.equals(code))
			{
				itr.remove();
			}
		}
	}
	
	/**
	 * Registers one entry in the list chosen by mode and uploaded. It returns unchanged if the id
	 * is already in any downloaded list or any uploaded list, so codes added this way stay unique
	 * across the six file lists. name becomes the entry's title and path its subcode. For example,
	 * addFile(12, false, "r1", n, p) adds to downloadedResults only if r1 is in none of the six
	 * lists, while a mode other than 4, 8 or 12 builds the entry and then discards it. Nothing is
	 * written until save is called.
	 */
	public void addFile(int mode, boolean uploaded, String id, String name, String path)
	{
		if(isDownloaded(id))
			return;
		if(isKnownAny(id))
			return;
		TrackFileInfo file = new TrackFileInfo(this, id, name, path);
		if(mode == 4)
		{
			if(uploaded)
				uploadedMaps.add(file);
			else
				downloadedMaps.add(file);
		} else if(mode == 8)
		{
			// Course names get the same RaceUtils.stripTrailingParens transform as when loaded from the file.
			file.title = RaceUtils.stripTrailingParens(file.title);
			if(uploaded)
				uploadedCourses.add(file);
			else
				downloadedCourses.add(file);
		} else if(mode == 12)
		{
			if(uploaded)
				uploadedResults.add(file);
			else
				downloadedResults.add(file);
		}
		
	}

	/**
	 * The mode selects the list as in addFile, and an unknown mode does nothing. Every entry whose
	 * code equals id is removed.
	 */
	public void removeFile(int mode, boolean uploaded, String id)
	{
		Vector fileList = null;
		if(mode == 4)
		{
			if(uploaded)
				fileList = uploadedMaps;
			else
				fileList = downloadedMaps;
		} else if(mode == 8)
		{
			if(uploaded)
				fileList = uploadedCourses;
			else
				fileList = downloadedCourses;
		} else if(mode == 12)
		{
			if(uploaded)
				fileList = uploadedResults;
			else
				fileList = downloadedResults;
		}
		if(fileList == null)
			return;
		// Iterator removal lets every matching entry go in one pass, including duplicates loaded
		// from the file.
		Iterator itr = fileList.iterator();
		while(itr.hasNext())
		{
			TrackFileInfo entry = (TrackFileInfo)itr.next();
			if(entry.code.equals(id))
			{
				itr.remove();
			}
		}
	}

	/**
	 * Linear scan over the asked-for-download codes that keeps going after a match.
	 */
	public boolean isAskedForDownload(String code)
	{
		boolean found = false;
		Iterator itr = askedForDownload.iterator();
		while(itr.hasNext())
		{
			String entry = (String)itr.next();
			if(entry.equals(code))
				found = true;
		}
		return found;
	}

	/**
	 * Returns early when a record with this code exists, so the first record's type, name and
	 * subcode are kept and later calls cannot update them.
	 */
	public void addPrivateItem(int type, String code, String name, String subcode)
	{
		Iterator itr = privateItemsToUpload.iterator();
		while(itr.hasNext())
		{
			RaceRecord record = (RaceRecord)itr.next();
			if(record.code.equals(code))
				return;
		}
		privateItemsToUpload.add(new RaceRecord(this, type, code, name, subcode));
	}
}
