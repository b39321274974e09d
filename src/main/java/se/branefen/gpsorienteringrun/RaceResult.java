/*
 * Keeps one orienteering race's recorded track and its control points, and stores them as a GPX
 * XML file. While racing, track points go into currentSegment through addTrackPoint; updateState
 * or finishSegment appends that segment to segmentStore and rewrites the file, and resetSegment
 * then starts a new one. initialize or loadCourse picks the file under the app's ongoing_races
 * directory, submitResult writes it again into the result directory and records it in
 * SharedFilesStore, and loadResult reads a result back and groups its legs into RunResult entries.
 * Totals for time, distance and punch value are derived from the stored legs and controls.
 */
package se.branefen.gpsorienteringrun;

import android.content.Context;
import android.location.Location;

import app.scanner.util.RaceUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shared state for one race; parseGpx fills most fields from a file, and writeGpx writes them back
 * together with the current course.
 */
public class RaceResult {
	/**
	 * Target of the automatic writes; stays null until initialize, loadCourse, loadResult or
	 * submitResult sets it.
	 */
	private File resultFile = null;
	private String fileName = "";
	/**
	 * ISO UTC text, either formatted by initialize or copied from the metadata time, and written
	 * unchanged into every file's metadata.
	 */
	private String startTime;
	private Course course = null;
	/**
	 * Finished legs in recording order; every total, writer and grouping step in this class walks
	 * its legs vector.
	 */
	private LegList segmentStore = new LegList(this, null);
	/**
	 * Leg being recorded now; it is added to segmentStore by reference, so resetSegment must
	 * follow before further points arrive, or they land in the stored leg too.
	 */
	private ItemCollection currentSegment = new ItemCollection();
	private boolean aborted = false;
	/**
	 * One RunStatus for the race start plus one per unpaused leg, filled by parseGpx; its size
	 * decides how many route points become controls.
	 */
	private Vector startPunches = new Vector();
	private Vector controls = new Vector();
	private Vector extraControls = new Vector();
	/**
	 * Sum of leg times in milliseconds as computed by parseGpx, which resets it before adding.
	 */
	private long totalTime = 0;
	private boolean supported = false;
	private String resultId;
	private boolean autoSave = true;
	private LatLng lastPosition = null;
	private String mapName = "";
	private String courseId = "";
	private String username = "";
	private String trackName = "";
	private String courseSource = "";
	private String idAtCourseSource = "";
	/**
	 * Default values kept until parseGpx reads a file; the three limits are only read back for
	 * race type 2, and the required count only for race type 3.
	 */
	private boolean punchesOnly = false;
	private int raceType = 0;
	private int raceTimeLimit = 45;
	private int penaltyTimeLimit = 3;
	private int penaltyManual = 2;
	private int requiredControlPoints = 0;
	private Vector mazeWalls = new Vector();
	
    /**
     * RunResult per control after the start, rebuilt by loadResult and read by getStatus and
     * getControl.
     */
    Vector legs = new Vector();
    /**
     * Set only when parseGpx fails; fields it had already filled keep those values.
     */
    private boolean hasError = false;
	   
    /**
     * Adds the number of each control. With values 10, 20 and 0 it gives 30; for race type 2,
     * writeGpx sets the number of each control whose code is not "Control" to 0, so after a write
     * only those count.
     */
    public int getTotalPunchValue() {
		
		int sum = 0;
		
		for (ControlPoint cp: (Vector<ControlPoint>) controls) {
			sum += cp.number;
		}
			
		return sum;
	}
    
	/**
	 * Milliseconds between first and last point of each leg, summed. Legs 0 to 60000 and 61000 to
	 * 90000 give 60000 + 1000 + 29000 = 90000; with a gap of 5000 instead, only 89000. Each leg
	 * needs at least one point.
	 */
	public long getTotalDuration() {
		
		ItemCollection prevLeg = null;
		
		long sum = 0;
		for (ItemCollection leg : (Vector<ItemCollection>) segmentStore.legs) {
			
			// a gap of exactly one second between two legs counts as running time
			if (prevLeg != null && ((TrackPoint)leg.items.firstElement()).time - ((TrackPoint)prevLeg.items.lastElement()).time == 1000) {
				sum += 1000;
			}
			sum += ((TrackPoint)leg.items.lastElement()).time - ((TrackPoint)leg.items.firstElement()).time;
			prevLeg = leg;
		}
		return sum;
	}
	
	public boolean isSupported() { return supported;}
	public String getUsername() { return username;}
	public boolean hasError() { return hasError;}
    
    /**
     * Marks the current leg paused, stores it and rewrites the whole file with all points.
     */
    public void finishSegment() {
    	currentSegment.paused = true;
		segmentStore.addLeg(currentSegment);
		writeGpx(resultFile, false);
	}
    
    public void markSupported() {
    	supported = true;
    }
    
    /**
     * Removes the file only when a file is set and exists; no error when it is absent.
     */
    public void deleteResultFile() {
    	if (resultFile != null && resultFile.exists()) {
			resultFile.delete();		    
		}
    }
    
    /**
     * The flag is written as forced_resume and read back into forcedResume.
     */
    public void setForcedResume() {
    	currentSegment.forcedResume = true;
    }
    
    public boolean isAborted() {
    	return aborted;
    }
    
    public Vector getControls() {
    	return controls;
    }
    
    public Vector getExtraControls() {
    	return extraControls;
    }
    
    public String getCourseId() {
    	return courseId;
    }
    
    public String getTrackName() {
    	return trackName;
    }
    
    public String getMapName() {
    	return mapName;
    }

    public boolean isPunchesOnly() {
		return punchesOnly;
	}
    
    public int getPenaltyManual() {
		return penaltyManual;
	}

	public int getPenaltyTimeLimit () {
		return penaltyTimeLimit;
	}

	public int getRaceTimeLimit() {
		return raceTimeLimit;
	}

	public int getRaceType() {
		return raceType;
	}
	
	public Vector getSegments() {
		return segmentStore.legs;
	}

	public int getRequiredControlPoints() {
		return requiredControlPoints;
	}
	
	public String getFileName() {
	    return fileName;
	  }

	public String getResultId() {
	    return resultId;
	  }
	
	public LatLng getLastPosition() {
		return lastPosition;
	}
	
	public long getTotalTime() {
		return totalTime;
	}
	
	public String getCourseSource() {
		return courseSource;
	}
	
	public String getIdAtCourseSource() {
		return idAtCourseSource;
	}
    
    /**
     * Time of the very first stored point, in milliseconds; it needs at least one leg with one
     * point.
     */
    public long getStartTime() {
    	ItemCollection firstLeg = (ItemCollection) segmentStore.legs.elementAt(0);
    	TrackPoint firstPoint = (TrackPoint)firstLeg.items.elementAt(0);
    	return firstPoint.time;
    }
    
    // 2 = aborted, 1 = at least one leg punched by force or restarted, 0 otherwise
    public int getStatus() {
        int finishedCount = 0;
        if (aborted) {
            return 2;
        }

        for (RunResult cp : (Vector<RunResult>) legs) {
            // These values come from loadResult: forcedPunch is a leg's forced_punch flag and
            // forcedResume its restart flag. legs is filled only there, so before a result is loaded this
            // returns 0 unless the race is aborted.
            if (cp.forcedPunch || cp.forcedResume) {
                finishedCount++;
            }
        }

        if (finishedCount > 0) {
            return 1;
        }

        return 0;
    }
    
    /**
     * Meters summed per leg by computeDistance; the distance between the end of one leg and the
     * start of the next is not counted.
     */
    public double getTotalDistance() {
    	double distance = 0;
    	
		for (ItemCollection leg : (Vector<ItemCollection>) segmentStore.legs) {
			distance += computeDistance(leg);
		}
		return distance;
    }
    
    /**
     * Total punch value minus penaltyManual for each manually punched leg, so 30 with two manual
     * legs and a penalty of 2 gives 26; the result can drop below 0.
     */
    public int getAdjustedPunchCount() {
        int punchCount = getTotalPunchValue();

        for (ItemCollection leg : (Vector<ItemCollection>) segmentStore.legs) {
            if (leg.manualPunch) {
                punchCount -= penaltyManual;
            }
        }

        return punchCount;
    }
    
    /**
     * Only sets paths and fields; nothing is written until finishSegment or updateState. The
     * folder is ongoing_races/<course id> under the app's files directory and is created when
     * missing.
     */
    public void initialize(Context context, String fileName, Course course, Date startTime, String resultId, String username, boolean supported) {
    	File raceDirectory = context.getFilesDir();
    	File orientingRaceDir = new File(raceDirectory + "/gpsorienteering/ongoing_races/" + course.getCourseId());
		if (!orientingRaceDir.exists()) {
	   	 	orientingRaceDir.mkdirs();
		}

    	this.fileName = fileName;
    	this.resultFile = new File(orientingRaceDir, this.fileName);
    	this.course = course;
    	// Stored as text because writeGpx places it straight into the metadata time element.
    	this.startTime = RaceUtils.formatIsoUtc(startTime);
    	this.resultId = resultId;
    	this.username = username;
    	this.supported = supported;
    }
    
    /**
     * Reads a GPX file into this object and returns "" on success or an error text. Any exception,
     * such as a missing metadata, trk, time, pdop or ele element or a non-numeric value, ends
     * parsing, sets hasError and keeps what was read so far. Legs, startPunches and both control
     * lists are appended to, never cleared first, so it expects them empty.
     */
    private String parseGpx(File resultFile) {
    	Document doc;
        NodeList nl, nl3, nl4;
        Element e;
        Node n, n2, n3;
        String errorText = "";
        
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	
			doc = docBuilder.parse(resultFile);		
		    
		    doc.getDocumentElement().normalize();
	
		    // The first metadata element is required; its time text, trimmed, becomes startTime.
		    n = doc.getElementsByTagName("metadata").item(0);
		    if (n.getNodeType() == Node.ELEMENT_NODE) {
		        e = (Element)n;
		        
		        Element timeNode = (Element) e.getElementsByTagName("time").item(0);
		        NodeList timeNodeChildren = timeNode.getChildNodes();
		        startTime = timeNodeChildren.item(0).getNodeValue().trim();
		        
		        // Only the first extensions inside metadata is read, which is where writeGpx puts
		        // the race settings.
		        nl = e.getElementsByTagName("extensions");
		        
		        if (nl.getLength() > 0) {
		        	n = nl.item(0);
		        	if (n.getNodeType() == Node.ELEMENT_NODE) {
		        		e = (Element)n;
		        		// the map id is read but not kept
		        		nl = e.getElementsByTagName("mapid");
		        		if (nl.getLength() > 0) {
		        			Element childElement = (Element)nl.item(0);
		        			NodeList childNodes = childElement.getChildNodes();
		        			if (childNodes.getLength() > 0) {
		        				childNodes.item(0).getNodeValue();
		        			}
		        		}

		        		nl = e.getElementsByTagName("map");
		        		if (nl.getLength() > 0) {
		        			Element childElement = (Element)nl.item(0);
		        			NodeList childNodes = childElement.getChildNodes();
		        			if (childNodes.getLength() > 0) {
		        				mapName = childNodes.item(0).getNodeValue();
		        			}
		        		}

		        		nl = e.getElementsByTagName("resultid");
		        		if (nl.getLength() > 0) {
		        			Element childElement = (Element)nl.item(0);
		        			NodeList childNodes = childElement.getChildNodes();
		        			if (childNodes.getLength() > 0) {
		        				resultId = childNodes.item(0).getNodeValue();
		        			}
		        		}

						// courseid, the race-type limits, coursesource and id_at_coursesource are
						// looked up anywhere in the document, while the other settings are looked
						// up inside the metadata extensions.
						nl = doc.getElementsByTagName("courseid");
						if (nl.getLength() > 0) {
							Element childElement = (Element)nl.item(0);
		        			NodeList childNodes = childElement.getChildNodes();
		        			if (childNodes.getLength() > 0) {
		        				courseId = childNodes.item(0).getNodeValue();
		        			}
						}

        				nl = e.getElementsByTagName("racetype");
		        		if (nl.getLength() > 0) {
		        			Element childElement = (Element)nl.item(0);
		        			NodeList childNodes = childElement.getChildNodes();
		        			if (childNodes.getLength() > 0) {
		        				// racetype is parsed without trim, so surrounding whitespace in
		        				// the element makes parseInt fail.
		        				raceType = Integer.parseInt(childNodes.item(0).getNodeValue());
		        			}
		        		}
						
		        		// The limits are read only for race type 2; for other types the defaults
		        		// 45, 3 and 2 remain.
		        		if (raceType == 2) {
		        			nl = doc.getElementsByTagName("racetimelimit");
		        			if (nl.getLength() > 0) {
		        				NodeList childNodes = nl.item(0).getChildNodes();
		        				if (childNodes.getLength() > 0) {
			        				raceTimeLimit = Integer.parseInt(childNodes.item(0).getNodeValue().trim());
		        				}
		        			}

		        			nl = doc.getElementsByTagName("racepenalty_timelimit");
		        			if (nl.getLength() > 0) {
		        				NodeList childNodes = nl.item(0).getChildNodes();
		        				if (childNodes.getLength() > 0) {
			        				penaltyTimeLimit = Integer.parseInt(childNodes.item(0).getNodeValue().trim());
		        				}
		        			}

		        			nl = doc.getElementsByTagName("racepenalty_manual");
		        			if (nl.getLength() > 0) {
		        				NodeList childNodes = nl.item(0).getChildNodes();
		        				if (childNodes.getLength() > 0) {
			        				penaltyManual = Integer.parseInt(childNodes.item(0).getNodeValue().trim());
		        				}
		        			}
						}

						if (raceType == 3) {
		        			nl = doc.getElementsByTagName("required_nb_cp");
		        			if (nl.getLength() > 0) {
		        				NodeList childNodes = nl.item(0).getChildNodes();
		        				if (childNodes.getLength() > 0) {
			        				requiredControlPoints = Integer.parseInt(childNodes.item(0).getNodeValue().trim());
		        				}
		        			}
						}

        				// Reset first so only an exact "true" marks the file as holding just the
        				// first and last point of each leg.
        				punchesOnly = false;
        				nl = e.getElementsByTagName("punches_only");
		        		if (nl.getLength() > 0) {
		        			Element childElement = (Element)nl.item(0);
		        			NodeList childNodes = childElement.getChildNodes();
		        			if (childNodes.getLength() > 0) {
		        				if (childNodes.item(0).getNodeValue().equals("true"))
		        					punchesOnly = true;
		        			}
		        		}
		        		
						nl = doc.getElementsByTagName("coursesource");
						if (nl.getLength() > 0) {
							NodeList childNodes = nl.item(0).getChildNodes();

		        			if (childNodes.getLength() > 0) {
		        				courseSource = childNodes.item(0).getNodeValue().trim();
		        			}
						}
						
						nl = doc.getElementsByTagName("id_at_coursesource");
						if (nl.getLength() > 0) {
							NodeList childNodes = nl.item(0).getChildNodes();

		        			if (childNodes.getLength() > 0) {
		        				idAtCourseSource = childNodes.item(0).getNodeValue().trim();
		        			}
						}
					}
				}
		    }

			// Looks for resultid anywhere, so a file whose metadata has no extensions still yields
			// an id; the first match in document order wins.
			nl = doc.getElementsByTagName("resultid");
            if (nl.getLength() > 0) {
                Element childElement = (Element)nl.item(0);
                NodeList childNodes = childElement.getChildNodes();
                if (childNodes.getLength() > 0) {
                    resultId = childNodes.item(0).getNodeValue();
                }
            }
		    
		    // The first trk is required, as is its name, which is kept as trackName.
		    n = doc.getElementsByTagName("trk").item(0);
		    
		    if (n.getNodeType() == Node.ELEMENT_NODE) {
		        e = (Element)n;
		        nl = e.getElementsByTagName("name");
		        trackName = ((Element)nl.item(0)).getChildNodes().item(0).getNodeValue().trim();
		    }

		    Element e2 = (Element)n;
            // getElementsByTagName searches all descendants, so when the track has no own
            // extensions the first leg's extensions is found instead, which holds no username and
            // leaves it unchanged.
            NodeList userNameNl = e2.getElementsByTagName("extensions");
            if (userNameNl.getLength() > 0) {
                Node n7 = userNameNl.item(0);
                if (n7.getNodeType() == Node.ELEMENT_NODE) {
                    Element usernameElement = (Element)n7;

                    NodeList userNameNl2 = usernameElement.getElementsByTagName("username");
                    if (userNameNl2.getLength() > 0) {
                        username = ((Element)userNameNl2.item(0)).getChildNodes().item(0).getNodeValue();
                    }
                }
            }

		    nl = e2.getElementsByTagName("trkseg");
		    // Base time for measuring a leg; it carries across loop turns, and 0 means take the
		    // next point read as the base.
		    long firstTimeCurrentTrk = 0;
		    totalTime = 0;
		    ItemCollection leg;
		    TrackPoint tp;
		    
		    for (int i = 0; i < nl.getLength(); i++) {
		    	n2 = nl.item(i);
		        
		        if (n2.getNodeType() == Node.ELEMENT_NODE) {
		            e2 = (Element)n2;
		            boolean manualPunch = false;
		            boolean forcedPunch = false;
		            boolean forcedResume = false;
		            boolean paused = false;
		            
		            nl3 = e2.getElementsByTagName("extensions");
		            
		            // Flags come from the first extensions in the leg, and each is true only for
		            // the exact text "true".
		            if (nl3.getLength() > 0 ) {
		            	n3 = nl3.item(0);
		    	        if (n3.getNodeType() == Node.ELEMENT_NODE) {
		    	        	Element actionElement = (Element)n3;
		    	        	
		    	        	nl4 = actionElement.getElementsByTagName("manual_punch");
		    	        	if (nl4.getLength() > 0 ) {
		    	        		manualPunch = nl4.item(0).getChildNodes().item(0).getNodeValue().equals("true");		            
		    	        	}
		    	        	
		    	        	nl4 = actionElement.getElementsByTagName("forced_punch");
		    	        	if (nl4.getLength() > 0 ) {
		    	        		forcedPunch = nl4.item(0).getChildNodes().item(0).getNodeValue().equals("true");		            
		    	        	}
		    	        	
		    	        	nl4 = actionElement.getElementsByTagName("forced_resume");
		    	        	if (nl4.getLength() > 0 ) {
		    	        		forcedResume = nl4.item(0).getChildNodes().item(0).getNodeValue().equals("true");		            
		    	        	}
		    	        	
		    	        	nl4 = actionElement.getElementsByTagName("paused");
		    	        	if (nl4.getLength() > 0 ) {
		    	        		paused = nl4.item(0).getChildNodes().item(0).getNodeValue().equals("true");		            
		    	        	}
		    	        }		            
		            }
		            
		            nl3 = e2.getElementsByTagName("trkpt");
		            int len = nl3.getLength();
		            long timeCurrentTrk = 0;
		            
		            // A leg without points is skipped entirely: no leg, no RunStatus and no time.
		            if (len < 1) {
		            	continue;
		            }
		            
		            long timeCurrentTrkExtra = 0;

		            leg = new ItemCollection();
		            leg.manualPunch = manualPunch;
		            leg.forcedPunch = forcedPunch;
		            leg.paused = paused;
		            leg.forcedResume = forcedResume;
		            
		            for (int k = 0; k < len; k++) {
			            n3 = nl3.item(k);
			            if (n3.getNodeType() == Node.ELEMENT_NODE) {
			            	e = (Element)n3;
		                      
			            	// Each point must carry lat, lon, time, pdop and ele; a missing one
			            	// throws and aborts the whole parse.
			            	double latitude = Double.parseDouble(e.getAttribute("lat"));
		                    double longitude = Double.parseDouble(e.getAttribute("lon"));
		                    
		                    Element timeElement = (Element)e.getElementsByTagName("time").item(0);
		                    NodeList timeChildren = timeElement.getChildNodes();
		                    long time = RaceUtils.parseTimestamp(timeChildren.item(0).getNodeValue());
		                    
		                    Element pdopElement = (Element)e.getElementsByTagName("pdop").item(0);
		                    NodeList pdopChildren = pdopElement.getChildNodes();			                    
		                    int pdop = Integer.parseInt(pdopChildren.item(0).getNodeValue());
		                    
		                    Element elevationElement = (Element)e.getElementsByTagName("ele").item(0);
		                    NodeList values = elevationElement.getChildNodes();
		                    double elevation = Double.parseDouble(values.item(0).getNodeValue());
		                    
		                    tp = new TrackPoint(time, latitude, longitude, pdop, elevation);
		                    leg.addItem(tp);
		                    
		                    // The first point after a reset sets the base; in the first leg it
		                    // also records the race start as a RunStatus without punch flags.
		                    if(firstTimeCurrentTrk == 0) {
		                    	firstTimeCurrentTrk = tp.time;
		            			if (i == 0) {
		            				RunStatus rs = new RunStatus(firstTimeCurrentTrk, false, false);
		            				startPunches.add(rs);
		            			}
		                    }
		                    // At the last point the leg time is measured from the base, and the
		                    // next base is this point's time, or 0 when the leg is paused so the
		                    // following leg starts its own base.
		                    if (k+1 == len) {
		                    	timeCurrentTrk = tp.time - firstTimeCurrentTrk;
		                    	if (paused) {
		                    		timeCurrentTrkExtra = 0;
		                    	} else {
		                    		timeCurrentTrkExtra = tp.time;
		                    	}
		                    	lastPosition = new LatLng(latitude, longitude);
		                    }		                    
			            }
		            }
		            
		            // Legs 0 to 600 s and 610 to 900 s give 600 + 300 s, the 10 s gap counted; if
		            // the first leg is paused the second gives 290 s instead.
		            firstTimeCurrentTrk = timeCurrentTrkExtra;
		            totalTime += timeCurrentTrk;
		            segmentStore.addLeg(leg);
		            
		            // Only unpaused legs add a RunStatus, holding the leg's end time and punch
		            // flags, so paused legs produce no punch.
		            if (!paused) {
			            RunStatus rs = new RunStatus(firstTimeCurrentTrk, manualPunch, forcedPunch);
			            startPunches.add(rs);
		            }
		        }
		    }
		    
		    String latitude = "";
	        String longitude = "";
	        String type = "";
	        String name = "";
	        // -100000 marks a route point without ele; writeGpx omits ele for this value, so it
	        // survives a save and reload.
	        int score = -100000;
	        String desc = "";
	        int number = 0;
	        double distance = 1000;
        	int kind = 0;
	        
	        // Route points are read from the whole document in order; controls and extras are
	        // written in that order, so the split below reproduces them.
	        NodeList nextTrkpts = doc.getElementsByTagName("rtept");
	        Node rtptNode;
	        Element nextTrkptElement;
	        ControlPoint cp;
	        int controlIndex = 0;
		    
		    for (int i = 0; i < nextTrkpts.getLength(); i++) {
		    	rtptNode = nextTrkpts.item(i);
		        
		        if (rtptNode.getNodeType() == Node.ELEMENT_NODE) {
		            nextTrkptElement = (Element)rtptNode;
		            
	                latitude = nextTrkptElement.getAttribute("lat");
	                longitude = nextTrkptElement.getAttribute("lon");
	                double lat = Double.parseDouble(latitude);
	                double lon = Double.parseDouble(longitude);
	                
	                NodeList nameNl = nextTrkptElement.getElementsByTagName("name");
	                Element nameElement = (Element)nameNl.item(0);
	                NodeList values = nameElement.getChildNodes();
	                name = values.item(0).getNodeValue();
	    			
	                NodeList  typeNl = nextTrkptElement.getElementsByTagName("type");	                    
	                Element typeElement = (Element)typeNl.item(0);
	                values = typeElement.getChildNodes();
	                type = values.item(0).getNodeValue();
	                
	                Element eleElement;
                    NodeList values2;
                    
                    score = -100000;
                    NodeList eleNL = nextTrkptElement.getElementsByTagName("ele");
                    if (eleNL.getLength() > 0) {
                    	eleElement = (Element)eleNL.item(0);
                    	if (eleElement != null) {
                    		values2 = eleElement.getChildNodes();
                    		// The ele text is parsed as a double and cut to an int, so 12.7
                    		// becomes a score of 12.
                    		score = (int)(Double.parseDouble(values2.item(0).getNodeValue()));
                    	}
                    }

                    kind = 0;
                    distance = 1000;
                    NodeList kindNl = nextTrkptElement.getElementsByTagName("kind");
                    if (kindNl.getLength() > 0 ) {
                    	String kindValue = kindNl.item(0).getChildNodes().item(0).getNodeValue();
	                    // Only kind "gatecontrol" sets kind 1 and takes angle into distance;
	                    // otherwise distance keeps its default 1000 and is not applied.
	                    if (kindValue.equals("gatecontrol")) {
		                    NodeList dst = nextTrkptElement.getElementsByTagName("angle");
		                    if (dst.getLength() > 0 ) {
		                    	values2 = dst.item(0).getChildNodes();
			                    distance = Double.parseDouble(values2.item(0).getNodeValue());
		                    }
		                    kind = 1;
                    	}
                    }
                    
		            NodeList controlCodeNL = nextTrkptElement.getElementsByTagName("controlcode");

		            desc = "";
		            if (controlCodeNL.getLength() > 0) {		            	
		            	desc = controlCodeNL.item(0).getChildNodes().item(0).getNodeValue();
		            }

	                number = 0;
		            NodeList numberNL = nextTrkptElement.getElementsByTagName("value");
		            if (numberNL.getLength() > 0) {
	            		NodeList numIntNl = numberNL.item(0).getChildNodes();
	            		number = Integer.parseInt(numIntNl.item(0).getNodeValue());
	            	}

		            
	            	cp = new ControlPoint(name, type, lat, lon);
	            	if (kind == 1) {
	            		cp.setKind(kind);
		            	cp.setDistance(distance);
                    }
	                cp.setNumber(number);
	                cp.setDescription(desc);
	                cp.setScore(score);
	                
	                // Route points pair with startPunches in order while any are left; with three
	                // RunStatus entries and five points, the first three become controls and the
	                // last two extras. controlIndex equals the size of controls because that list
	                // starts empty.
	                if (controls.size() < startPunches.size()) {
	                    cp.setStatus((RunStatus)startPunches.get(controlIndex));
	                	controls.add(cp);
	                	controlIndex++;
	                } else {
	                	extraControls.add(cp);
	                }
		    	}
	        }
		    
		    // Either orienteering_support or used_support with text "true" marks the race as
		    // supported.
		    nl = doc.getElementsByTagName("orienteering_support");
		    if (nl.getLength() > 0) {
		    	nl3 = nl.item(0).getChildNodes();
		    	if (nl3.getLength() > 0) {
		    		if (nl3.item(0).getNodeValue().equals("true")) {
		    			supported = true;
		    		}
		    	}
		    }

		    nl = doc.getElementsByTagName("used_support");
		    if (nl.getLength() > 0) {
		    	nl3 = nl.item(0).getChildNodes();
		    	if (nl3.getLength() > 0) {
		    		if (nl3.item(0).getNodeValue().equals("true")) {
		    			supported = true;
		    		}
		    	}
		    }
		    
		    nl = doc.getElementsByTagName("aborted");
		    if (nl.getLength() > 0) {
		    	nl3 = nl.item(0).getChildNodes();
		    	if (nl3.getLength() > 0) {
		    		if (nl3.item(0).getNodeValue().equals("true")) {
		    			aborted = true;
		    		}
		    	}
		    }
		    
		    // the elevation values are parsed but not kept
		    nl = doc.getElementsByTagName("ele_dist");
		    if (nl.getLength() > 0) {
		    	nl3 = nl.item(0).getChildNodes();
		    	Float.parseFloat(nl3.item(0).getNodeValue().trim());
        		doc.getElementsByTagName("ele_profile").item(0).getChildNodes().item(0).getNodeValue().trim();
        	}
		    
		    // Each wall reads lats and lons as its start and late and lone as its end; the walls
		    // replace any previous ones.
		    nl = doc.getElementsByTagName("maze");
		    if (nl.getLength() > 0) {
		    	mazeWalls.clear();
		    	NodeList wl = ((Element)nl.item(0)).getElementsByTagName("wall");
		    	
		    	for (int i = 0; i < wl.getLength(); i++) {
		    		n = wl.item(i);
			        
			        if (n.getNodeType() == Node.ELEMENT_NODE) {
			            e = (Element)n;
		                
		                String sLatitude = e.getAttribute("lats");
		                String sLongitude = e.getAttribute("lons");
		                String eLatitude = e.getAttribute("late");
		                String eLongitude = e.getAttribute("lone");

		                double starLatitude = Double.parseDouble(sLatitude);
			            double starLongitude = Double.parseDouble(sLongitude);
			            double endLatitude = Double.parseDouble(eLatitude);
			            double endLongitude = Double.parseDouble(eLongitude);
			            
			            CoordinatePair coords = new CoordinatePair(new LatLng(starLatitude, starLongitude), new LatLng(endLatitude, endLongitude));
			            mazeWalls.add(coords);
			        }
		    	}
		    }
	    } catch (Exception ex) {
	    	errorText = "Failed to open file" + " " + ex.getMessage();
	    	hasError = true;
	    }
	    	
	    return errorText;
	}

    /**
     * Stores the given vectors themselves, so later changes by the caller show up here too.
     */
    public void setControls(Vector controls, Vector extraControls) {
        this.controls = controls;
        this.extraControls = extraControls;
    }

    /**
     * Writes to the file passed in, not to resultFile, keeping only the first and last point of
     * each leg and marking the file punches_only.
     */
    public void saveCourseFile(File resultFile, Course course) {
		this.course = course;
		writeGpx(resultFile, true);
	}

    /**
     * The file name comes from RaceUtils.findRaceFile for the course id; the parse result is not
     * returned, only hasError tells whether it failed.
     */
    public void loadCourse(Context context, Course course) {
        this.course = course;
        
        File raceDirectory = context.getFilesDir();
    	File orientingRaceDir = new File(raceDirectory + "/gpsorienteering/ongoing_races/" + this.course.getCourseId());
    	fileName = RaceUtils.findRaceFile(context, this.course.getCourseId());
    	resultFile = new File(orientingRaceDir, fileName);
    	parseGpx(resultFile);
    }
    
    /**
     * Reads a finished result from the result directory and groups its legs per control. On a
     * parse error the file is deleted.
     */
    public void loadResult(Context context, String fileName) {
        File resultDirectory = context.getFilesDir();
        resultDirectory = new File(resultDirectory + "/gpsorienteering/result");
        this.fileName = fileName;

    	resultFile = new File(resultDirectory, this.fileName);
    	
    	String error = parseGpx(resultFile);
    	
        if (error.equals("")) {
        	legs.clear();
        	int legIndex = 0;
    		boolean tempRestarted = false;
        	
        	// Starts at 1 because the first control pairs with the start, so one RunResult is
        	// built per control after it. Since controls never outnumber startPunches, there are
        	// at most as many turns as unpaused legs.
        	for(int i = 1; i < controls.size(); ){
        		
        		// Each turn takes the leg at legIndex and every following leg while the current
        		// one is paused. With legs A (paused), B and C, the first RunResult gets A and B
        		// with B's flags and the second gets C.
        		RunResult leg = new RunResult(this);
        		ItemCollection currentIC = (ItemCollection)segmentStore.legs.elementAt(legIndex);
        		leg.addLeg(currentIC);
        		
	    		while (currentIC.paused) {
	    			currentIC = (ItemCollection)segmentStore.legs.elementAt(++legIndex);
	    			
	    			// Only legs reached after a pause are checked for the restart flag.
	    			// tempRestarted is cleared after each RunResult takes it.
	    			if (currentIC.forcedResume) {
	    				tempRestarted = true;
	    			}
	    			leg.addLeg(currentIC);
	    		}
        		// manualPunch gets the closing leg's manual_punch flag, forcedPunch its
        		// forced_punch flag, and forcedResume the restart flag gathered above.
        		leg.manualPunch = currentIC.manualPunch;
        		leg.forcedPunch = currentIC.forcedPunch;
        		leg.forcedResume = tempRestarted;
        		tempRestarted = false;
        		
        		legs.add(leg);
        		
        		i++;
        		legIndex++;
        	}
        } else {
        	// Nothing to load!
        	resultFile.delete();
        }
    }
    
    /**
     * Returns null for an index at or past the end instead of throwing.
     */
    public RunResult getControl(int index) {
    	if (index < legs.size()) {
    		return (RunResult)legs.elementAt(index);
    	} else {
    		return null;
    	}
    }
    
    /**
     * Appends to the current leg only; nothing is stored or written until updateState or
     * finishSegment.
     */
    public void addTrackPoint(TrackPoint tp) {
    	currentSegment.items.add(tp);
    }
    
    /**
     * Closes the current leg at a punch: sets its flags, stores it, takes the new control lists
     * and rewrites the file while autoSave is on.
     */
    public void updateState(boolean manualPunch, boolean forcedPunch, Vector controls, Vector extraControls) {
    	currentSegment.manualPunch = manualPunch;
    	currentSegment.forcedPunch = forcedPunch;
		segmentStore.addLeg(currentSegment);
		this.controls = controls;
		this.extraControls = extraControls;
		if (autoSave) {
			writeGpx(resultFile, false);
		}
    }

    /**
     * Needed after each updateState or finishSegment, since the stored leg is the same object as
     * currentSegment.
     */
    public void resetSegment() {
        currentSegment = new ItemCollection();
    }

	/**
	 * Finishes the race: deletes the ongoing file, writes the full track under the same name in
	 * the result directory and records it in SharedFilesStore by the name without extension.
	 * course must already be set, since writeGpx reads it; the courseid element comes from course,
	 * not from the argument.
	 */
	public void submitResult(Context context, String courseId, boolean aborted, Vector controls, Vector extraControls) {
    	
    	this.aborted = aborted;
        this.controls = controls;
        this.extraControls = extraControls;
	    this.courseId = courseId;
	    
	    deleteResultFile();
	    
	    File resultDirectory = context.getFilesDir();
	    resultDirectory = new File(resultDirectory + "/gpsorienteering/result");
	    
		resultFile = new File(resultDirectory, fileName);
		writeGpx(resultFile, false);
		
		SharedFilesStore sfs = new SharedFilesStore(context);
        String privateFileId = RaceUtils.stripExtension(fileName);
        sfs.addPrivateItem(12, this.resultId, privateFileId, this.courseId);
        sfs.save(context);
	}
    
    /**
     * Writes only the track: metadata without extensions, trackName as the name and no route or
     * race settings, so it depends only on data loaded by parseGpx or recorded here.
     */
    public void exportGpx(File xmlFile) {
    	XmlWriter xmlWriter = new XmlWriter(xmlFile);

        // gpx schema definition
        xmlWriter.startTagWithAttribute("gpx", "xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"GPS_Orienteering\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"");

        // metadata segment
        xmlWriter.startTag("metadata");
        xmlWriter.writeElement("text", "GpsOrientering");
        xmlWriter.writeElement("time", startTime);
        xmlWriter.endTag();
        xmlWriter.startTag("trk");
        
        if(!username.equals("")) {
            xmlWriter.startTag("extensions");
            xmlWriter.writeElement("username", username);
            xmlWriter.endTag();
        }
        xmlWriter.writeElement("name", trackName);
        
        for (ItemCollection leg : (Vector<ItemCollection>) segmentStore.legs) {
            xmlWriter.startTag("trkseg");
            
            // one decimal with '.' as separator, independent of the locale
            DecimalFormat pointFormat = new DecimalFormat("#.#");
            DecimalFormatSymbols symbols = pointFormat.getDecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            symbols.setMinusSign('-');
            pointFormat.setDecimalFormatSymbols(symbols);
            
            for (TrackPoint tp : (Vector<TrackPoint>) leg.items) {
                String lon = Double.toString(tp.longitude);
                String lat = Double.toString(tp.latitude);
                String ele = pointFormat.format(tp.elevation);

                String timeXml = RaceUtils.formatIsoUtc(new Date(tp.time));
                
                xmlWriter.startTagWithAttribute("trkpt", "lon=\"" + lon + "\" lat=\"" + lat + "\"");
                xmlWriter.writeElement("ele", ele);
                xmlWriter.writeElement("time", timeXml);
                xmlWriter.writeElement("pdop", Integer.toString(tp.pdop));
                xmlWriter.endTag(); //trkpt
            }
            
            // The last leg is not written as paused when the race was aborted, so a reload does
            // not treat it as an unfinished pause.
            boolean tempPaused = leg.paused;
            if (leg.equals(segmentStore.legs.lastElement()) && aborted) {
            	tempPaused = false;
            }
            
            if (leg.manualPunch || tempPaused || leg.forcedResume) {
                xmlWriter.startTag("extensions");
                if (leg.forcedResume) {
		            xmlWriter.writeElement("forced_resume", "true");
                }
    		    if (leg.manualPunch) {
    		    	xmlWriter.writeElement("manual_punch", "true");
    		    	// forced_punch is nested under manual_punch, as in writeGpx.
    		    	if (leg.forcedPunch) {
    		            xmlWriter.writeElement("forced_punch", "true");
    		        }
    		    }
                if (tempPaused) {
                    xmlWriter.writeElement("paused", "true");
                }
                xmlWriter.endTag();
            }
            xmlWriter.endTag(); //trkseg
        }
        xmlWriter.endTag();
        xmlWriter.endTag(); //gpx

        xmlWriter.close();
    	
    }
    
    /**
     * Writes the full result: metadata with race settings, the track, the route with all controls
     * and extras, and race-wide flags. With savePunchesOnly each leg keeps only its first and last
     * point, so a one-point leg writes that point twice. The file is deleted when no point was
     * written.
     */
    private void writeGpx(File xmlFile, boolean savePunchesOnly) {
        XmlWriter xmlWriter = new XmlWriter(xmlFile);

        // gpx schema definition
        xmlWriter.startTagWithAttribute("gpx", "xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"GPS_Orienteering\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"");

        // metadata segment
        xmlWriter.startTag("metadata");
        xmlWriter.writeElement("text", "GpsOrientering");
        xmlWriter.writeElement("time", startTime);
        
        xmlWriter.startTag("extensions");
        if (savePunchesOnly)
        	xmlWriter.writeElement("punches_only", "true");
        if (!course.getMap().equals(""))
        	xmlWriter.writeElement("map", course.getMap());
        if (!course.getMapId().equals(""))
        	xmlWriter.writeElement("mapid", course.getMapId());
        if (!course.getCourseId().equals(""))
        	xmlWriter.writeElement("courseid", course.getCourseId());
        
        xmlWriter.writeElement("racetype", Integer.toString(course.getRaceType()));
        if (course.getRaceType() == 2) {
        	xmlWriter.writeElement("racetimelimit", Integer.toString(course.getRaceTimeLimit()));
			xmlWriter.writeElement("racepenalty_timelimit", Integer.toString(course.getPenaltyTimeLimit()));
			xmlWriter.writeElement("racepenalty_manual", Integer.toString(course.getPenaltyManual()));
        }

		if (course.getRaceType() == 3) {
        	xmlWriter.writeElement("required_nb_cp", Integer.toString(course.getRequiredControls()));
		}
        
        // resultId must not be null here; initialize or a parsed resultid supplies it.
        if (!resultId.equals(""))
        	xmlWriter.writeElement("resultid", resultId);
        if (!course.getCourseSource().equals("")) {
        	xmlWriter.writeElement("coursesource", course.getCourseSource());
        	xmlWriter.writeElement("id_at_coursesource", course.getIdAtCourseSource());
        }
        xmlWriter.endTag();
        xmlWriter.endTag();
        xmlWriter.startTag("trk");
        
        if(!username.equals("")) {
            xmlWriter.startTag("extensions");
            xmlWriter.writeElement("username", username);
            xmlWriter.endTag();
        }
        // The route name is written as the track name, which parseGpx reads back as trackName.
        xmlWriter.writeElement("name", course.getRouteName());
        
        boolean atLeastOnePoint = false;
        
        for (ItemCollection leg : (Vector<ItemCollection>) segmentStore.legs) {
            xmlWriter.startTag("trkseg");
            
            // one decimal with '.' as separator, independent of the locale
            DecimalFormat pointFormat = new DecimalFormat("#.#");
            DecimalFormatSymbols symbols = pointFormat.getDecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            symbols.setMinusSign('-');
            pointFormat.setDecimalFormatSymbols(symbols);
            
            if (savePunchesOnly) {
            	// only the first and the last point of each leg are kept
            	TrackPoint firstTP = ((TrackPoint)leg.items.firstElement());
            	String lon = Double.toString(firstTP.longitude);
                String lat = Double.toString(firstTP.latitude);
                String ele = pointFormat.format(firstTP.elevation);
                String timeXml = RaceUtils.formatIsoUtc(new Date(firstTP.time));
                
                xmlWriter.startTagWithAttribute("trkpt", "lon=\"" + lon + "\" lat=\"" + lat + "\"");
                xmlWriter.writeElement("ele", ele);
                xmlWriter.writeElement("time", timeXml);
                xmlWriter.writeElement("pdop", Integer.toString(firstTP.pdop));
                xmlWriter.endTag(); //trkpt
                
                TrackPoint lastTP = ((TrackPoint)leg.items.lastElement());
                lon = Double.toString(lastTP.longitude);
                lat = Double.toString(lastTP.latitude);
                ele = pointFormat.format(lastTP.elevation);
                timeXml = RaceUtils.formatIsoUtc(new Date(lastTP.time));
                
                xmlWriter.startTagWithAttribute("trkpt", "lon=\"" + lon + "\" lat=\"" + lat + "\"");
                xmlWriter.writeElement("ele", ele);
                xmlWriter.writeElement("time", timeXml);
                xmlWriter.writeElement("pdop", Integer.toString(lastTP.pdop));
                xmlWriter.endTag(); //trkpt
                
            	atLeastOnePoint = true;
            } else {
                for (TrackPoint tp : (Vector<TrackPoint>) leg.items) {
                    String lon = Double.toString(tp.longitude);
                    String lat = Double.toString(tp.latitude);

                    String ele = pointFormat.format(tp.elevation);

                    String timeXml = RaceUtils.formatIsoUtc(new Date(tp.time));
                    
                    xmlWriter.startTagWithAttribute("trkpt", "lon=\"" + lon + "\" lat=\"" + lat + "\"");
                    xmlWriter.writeElement("ele", ele);
                    xmlWriter.writeElement("time", timeXml);
                    xmlWriter.writeElement("pdop", Integer.toString(tp.pdop));
                    xmlWriter.endTag(); //trkpt
                    atLeastOnePoint = true;
                }
            }
            
            boolean tempPaused = leg.paused;
            if (leg.equals(segmentStore.legs.lastElement()) && aborted) {
            	tempPaused = false;
            }
            if (leg.manualPunch || tempPaused || leg.forcedResume) {
                xmlWriter.startTag("extensions");
                if (leg.forcedResume) {
		            xmlWriter.writeElement("forced_resume", "true");
                }
    		    if (leg.manualPunch) {
    		    	xmlWriter.writeElement("manual_punch", "true");
    		    	// forced_punch is written only together with manual_punch. A forcedPunch flag on a
    		    	// leg without manualPunch is therefore lost through a save and reload.
    		    	if (leg.forcedPunch) {
    		            xmlWriter.writeElement("forced_punch", "true");
    		        }
    		    }
                if (tempPaused) {
                    xmlWriter.writeElement("paused", "true");
                }
                xmlWriter.endTag();
            }
            xmlWriter.endTag(); //trkseg
        }
        xmlWriter.endTag();

        xmlWriter.startTag("rte");
        xmlWriter.writeElement("name", course.getRouteName());

        Iterator i;
        ControlPoint c;

        // Controls are written before extras, and parseGpx relies on this order to split them
        // again.
        i = controls.iterator();
        while (i.hasNext()) {
            c = (ControlPoint) i.next();

            String lon = Double.toString(c.longitude);
            String lat = Double.toString(c.latitude);

            xmlWriter.startTagWithAttribute("rtept", "lon=\"" + lon + "\" lat=\"" + lat + "\"");
            xmlWriter.writeElement("name", c.name);
            xmlWriter.writeElement("type", c.code);
            int score = c.score;
            if (score != -100000) {
            	xmlWriter.writeElement("ele", Integer.toString(score));
            }
            
            // Tracks whether an extensions element is open, so the optional parts share a single
            // one and it is closed once.
            boolean needEndExtensions = false;
            if (!c.description.equals("")) {
                xmlWriter.startTag("extensions");
            	needEndExtensions = true;
                xmlWriter.writeElement("controlcode", c.description);
            }

            // A primary control is written as "gatecontrol" with its distance as angle, which
            // parseGpx turns back into kind 1.
            if (c.isPrimary()) {
                if (!needEndExtensions) {
                	xmlWriter.startTag("extensions");
                	needEndExtensions = true;
                }
                xmlWriter.writeElement("kind", "gatecontrol");
                xmlWriter.writeElement("angle", Double.toString(c.distance));
            }
            
            if (course.getRaceType() == 2) {
                if (!needEndExtensions) {
                	xmlWriter.startTag("extensions");
                	needEndExtensions = true;
                }
            	
                // This changes the ControlPoint in the list itself, so getTotalPunchValue counts
                // the zeroed number afterwards.
                if (!c.code.equals("Control")) {
                	c.number = 0;
                }
            	xmlWriter.writeElement("value", Integer.toString(c.number));
            }
            
            if (needEndExtensions) {
            	xmlWriter.endTag();
            }
            
            xmlWriter.endTag();
        }
        
        i = extraControls.iterator();
        while (i.hasNext()) {
            c = (ControlPoint) i.next();

            String lon = Double.toString(c.longitude);
            String lat = Double.toString(c.latitude);

            xmlWriter.startTagWithAttribute("rtept", "lon=\"" + lon + "\" lat=\"" + lat + "\"");
            xmlWriter.writeElement("name", c.name);
            xmlWriter.writeElement("type", c.code);
            int score = c.score;
            if (score != -100000) {
            	xmlWriter.writeElement("ele", Integer.toString(score));
            }

            boolean needEndExtensions = false;
            if (!c.description.equals("")) {
                xmlWriter.startTag("extensions");
            	needEndExtensions = true;
                xmlWriter.writeElement("controlcode", c.description);
            }

            if (c.isPrimary()) {
                if (!needEndExtensions) {
                	xmlWriter.startTag("extensions");
                	needEndExtensions = true;
                }
                xmlWriter.writeElement("kind", "gatecontrol");
                xmlWriter.writeElement("angle", Double.toString(c.distance));
            }
            
            if (course.getRaceType() == 2) {
                if (!needEndExtensions) {
                	xmlWriter.startTag("extensions");
                	needEndExtensions = true;
                }
            	
                if (!c.code.equals("Control")) {
                	c.number = 0;
                }
            	xmlWriter.writeElement("value", Integer.toString(c.number));
            }
            
            if (needEndExtensions) {
            	xmlWriter.endTag();
            }
            
            xmlWriter.endTag();
        }

        // The route's extensions are written only when there is an elevation profile, a wall or
        // support to record.
        if (!course.getElevationProfileString().equals("") || course.getWalls().size() > 0 || supported) {
            xmlWriter.startTag("extensions");
            
            if (!course.getElevationProfileString().equals("")) {
                xmlWriter.writeElement("ele_dist", Float.toString(course.getElevationDist()));
                xmlWriter.writeElement("ele_profile", course.getElevationProfileString());
            }

            if (supported) {
                xmlWriter.writeElement("orienteering_support", "true");
            }
            
            if (course.getWalls().size() > 0) {
            	xmlWriter.startTag("maze");
            	Iterator itr = course.getWalls().iterator();
            	CoordinatePair coordPair;
            	while (itr.hasNext()) {
                	coordPair = (CoordinatePair)itr.next();
                    // Walls are written with lons and lats for the first point and lone and late
                    // for the second, the names parseGpx reads.
                    xmlWriter.startTagWithAttribute("wall", "lons=\"" + coordPair.getFirst().longitude + "\" lats=\"" + coordPair.getFirst().latitude + "\" lone=\"" + coordPair.getSecond().longitude + "\" late=\"" + coordPair.getSecond().latitude+"\"");
                    xmlWriter.endTag();
            	}
            	xmlWriter.endTag();
            }
            
            xmlWriter.endTag();
        }

        xmlWriter.endTag();

        // Race-wide flags go after the route at gpx level; parseGpx finds them by tag name
        // anywhere in the document.
        if (aborted || supported) {
	        xmlWriter.startTag("extensions");
	        
	        if (aborted)
	            xmlWriter.writeElement("aborted", "true");

	        if (supported)
	            xmlWriter.writeElement("used_support", "true");
	            
	        xmlWriter.endTag();
        }

        xmlWriter.endTag(); //gpx

        xmlWriter.close();
        // In full mode only legs with points count, while in punches-only mode any stored leg
        // counts.
        if (!atLeastOnePoint) {
        	xmlFile.delete();
        }
    }
    
    /**
     * Sums in meters the distance between consecutive points of one leg using
     * Location.distanceBetween. For three points 100 m apart in a line, it gives 200.
     */
    double computeDistance(ItemCollection leg) {

    	float[] results = new float[2];
    	double distance = 0;
    	
        double startLat = 0;
        double startLon = 0;
        double endLat;
        double endLon;
        
        for (TrackPoint p : (Vector<TrackPoint>) leg.items) {
        	
            endLat = p.latitude;
            endLon = p.longitude;

            // A start latitude of 0 means no previous point yet, so a point lying exactly on the
            // equator is never used as a segment start.
            if (startLat != 0) {
            	
            	 Location.distanceBetween(startLat, startLon, endLat, endLon, results);
            	 
            	 distance += (double)results[0];
            }

            startLon = endLon;
            startLat = endLat;
        }
        
        return distance;
    }

		
}
