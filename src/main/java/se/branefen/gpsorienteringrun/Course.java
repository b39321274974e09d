/*
 * Holds one orienteering course in memory and moves it to and from a GPX file in the
 * gpsorienteering/courses folder under the app's files folder. load finds the file by course id or
 * route name and copies its metadata extensions, route points, elevation profile and maze walls
 * into the fields. save writes the same fields back in that layout, then registers the course in a
 * SharedFilesStore. The other methods derive values from the loaded state: bounding box, length,
 * climb, elevation range, minimum control count and whether the course is open at a given moment.
 * The waypoints vector holds ControlPoint items whose score field carries the elevation, with
 * -100000 meaning none.
 */
package se.branefen.gpsorienteringrun;

import android.content.Context;
import android.location.Location;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.scanner.util.RaceUtils;

/**
 * Each field starts at a default, and load overwrites it only when its element is present in the
 * file, so a missing optional element leaves the default or any earlier value in place.
 */
public class Course {
	
		/**
		 * Empty unless the file carried a coursesource element; save writes coursesource and
		 * id_at_coursesource only when this is non-empty.
		 */
		public String getCourseSource() {
		return courseSource;
	}

	public String getIdAtCourseSource() {
		return idAtCourseSource;
	}

	/**
	 * Parsed by RaceUtils.parseTimestamp in getCourseStatus as the upper start bound; empty means
	 * no upper bound.
	 */
	public String getStartCloses() {
		return startCloses;
	}

	/**
	 * Parsed in getCourseStatus as the lower start bound; empty means no lower bound.
	 */
	public String getStartOpens() {
		return startOpens;
	}

	/**
	 * Set by save from the passed GPS username, or read by load from the username element.
	 */
	public String getUsername() {
		return username;
	}

	// TODO: Rules on raceType value numbers should be better documented, preferrably centralized
		// + added to docs for gpx data format

		private String courseId = "";

		/**
		 * Selects the race rules: 2 enables the time limit, both penalties and per-point values,
		 * and 3 enables requiredControls. getMinimumControls treats 0, 1 and any unlisted value
		 * alike.
		 */
		private int raceType = 0;
		/**
		 * Read and written only when raceType is 2; otherwise it keeps 45, as do the two penalty
		 * fields with 3 and 2.
		 */
		private int raceTimeLimit = 45;
		private int penaltyTimeLimit = 3;
		private int penaltyManual = 2;
		/**
		 * Read and written only when raceType is 3, and returned by getMinimumControls only in
		 * that case.
		 */
		private int requiredControls = 0;

		private String map = "";
		private String mapId = "";

		private String username = "";

		/**
		 * The three flags go to the file through Boolean.toString and come back through
		 * Boolean.parseBoolean, so any text other than "true" in any letter case loads as false.
		 */
		private boolean allowShowPosition = false;
		private boolean allowPause = false;
		private boolean allowLiveTracking = true;

		/**
		 * ControlPoint items in route order, which getLength and getTotalClimb depend on.
		 * getWaypoints returns this same vector, so callers' edits reach save.
		 */
		private Vector waypoints = new Vector();
		/**
		 * CoordinatePair items, each a wall from a start to an end coordinate, written as the maze
		 * element.
		 */
		private Vector walls = new Vector();

		/**
		 * Comma-separated whole-number elevations kept as text; elevationProfile is its parsed
		 * form.
		 */
		private String elevationProfileString = "";
		/**
		 * Stays null until getElevationProfile parses the string, and stays null while the string
		 * is empty.
		 */
		private int[] elevationProfile = null;
		private float elevationDist = 0;

		private String courseSource = "";
		private String idAtCourseSource = "";

		private String startOpens = "";
		private String startCloses = "";

		/**
		 * Expected as "HH:mm" or "HH:mm:ss"; empty turns off the daily window check in
		 * getCourseStatus.
		 */
		private String dailyOpen = "";
		private String dailyClose = "";
		private boolean hideUntilStartOpens = false;

		private String routeName = "";

		/**
		 * An empty id makes save generate one, and makes load depend on a route name instead.
		 */
		public Course(String courseId) {
			this.courseId = courseId;
		}
		
		public String getCourseId() {
			return courseId;
		}
		
		public String getRouteName() {
			return routeName;
		}
		
		/**
		 * With 5 waypoints getLastIndex is 3, so types 0 and 1 return 3, type 2 returns 0, type 3
		 * returns requiredControls, and any other type such as 7 also returns 3.
		 */
		public int getMinimumControls() {
			switch (raceType) {
			case 0:
				return getLastIndex();
			case 1:
				return getLastIndex();
			case 2:
				return 0;
			case 3:
				return requiredControls;
			}
			return getLastIndex();
		}

		public String getMapId() {
			return mapId;
		}
		
		public String getMap() {
			return map;
		}
		
		/**
		 * Both values are written as the map and mapid elements on the next save.
		 */
		public void setMap(String map, String mapId) {
			this.map = map;
			this.mapId = mapId;
		}
		
		public Vector getWaypoints() {
			return waypoints;
		}
		
		public Vector getWalls() {
			return walls;
		}
		
		/**
		 * Linear scan over the waypoint latitudes; with no waypoints the starting value
		 * -89.99999999 comes back, which is below what getMinLat returns for an empty list.
		 */
		public double getMaxLat() {
			double maxLat = -89.99999999;
			for (int index = 0; index < waypoints.size(); index++) {
				double lat = ((ControlPoint) waypoints.elementAt(index)).latitude;
				if (lat > maxLat) {
					maxLat = lat;
				}
			}

			return maxLat;
		}
		
		/**
		 * Mirror of getMaxLat; with no waypoints it returns 89.99999999.
		 */
		public double getMinLat() {
			double minLat = 89.99999999;
			for (int index = 0; index < waypoints.size(); index++) {
				double lat = ((ControlPoint) waypoints.elementAt(index)).latitude;
				if (lat < minLat) {
					minLat = lat;
				}
			}

			return minLat;
		}
		
		/**
		 * Scan over longitudes; with no waypoints it returns -179.99999999.
		 */
		public double getMaxLon() {
			double maxLon = -179.99999999;
			for (int index = 0; index < waypoints.size(); index++) {
				double lon = ((ControlPoint) waypoints.elementAt(index)).longitude;
				if (lon > maxLon) {
					maxLon = lon;
				}
			}

			return maxLon;
		}
		
		/**
		 * Mirror of getMaxLon; with no waypoints it returns 179.99999999.
		 */
		public double getMinLon() {
			double minLon = 179.99999999;
			for (int index = 0; index < waypoints.size(); index++) {
				double lon = ((ControlPoint) waypoints.elementAt(index)).longitude;
				if (lon < minLon) {
					minLon = lon;
				}
			}

			return minLon;
		}
		
		/**
		 * Waypoint count minus two, floored at zero: 5 waypoints give 3, while 1 or 0 give 0.
		 */
		public int getLastIndex() {
			return Math.max(0,
					waypoints.size() - 2);
		}
		
		public float getElevationDist() {
			return elevationDist;
		}
		
		public String getElevationProfileString() {
			return elevationProfileString;
		}
		
		/**
		 * Parses the string once and keeps the array for later calls: "1750,1800" becomes {1750,
		 * 1800}. A part that is not an integer throws NumberFormatException.
		 */
		public int[] getElevationProfile() {
			if (elevationProfile == null && !elevationProfileString.equals("")) {
				String[] stringItems = elevationProfileString.split(",");
				elevationProfile = new int[stringItems.length];
				for (int i = 0; i < stringItems.length; i++) {
					elevationProfile[i] = Integer.parseInt(stringItems[i]);
				}
			}
			return elevationProfile;
		}
		
		/**
		 * Returns 0 when the first waypoint has no elevation. Otherwise it folds every waypoint
		 * score and every profile value into a minimum that starts at 10000, so 1850 and {1750,
		 * 1800} give 1750.
		 */
		public int getMinElevation() {
			int minEle = 0;
			if (hasElevation()) {
				minEle = 10000;
				for (int i = 0; i < waypoints.size(); i++) {
					ControlPoint cp = ((ControlPoint) waypoints.elementAt(i));

					minEle = Math.min(minEle, cp.score);
				}
				if (getElevationProfile() != null) {
					for (int i = 0; i < getElevationProfile().length; i++) {
						minEle = Math.min(minEle, getElevationProfile()[i]);
					}
				}
			}
			return minEle;
		}

		/**
		 * Same scheme as getMinElevation but taking the maximum from -10000; 1850 and {1750, 1900}
		 * give 1900.
		 */
		public int getMaxElevation() {
			int maxEle = 0;
			if (hasElevation()) {
				maxEle = -10000;
				for (int i = 0; i < waypoints.size(); i++) {
					ControlPoint cp = ((ControlPoint) waypoints.elementAt(i));

					maxEle = Math.max(maxEle, cp.score);
				}
				if (getElevationProfile() != null) {
					for (int i = 0; i < getElevationProfile().length; i++) {
						maxEle = Math.max(maxEle, getElevationProfile()[i]);
					}
				}
			}
			return maxEle;
		}

		public String getDailyClose() {
			return dailyClose;
		}

		public String getDailyOpen() {
			return dailyOpen;
		}

		public boolean isHideUntilStartOpens() {
			return hideUntilStartOpens;
		}
		
		/**
		 * Writes the whole course as a GPX file and registers it in the shared store. The passed
		 * name replaces username before anything is written.
		 */
		public void save(Context context, String gpsUsername) {
			
			this.username = gpsUsername;
			//gpsUsernames = GpsUsernames and (courseUsername = "" or Username).
			//TODO: Aggregate stored gpsUsernames across all courses. If gpsUsername not among them: Prepend to GpsUsernames
			//TODO: If courseUsername is "": Use first stored username from above (could be gpsUsername or any of the stored ones).
			
			File internalFolder = context.getFilesDir();
			
			// A generated id is kept on this object, so the file name, the courseid element and
			// the store entry all share it.
			if (courseId.equals("")) {
				courseId = RaceUtils.generateId();
			}
			// load finds files by id through the ending "(" + courseId + ").gpx", so a course can
			// be found by id only if the name built here ends that way.
			String courseFileName =  RaceUtils.gpxFileName(routeName, courseId);
			File courseFile = new File(internalFolder, "/gpsorienteering/courses/" + courseFileName  ); 
			
			/*
			   <metadata>
			      <extensions>
			         <map>map.jpg</map>
			         <mapid>01136</mapid>
			         <racetype>2</racetype>
			         <racetimelimit>45</racetimelimit>
			         <racepenalty_timelimit>3</racepenalty_timelimit>
			         <racepenalty_manual>2</racepenalty_manual>
			         <username>runner</username>
			         <allowshowposition>true</allowshowposition>
			         <coursesource>sp</coursesource>
			         <id_at_coursesource>12781</id_at_coursesource>
			         <start_opens>2012-01-01,00:00:00</start_opens>
			         <start_closes>2012-12-31,12:00:00</start_closes>
			         <daily_open>22:00:00</daily_open>
			         <daily_close>23:00:00</daily_close>
			      </extensions>
			   </metadata>
			<rte>
				   <name>Example course</name>
				<rtept lon="16.3400" lat="57.4500">
					   <name>w</name>
					   <type>STA</type>
					   <ele>1850</ele>
					   <extensions>
					      <controlcode></controlcode>
					      <kind>gatecontrol</kind>
					      <angle>1000.0</angle>
					      <value>14</value>
					   </extensions>
				   </rtept>
			</rte>
			<extensions>
		        <ele_dist>0.5</ele_dist>
		        <ele_profile>1750,1800,1850,1900</ele_profile>
			</extensions>
			 */
			
			XmlWriter writer = new XmlWriter(courseFile);
			
			// Root element carrying the GPX 1.1 namespace and schema location attributes.
			writer.startTagWithAttribute("gpx", "xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"GPS_Orienteering\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"" );

			writer.startTag("metadata");
			// Save moment as produced by RaceUtils.formatIsoUtc; load does not read it back.
			writer.writeElement("time", RaceUtils.formatIsoUtc(new Date()));
			// TODO: Write metadata values
			writer.startTag("extensions");
			writer.writeElement("map", map);
			writer.writeElement("mapid", mapId);
			writer.writeElement("courseid", courseId);
			// Stored as decimal text because load reads it with Integer.parseInt.
			writer.writeElement("racetype", Integer.toString(raceType)); // TODO: Save as text
			// These elements are written only for the race type whose rules use them, and load
			// reads each one under the same condition.
			if (raceType == 2) {
				writer.writeElement("racetimelimit",Integer.toString(raceTimeLimit));
				
				writer.writeElement("racepenalty_timelimit",Integer.toString(penaltyTimeLimit));
				writer.writeElement("racepenalty_manual",Integer.toString(penaltyManual)); // TODO: What about time penalty? Define internal codes? Let these manual penalties be simple relaties on time penalty from timelimit, and if they can take different values a list can be given (single manual penalty value + parameter enabling multiplier)
			} 
			if (raceType == 3) {
				writer.writeElement("required_nb_cp",Integer.toString(requiredControls));
			} 
			writer.writeElement("username", username);
			writer.writeElement("allowshowposition",Boolean.toString(allowShowPosition));
			writer.writeElement("allow_pause",Boolean.toString(allowPause));
			writer.writeElement("allow_livetracking",Boolean.toString(allowLiveTracking));
			// The source and its id are written as a pair, only when a source is set.
			if (!courseSource.equals("")) {
				writer.writeElement("coursesource",courseSource);
				writer.writeElement("id_at_coursesource",idAtCourseSource);
			}
			writer.writeElement("start_opens",startOpens);
			writer.writeElement("start_closes",startCloses);
			writer.writeElement("daily_open",dailyOpen);
			writer.writeElement("daily_close",dailyClose);
			writer.writeElement("hide_until_start_opens",Boolean.toString(hideUntilStartOpens));

			// The first call closes extensions and the second closes metadata.
			writer.endTag();
			writer.endTag();
			
			writer.startTag("rte");
			// Written before any rtept so that load, which takes the first name under rte, gets
			// the route name and not a point name.
			writer.writeElement("name", routeName);

			Iterator<ControlPoint> i = waypoints.iterator();

			while (i.hasNext()) {
				ControlPoint cp = i.next();
				// Coordinates go in attributes, and load reads them back from lat and lon with
				// Double.parseDouble.
				writer.startTagWithAttribute("rtept", "lon=\"" + Double.toString(cp.longitude)
						+ "\" " + "lat=\"" + Double.toString(cp.latitude) + "\"");
				writer.writeElement("name", cp.name);
				writer.writeElement("type", cp.code);
				// -100000 marks a point without elevation, so no ele element is written and load
				// restores the same marker.
				if (cp.score != -100000) {
					writer.writeElement("ele",Integer.toString(cp.score)); // Should allow longint
				}
				// The extensions element opens at most once, on the first extra value, so
				// controlcode, kind, angle and value all share one element.
				boolean ext = false;
				if (!cp.description.equals("")) {
					writer.startTag("extensions");
					ext = true;
					writer.writeElement("controlcode", cp.description);
				}
				if (cp.isPrimary()) {
					if (!ext) {
						writer.startTag("extensions");
						ext = true;
					}
					writer.writeElement("kind", "gatecontrol");
					// The distance field is stored under angle; load reads it back into distance,
					// with 1000 when angle is missing.
					writer.writeElement("angle",Double.toString(cp.distance)); // TODO: Value 1000 gives waypoint range into ordinary wp
				}
				if (raceType == 2) {
					if (!ext) {
						writer.startTag("extensions");
						ext = true;
					}
					// In type 2 a point whose code is not "Control" gets value 0, and this also
					// changes the point held in memory.
					if (!cp.code.equals("Control")) {
						cp.number = 0;
					}
					writer.writeElement("value", Integer.toString(cp.number));
				}
				// Closed only if opened, keeping the tags balanced for points with no extra
				// values.
				if (ext) {
					writer.endTag();
				}
				writer.endTag();
			}
			
			// Route-level extensions open only when there is a profile or at least one wall.
			boolean ext = false;
			if (!elevationProfileString.equals("") || walls.size() > 0) {
				writer.startTag("extensions");
				ext = true;
			}
			if (!elevationProfileString.equals("")) {				
				writer.writeElement("ele_dist",Float.toString(elevationDist));
				writer.writeElement("ele_profile",elevationProfileString);
			}
			if (walls.size() > 0) {
				// Each wall becomes an empty element with lons and lats for the start and lone and
				// late for the end.
				writer.startTag("maze");
				Iterator<CoordinatePair> wi = walls.iterator();
				while (wi.hasNext()) {
					CoordinatePair cp = wi.next();
					writer.startTagWithAttribute("wall", "lons=\"" + Double.toString(cp.getFirst().longitude)
							+ "\" " + "lats=\"" + Double.toString(cp.getFirst().latitude) + "\" " + "lone=\"" + Double.toString(cp.getSecond().longitude)
							+ "\" " + "late=\"" + Double.toString(cp.getSecond().latitude) + "\"");
					writer.endTag();
				}
				writer.endTag();
			}
			
			if (ext) {
				writer.endTag();
			}
						
			// Closes rte, so the route-level extensions above sit inside the route element.
			writer.endTag();
			
			// Closes gpx; close then finishes the file.
			writer.endTag();
			writer.close();
			
			// Adds the course to the shared store under its id and route name, then saves the
			// store.
			SharedFilesStore store = new SharedFilesStore(context);
			store.addPrivateItem(8, courseId, routeName, "");
			
			store.save(context);
		}
		
		/**
		 * Sets the route name used when courseId is empty, then loads.
		 */
		public boolean load(Context context, String routeName) {
			this.routeName = routeName;
			return load(context);
		}
		
		public int getRaceTimeLimit() {
			return raceTimeLimit;
		}
		
		public boolean isAllowShowPosition() {
			return allowShowPosition;
		}
		
		public boolean isAllowLiveTracking() {
			return allowLiveTracking;
		}
		
		public boolean isAllowPause() {
			return allowPause;
		}
		
		/**
		 * Checks only the first waypoint, so the elevation methods assume all points either carry
		 * an elevation or none do.
		 */
		public boolean hasElevation() {
			if (getWaypointCount() > 0) {
				ControlPoint cp = (ControlPoint) waypoints.elementAt(0);
				return cp.score != -100000; 
			} else {
				return false;
			}
		}
		
		/**
		 * Sums only rises between consecutive points: elevations 100, 150, 120, 170 give 50 + 50 =
		 * 100, and the drop to 120 adds nothing.
		 */
		public int getTotalClimb() {
			int climb = 0;
			if (hasElevation()) {
				int prevElevation = 0;
				boolean first = true;
				Iterator<ControlPoint> i = waypoints.iterator();
				while (i.hasNext()) {
					ControlPoint cp = i.next();
					int elevation = cp.score;
					
					if (first) {
						first = false;
					} else {
						if (elevation > prevElevation) {
							climb = climb + elevation - prevElevation;
						}
					}
					prevElevation = elevation;
				}
			}
			return climb;
		}
		
		/**
		 * Adds Location.distanceBetween meters between consecutive waypoints and truncates the
		 * total to an int; fewer than two points give 0.
		 */
		public int getLength() {
			double length = 0;

			double prevLatitude = 0;
			double prevLongitude = 0;

			int index = 0;

			Iterator<ControlPoint> i = waypoints.iterator();
			while (i.hasNext()) {
				ControlPoint wp = i.next();
				if (index > 0) {
					float distanceResults[] = new float[2];
					Location.distanceBetween(prevLatitude, prevLongitude,
							wp.latitude, wp.longitude, distanceResults);
					length += distanceResults[0];
				}

				prevLatitude = wp.latitude;
				prevLongitude = wp.longitude;

				index++;
			}

			return (int) length;
		}
		
		public int getWaypointCount() {
			return waypoints.size();
		}
		
		public int getRequiredControls() {
			return requiredControls;
		}
		
		public int getPenaltyTimeLimit() {
			return penaltyTimeLimit;
		}
		
		public int getPenaltyManual() {
			return penaltyManual;
		}
		
		public int getRaceType() {
			return raceType;
		}
		
		public boolean hasWalls() {
			return walls.size() > 0;
		}

		/**
		 * Replaces the fields from the course file and returns true only if every step completes.
		 */
		public boolean load(Context context) {

			boolean courseLoaded = false;

			try {
				int i;

				File internalFolder = context.getFilesDir();
				File coursesFolder = new File(internalFolder.toString()
						+ "/gpsorienteering/courses");
				
				// Without an id or a route name there is no way to choose a file.
				if (courseId.equals("") && routeName.equals("")) {
					return false;
				}
				
				String routeFileName;
				// An id takes priority: the first .gpx name ending in "(id).gpx" is used, and if
				// none matches the name stays empty.
				if (!courseId.equals("")) {
					String[] routeFiles = coursesFolder
							.list(new SuffixFilter("gpx"));
					if (routeFiles == null) {
						return false;
					}
					routeFileName = "";
					for (i = 0; i < routeFiles.length; i++) {
						if (routeFiles[i].endsWith("(" + courseId + ").gpx")) {
							routeFileName = routeFiles[i];
							break;
						}
					}
				} else {
					// Without an id the file name is the route name plus ".gpx".
					routeFileName = routeName + ".gpx";
				}
				File gpxRouteFile = new File(coursesFolder, routeFileName);

				DocumentBuilderFactory documentBuilderFactory = null;
				DocumentBuilder documentBuilder = null;

				documentBuilderFactory = DocumentBuilderFactory.newInstance();

				documentBuilder = documentBuilderFactory.newDocumentBuilder();

				// Any parse or read error throws, and the catch below turns it into a false
				// result.
				Document document = documentBuilder.parse(gpxRouteFile);

				document.getDocumentElement().normalize();
				
				// The map element is required: if it is missing, item(0) is null, the chained call
				// throws, and load returns false.
				NodeList nl = document.getElementsByTagName("map").item(0).getChildNodes();
				if (nl.getLength() > 0) {
					map = nl.item(0).getNodeValue().trim();
				}
	    		
	    		// Optional elements follow one pattern: take the first match anywhere in the
	    		// document and read its first child text, trimmed, keeping the current value if
	    		// either is missing.
	    		nl = document.getElementsByTagName("mapid");
				if (nl.getLength() > 0) {
					Node node = nl.item(0);
					
					nl = node.getChildNodes();
					if (nl.getLength() > 0) {
						mapId = nl.item(0).getNodeValue().trim();
					}
				}
				
				nl = document.getElementsByTagName("courseid");
				if (nl.getLength() > 0) {
					Node node = nl.item(0);
					
					nl = node.getChildNodes();
					if (nl.getLength() > 0) {
						courseId = nl.item(0).getNodeValue().trim();
					}
				}
				
				nl = document.getElementsByTagName("username");
				if (nl.getLength() > 0) {
					Node node = nl.item(0);
					
					nl = node.getChildNodes();
					if (nl.getLength() > 0) {
						username = nl.item(0).getNodeValue().trim();
					}
				}
	    		
	    		nl = document.getElementsByTagName("allowshowposition");
				if (nl.getLength() > 0) {
					Node node = nl.item(0);
					
					nl = node.getChildNodes();
					if (nl.getLength() > 0) {
						allowShowPosition = Boolean.parseBoolean(nl.item(0).getNodeValue().trim());
					}
				}			

	    		nl = document.getElementsByTagName("allow_pause");
				if (nl.getLength() > 0) {
					Node node = nl.item(0);
					
					nl = node.getChildNodes();
					if (nl.getLength() > 0) {
						allowPause = Boolean.parseBoolean(nl.item(0).getNodeValue().trim());
					}
				}			

				nl = document.getElementsByTagName("allow_livetracking");
				if (nl.getLength() > 0) {
					Node node = nl.item(0);
					
					nl = node.getChildNodes();
					if (nl.getLength() > 0) {
						allowLiveTracking = Boolean.parseBoolean(nl.item(0).getNodeValue().trim());
					}
				}			

	    		// raceType must be read before the type-specific elements and the per-point
	    		// values, which are read only for its value.
	    		nl = document.getElementsByTagName("racetype");
				if (nl.getLength() > 0) {
					Node node = nl.item(0);
					
					nl = node.getChildNodes();
					if (nl.getLength() > 0) {
						raceType = Integer.parseInt(nl.item(0).getNodeValue().trim());
					}
				}			
				
				if (raceType == 2) {
		    		nl = document.getElementsByTagName("racetimelimit");
					if (nl.getLength() > 0) {
						Node node = nl.item(0);
						
						nl = node.getChildNodes();
						if (nl.getLength() > 0) {
							raceTimeLimit = Integer.parseInt(nl.item(0).getNodeValue().trim());
						}
					}			

		    		nl = document.getElementsByTagName("racepenalty_timelimit");
					if (nl.getLength() > 0) {
						Node node = nl.item(0);
						
						nl = node.getChildNodes();
						if (nl.getLength() > 0) {
							penaltyTimeLimit = Integer.parseInt(nl.item(0).getNodeValue().trim());
						}
					}			

		    		nl = document.getElementsByTagName("racepenalty_manual");
					if (nl.getLength() > 0) {
						Node node = nl.item(0);
						
						nl = node.getChildNodes();
						if (nl.getLength() > 0) {
							penaltyManual = Integer.parseInt(nl.item(0).getNodeValue().trim());
						}
					}			
				}
				
				if (raceType == 3) {
		    		nl = document.getElementsByTagName("required_nb_cp");
					if (nl.getLength() > 0) {
						Node node = nl.item(0);
						
						nl = node.getChildNodes();
						if (nl.getLength() > 0) {
							requiredControls = Integer.parseInt(nl.item(0).getNodeValue().trim());
						}
					}			
				}
				
				nl = document.getElementsByTagName("coursesource");
				if (nl.getLength() > 0) {
					Node node = nl.item(0);
					
					nl = node.getChildNodes();
					if (nl.getLength() > 0) {
						courseSource = nl.item(0).getNodeValue().trim();
					}
				}

				nl = document.getElementsByTagName("id_at_coursesource");
				if (nl.getLength() > 0) {
					Node node = nl.item(0);
					
					nl = node.getChildNodes();
					if (nl.getLength() > 0) {
						idAtCourseSource = nl.item(0).getNodeValue().trim();
					}
				}			

				nl = document.getElementsByTagName("start_opens");
				if (nl.getLength() > 0) {
					Node node = nl.item(0);
					
					nl = node.getChildNodes();
					if (nl.getLength() > 0) {
						startOpens = nl.item(0).getNodeValue().trim();
					}
				}
				
				nl = document.getElementsByTagName("start_closes");
				if (nl.getLength() > 0) {
					Node node = nl.item(0);
					
					nl = node.getChildNodes();
					if (nl.getLength() > 0) {
						startCloses = nl.item(0).getNodeValue().trim();
					}
				}			

				nl = document.getElementsByTagName("daily_open");
				if (nl.getLength() > 0) {
					Node node = nl.item(0);
					
					nl = node.getChildNodes();
					if (nl.getLength() > 0) {
						dailyOpen = nl.item(0).getNodeValue().trim();
					}
				}
				
				nl = document.getElementsByTagName("daily_close");
				if (nl.getLength() > 0) {
					Node node = nl.item(0);
					
					nl = node.getChildNodes();
					if (nl.getLength() > 0) {
						dailyClose = nl.item(0).getNodeValue().trim();
					}
				}			

				nl = document.getElementsByTagName("hide_until_start_opens");
				if (nl.getLength() > 0) {
					Node node = nl.item(0);
					
					nl = node.getChildNodes();
					if (nl.getLength() > 0) {
						hideUntilStartOpens = Boolean.parseBoolean(nl.item(0).getNodeValue().trim());
					}
				}			

				
				// The rte element and its first name descendant are required; a missing one throws
				// and load returns false.
				Node routeElementNode = document.getElementsByTagName("rte")
						.item(0);

				if (routeElementNode.getNodeType() == Node.ELEMENT_NODE) {
					Element routeElement = (Element) routeElementNode;

					routeName = ((Element) routeElement.getElementsByTagName(
							"name").item(0)).getChildNodes().item(0)
							.getNodeValue().trim();
				}
				
				// Cleared so that loading again replaces the points instead of appending to them.
				waypoints.clear();
				NodeList wpList = document.getElementsByTagName("rtept");

				double prevLatitude = 0.0;
				double prevLongitude = 0.0;

				// Points come in document order, which sets the route order in waypoints.
				for (i = 0; i < wpList.getLength(); i++) {

					Node wpNode = wpList.item(i);

					if (wpNode.getNodeType() == Node.ELEMENT_NODE) {

						Element wpElement = (Element) wpNode;

						String latitude = wpElement.getAttribute("lat");
						String longitude = wpElement.getAttribute("lon");

						double latitudeValue = Double.parseDouble(latitude);
						double longitudeValue = Double.parseDouble(longitude);
						
						if (i > 0) {
							float distanceResults[] = new float[2];
							Location.distanceBetween(prevLatitude,
									prevLongitude, latitudeValue, longitudeValue,
									distanceResults);
						}

						// Every point needs a name with text and a type with text; either missing
						// throws and ends the load.
						String name = ((Element) wpElement.getElementsByTagName(
								"name").item(0)).getChildNodes().item(0)
								.getNodeValue();
						
						// The marker stays unless an ele element is present.
						int elevation = -100000; // TODO: Introduce flag parameter to change this parameter, name it ELE_NA, save as NaN
						
						
						NodeList nodeList = wpElement
								.getElementsByTagName("ele");
						if (nodeList.getLength() > 0) {
							Element nodeElement = (Element) nodeList.item(0);

							if (nodeElement != null) {
								// Parsed as a double and truncated, so "1850.7" becomes 1850.
								elevation = (int) Double
										.parseDouble(nodeElement
												.getChildNodes().item(0)
												.getNodeValue());
							}
						}

						String code = ((Element) wpElement.getElementsByTagName(
								"type").item(0)).getChildNodes().item(0)
								.getNodeValue();
						String description = "";

						nodeList = wpElement.getElementsByTagName("controlcode");
						if (nodeList.getLength() > 0) {
							Element nodeElement = (Element) nodeList.item(0);
							description = nodeElement
									.getChildNodes().item(0).getNodeValue();
						}
						
						// Point values are read only for type 2 and are 0 otherwise.
						int value = 0;
						if (raceType == 2) {
							nodeList = wpElement.getElementsByTagName("value");

							if (nodeList.getLength() > 0) {
								Element nodeElement = (Element) nodeList.item(0);
								value = Integer.parseInt(nodeElement
										.getChildNodes().item(0).getNodeValue());
							} 
						}

						boolean primary = false;
						// Stays 1000 unless the point is a gatecontrol with an angle element.
						double distance = 1000;
						nodeList = wpElement.getElementsByTagName("kind");
						if (nodeList.getLength() > 0) {
							
							Element nodeElement = (Element) nodeList.item(0);
							
							String kind = nodeElement
									.getChildNodes().item(0).getNodeValue();

							if (kind.equals("gatecontrol")) {

								primary = true;

								nodeList = wpElement.getElementsByTagName("angle");

								if (nodeList.getLength() > 0) {
									nodeElement = (Element) nodeList.item(0);
									distance = Double
											.parseDouble(nodeElement
													.getChildNodes().item(0).getNodeValue());
								} 
							}
						}

						// The route order, elevation in score, value in number and control code in
						// description match what save writes.
						ControlPoint wp = new ControlPoint(name, code,
								latitudeValue, longitudeValue);
						wp.number = value;
						wp.score = elevation;
						wp.description = description;

						// Gate controls are marked with kind 1 and take the parsed distance.
						if (primary) {
							wp.kind = 1;
							if (primary) {
								wp.distance = 1000;
							}
							wp.distance = distance;
						}

						waypoints.add(wp);

						prevLatitude = latitudeValue;
						prevLongitude = longitudeValue;
					}
				}
				
				
				// When ele_dist is present ele_profile must also be present, or reading it throws
				// and load returns false.
				nl = document.getElementsByTagName("ele_dist");
				if (nl.getLength() > 0) {
					elevationDist = Float.parseFloat(((Element) nl.item(0)).getChildNodes().item(0).getNodeValue().trim());

					Element element = (Element) document.getElementsByTagName("ele_profile").item(0);
					elevationProfileString = element.getChildNodes().item(0).getNodeValue().trim();
				}

				// Walls are cleared only when a maze element exists, so a file without one leaves
				// earlier walls in place.
				nl = document.getElementsByTagName("maze");
				if (nl.getLength() > 0) {

					walls.clear();
					NodeList wallList = ((Element) nl.item(0)).getElementsByTagName("wall");

					for (i = 0; i < wallList.getLength(); i++) {

						Node wallNode = wallList.item(i);

						if (wallNode.getNodeType() == Node.ELEMENT_NODE) {

							Element wallElement = (Element) wallNode;

							String startLatitude = wallElement.getAttribute("lats").toString();
							String startLongitude = wallElement.getAttribute("lons").toString();
							String endLatitude = wallElement.getAttribute("late").toString();
							String endLongitude = wallElement.getAttribute("lone").toString();

							double startLatitudeValue = Double.parseDouble(startLatitude);
							double startLongitudeValue = Double.parseDouble(startLongitude);
							double endLatitudeValue = Double.parseDouble(endLatitude);
							double endLongitudeValue = Double.parseDouble(endLongitude);

							CoordinatePair wall = new CoordinatePair(new LatLng(startLatitudeValue, startLongitudeValue), new LatLng(endLatitudeValue, endLongitudeValue));

							walls.add(wall);

						}
					}
				}

				// Reached only if nothing above threw.
				courseLoaded = true;

			} catch (Exception e) {
				// Any exception ends the load with false, and fields already set before the
				// failure keep their new values.
				String message = e.getMessage();
			}
			
			return courseLoaded;

		}
		
		/**
		 * Status codes: 0 before the start window opens, 1 open, 2 after the start window closes,
		 * 3 inside the start window but outside the daily hours.
		 */
		public int getCourseStatus(Date now) {			
			long courseOpen;
			long courseClosed;

			// This one course id is always reported as closed, whatever the time.
			if (courseId.equals("eh3dnhc4")) {
				return 2; // closed
			}
			
			long time = now.getTime(); //Set time
			courseOpen = time - 1; //Set open time to 1 ms before current time
			courseClosed = time + 1; //Set close time to 1 ms after current time

			// Only non-empty bounds are parsed; the defaults above keep an unset side from ever
			// deciding the result.
			if (!startOpens.equals("")) {
				courseOpen = RaceUtils.parseTimestamp(startOpens);
			}
			if (!startCloses.equals("")) {
				courseClosed = RaceUtils.parseTimestamp(startCloses);
			}

			// The start window is checked first, so a course past startCloses returns 2 even
			// inside its daily hours.
			if (time < courseOpen) {
				return 0; // not open yet
			}
			if (time > courseClosed) {
				return 2; // closed
			}
			if (dailyOpen.equals("")) { // If empty, then no daily open
				return 1; // open
			} else {
				
				// Time of day in seconds from the default time zone: 22:30:15 gives 22*3600 +
				// 30*60 + 15 = 81015.
				String str = new SimpleDateFormat("HH:mm:ss").format(now);
				int currentTimeOfDay = Integer.parseInt(str.substring(0, 2))*3600 + Integer.parseInt(str.substring(3, 5))*60 + Integer.parseInt(str.substring(6));
				// The daily bounds are read with hours from the first two characters and minutes
				// from the next two after the colon, so "HH:mm" and "HH:mm:ss" both work; 22:00 gives 79200.
				int dailyOpenTimeOfDay = Integer.parseInt(dailyOpen.substring(0, 2))*3600 + Integer.parseInt(dailyOpen.substring(3, 5))*60;
				// When dailyOpen is set, dailyClose must be set in the same form, or the substring
				// calls throw.
				int dailyClosedTimeOfDay = Integer.parseInt(dailyClose.substring(0, 2))*3600 + Integer.parseInt(dailyClose.substring(3, 5))*60;
				
				if (dailyOpenTimeOfDay == dailyClosedTimeOfDay) { // Equal open and close times mean "Always open"
					return 1;
				}
				
				// Same-day window with strict bounds: for 22:00 to 23:00, 81015 lies between 79200
				// and 82800 and returns 1, but exactly 79200 returns 3.
				if (dailyClosedTimeOfDay > dailyOpenTimeOfDay) {
					if (currentTimeOfDay > dailyOpenTimeOfDay && currentTimeOfDay < dailyClosedTimeOfDay) {
						return 1;
					}
					return 3; // daily closed
				}
				
				// Daily open period wraps past midnight
				if (currentTimeOfDay >= dailyClosedTimeOfDay && currentTimeOfDay <= dailyOpenTimeOfDay) {
					// For 22:00 to 02:00, noon (43200) lies between 7200 and 79200 and is daily
					// closed, and both boundary seconds also return 3.
					return 3;
				}
				// Outside the closed gap of a wrapping window, for example 23:30 or 01:00 with
				// 22:00 to 02:00, the course is open.
				return 1;
			}
		}

}
