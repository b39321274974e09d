/*
 * Maps between latitude/longitude and pixel positions on a map image using two calibration points,
 * each with a map position and a geographic coordinate. Calibration is read from and written to an
 * XML file under the app's files directory. computeTransform turns the two points into UTM
 * coordinates in the first point's zone and derives a scale and a rotation from the vector between
 * them. toMap and toCoord apply that transform in opposite directions, and both return default
 * values until all four set-flags are true. Stored map positions are display pixels times
 * pixelScale, so setPixelScale should come before setPoint1Map and setPoint2Map.
 */
package se.branefen.gpsorienteringrun;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.preference.PreferenceManager;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.scanner.util.RaceUtils;

public class MapCalibration {
    private Context context;
    public boolean point1MapSet = false;
    public boolean point2MapSet = false;
    public boolean point1CoordSet = false;
    public boolean point2CoordSet = false;
    /**
     * Kept in scaled pixels: the setters multiply by pixelScale and toMap divides it back out.
     */
    private PointF point1Map = new PointF();
    private PointF point2Map = new PointF();
    public LatLng point1Coord = new LatLng();
    public LatLng point2Coord = new LatLng();
    private String mapFileName = "";
    /**
     * UTM distance per scaled map pixel, set only by computeTransform.
     */
    private double scale = 1.0;
    /**
     * Angle in radians from the map direction to the UTM direction between the two points, set
     * only by computeTransform.
     */
    private double rotation = 0.0;
    /**
     * Factor between display pixels and stored map pixels; 1 leaves coordinates unchanged.
     */
    private int pixelScale = 1;
    private String country = "-";
    private String owner = "-";
    private String year = "-";
    private String scaleText = "-";
    private String comment = "-";
    private String mapId = "";
    private String source = "";
    private String user = "";
    private String mapName = "";
    /**
     * UTM position of point 2 in point 1's zone; its latitude field holds the easting and its
     * longitude field the northing.
     */
    private Coordinate referencePoint;
    /**
     * UTM position of point 1, null until computeTransform runs on a calibrated map; its zone is
     * the reference zone for every conversion.
     */
    private UtmPoint projection;
    UtmConverter converter = new UtmConverter();
    /**
     * Set by openMap: load then reads from the maps folder, and save renames the file to mapId.xml
     * under mapids.
     */
    private boolean useMapsFolder = false;

    public MapCalibration(Context ctx) {
        context = ctx;
    }

    /**
     * Writes the mapinfo attributes and both calibration points to the mapids folder and returns
     * true on success. It returns false without writing when no file name or map name is set, and
     * it also returns false on any exception. A missing mapId is generated before the name check,
     * so a failed save can still leave a new id on the object.
     */
    public boolean save(String userName, boolean sync) {
        if (mapFileName.equals("")) {
            return false;
        }
        try {
            user = userName;
            if (mapId.equals("")) {
                mapId = RaceUtils.generateId();
            }
            if (mapName.equals("")) {
                RaceUtils.reportError(context, "MapCalibration", "mapNameEmptyAtSave", mapId);
                return false;
            }
            // A map opened from the maps folder is written under its id, so id abc becomes abc.xml
            // in mapids.
            if (this.useMapsFolder) {
                this.mapFileName = mapId + ".xml";
            }
            String filePath = "/gpsorienteering/mapids/" + this.mapFileName;
            File dir = context.getFilesDir();
            File file = new File(dir, filePath);
            XmlWriter xmlWriter = new XmlWriter(file);
            xmlWriter.startTag("calibration");
            xmlWriter.writeEscapedEmptyElement("mapinfo", "year=\"" + XmlWriter.escapeAttribute(year) + "\" owner=\"" + XmlWriter.escapeAttribute(owner) +
                "\" country=\"" + XmlWriter.escapeAttribute(country) + "\" scale=\"" + XmlWriter.escapeAttribute(scaleText) + "\" mapid=\"" + XmlWriter.escapeAttribute(mapId) +
                "\" name=\"" + XmlWriter.escapeAttribute(mapName) + "\" user=\"" + XmlWriter.escapeAttribute(userName) + "\" source=\"" + XmlWriter.escapeAttribute(source) +
                "\" comment=\"" + XmlWriter.escapeAttribute(comment) + "\"");
            xmlWriter.startTag("calibrationpoint1");
            xmlWriter.writeElement("coordset",  Boolean.toString(point1CoordSet));
            xmlWriter.writeElement("lat", Double.toString(point1Coord.latitude));
            xmlWriter.writeElement("lon", Double.toString(point1Coord.longitude));
            xmlWriter.writeElement("mapset",  Boolean.toString(point1MapSet));
            xmlWriter.writeElement("mapx", Float.toString(point1Map.x));
            xmlWriter.writeElement("mapy", Float.toString(point1Map.y));
            xmlWriter.endTag();
            xmlWriter.startTag("calibrationpoint2");
            xmlWriter.writeElement("coordset",  Boolean.toString(point2CoordSet));
            xmlWriter.writeElement("lat", Double.toString(point2Coord.latitude));
            xmlWriter.writeElement("lon", Double.toString(point2Coord.longitude));
            xmlWriter.writeElement("mapset",  Boolean.toString(point2MapSet));
            xmlWriter.writeElement("mapx", Float.toString(point2Map.x));
            xmlWriter.writeElement("mapy", Float.toString(point2Map.y));
            xmlWriter.endTag();
            xmlWriter.endTag();
            xmlWriter.close();
            // Only a fully calibrated map is registered for sync: a preference flag is set and the
            // map's id and name are added to the private shared-files list with type code 4.
            if (sync && isCalibrated()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("check_user_registered", true);
                editor.commit();
                SharedFilesStore private_store = new SharedFilesStore(context);
                private_store.addPrivateItem(4, mapId, mapName, "");
                private_store.save(context);
            }
        } catch (Exception e) {
            String message = e.getMessage();
            return false;
        }
        return true;
    }

    /**
     * Loads a calibration from the maps folder; the flag stays set for later save and load calls.
     */
    public boolean openMap(String fileName) {
        useMapsFolder = true;
        mapFileName = fileName;
        return load();
    }

    public void setMapName(String name) {
        mapName = name;
    }

    public int getPixelScale() {
        return pixelScale;
    }

    public String getSource() {
        return source;
    }

    public String getUser() {
        return user;
    }

    /**
     * True only when both points have both a map position and a coordinate; every conversion
     * checks this first.
     */
    public boolean isCalibrated() {
        return point1MapSet && point2MapSet && point1CoordSet && point2CoordSet;
    }

    /**
     * Parses the XML chosen by mapFileName and useMapsFolder into the fields and recomputes the
     * transform. A missing mapinfo element leaves those attributes unchanged, absent attributes
     * become empty strings, and a missing name attribute keeps the current map name. A missing
     * calibration point or value throws, and the method returns false while keeping the fields
     * already read.
     */
    public boolean load() {
        if (mapFileName.equals("")) {
            return false;
        }
        try {

            String id_filePath = "/gpsorienteering/mapids/" + mapFileName;
            String filePath;
            if (useMapsFolder) {
                filePath = "/gpsorienteering/maps/" + mapFileName;
            } else {
                filePath = id_filePath;
            }
            File dir = context.getFilesDir();
            File file = new File(dir, filePath);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(file);
            doc.getDocumentElement().normalize();

            NodeList nodeList = doc.getElementsByTagName("mapinfo");

            if (nodeList.getLength() > 0) {
                Node mapinfoNode = nodeList.item(0);
                if (mapinfoNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element info_elem = (Element) mapinfoNode;
                    year = info_elem.getAttribute("year");
                    owner = info_elem.getAttribute("owner");
                    country = info_elem.getAttribute("country");
                    scaleText = info_elem.getAttribute("scale");
                    mapId = info_elem.getAttribute("mapid");
                    if (info_elem.hasAttribute("name")) {
                        mapName = info_elem.getAttribute("name");
                    }
                    user = info_elem.getAttribute("user");
                    source = info_elem.getAttribute("source");
                    comment = info_elem.getAttribute("comment");
                }
            }

            Node calibrationPoint1 = doc.getElementsByTagName("calibrationpoint1").item(0);
            if (calibrationPoint1.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) calibrationPoint1;
                NodeList node;
                node = elem.getElementsByTagName("coordset").item(0).getChildNodes();
                String text = (node.item(0)).getNodeValue().trim();
                point1CoordSet = Boolean.parseBoolean(text);
                node = elem.getElementsByTagName("lat").item(0).getChildNodes();
                text = (node.item(0)).getNodeValue().trim();
                point1Coord.latitude = Double.parseDouble(text);
                node = elem.getElementsByTagName("lon").item(0).getChildNodes();
                text = (node.item(0)).getNodeValue().trim();
                point1Coord.longitude = Double.parseDouble(text);
                node = elem.getElementsByTagName("mapset").item(0).getChildNodes();
                text = (node.item(0)).getNodeValue().trim();
                point1MapSet = Boolean.parseBoolean(text);
                node = elem.getElementsByTagName("mapx").item(0).getChildNodes();
                text = (node.item(0)).getNodeValue().trim();
                point1Map.x = Float.parseFloat(text);
                node = elem.getElementsByTagName("mapy").item(0).getChildNodes();
                text = (node.item(0)).getNodeValue().trim();
                point1Map.y = Float.parseFloat(text);
                // Out-of-range values are zeroed and marked unset instead of failing the load.
                // Latitude 90 is allowed but longitude 180 is not, so 180.0 is reset to 0.0 and
                // the point becomes uncalibrated.
                if (point1Coord.latitude < -90.0 || point1Coord.latitude > 90.0) {
                    point1Coord.latitude = 0.0;
                    point1CoordSet = false;
                }
                if (point1Coord.longitude < -180.0 || point1Coord.longitude >= 180.0) {
                    point1Coord.longitude = 0.0;
                    point1CoordSet = false;
                }
            }
            Node calibrationPoint2 = doc.getElementsByTagName("calibrationpoint2").item(0);
            if (calibrationPoint2.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) calibrationPoint2;
                NodeList node;
                node = elem.getElementsByTagName("coordset").item(0).getChildNodes();
                String text = (node.item(0)).getNodeValue().trim();
                point2CoordSet = Boolean.parseBoolean(text);
                node = elem.getElementsByTagName("lat").item(0).getChildNodes();
                text = (node.item(0)).getNodeValue().trim();
                point2Coord.latitude = Double.parseDouble(text);
                node = elem.getElementsByTagName("lon").item(0).getChildNodes();
                text = (node.item(0)).getNodeValue().trim();
                point2Coord.longitude = Double.parseDouble(text);
                node = elem.getElementsByTagName("mapset").item(0).getChildNodes();
                text = (node.item(0)).getNodeValue().trim();
                point2MapSet = Boolean.parseBoolean(text);
                node = elem.getElementsByTagName("mapx").item(0).getChildNodes();
                text = (node.item(0)).getNodeValue().trim();
                point2Map.x = Float.parseFloat(text);
                node = elem.getElementsByTagName("mapy").item(0).getChildNodes();
                text = (node.item(0)).getNodeValue().trim();
                point2Map.y = Float.parseFloat(text);
                if (point2Coord.latitude < -90.0 || point2Coord.latitude > 90.0) {
                    point2Coord.latitude = 0.0;
                    point2CoordSet = false;
                }
                if (point2Coord.longitude < -180.0 || point2Coord.longitude >= 180.0) {
                    point2Coord.longitude = 0.0;
                    point2CoordSet = false;
                }
            }
        } catch (Exception e) {
            String text = e.getMessage();
            return false;
        }
        // Reached only when parsing succeeded, so a failed load keeps the previous scale and
        // rotation.
        computeTransform();
        return true;
    }

    public String getMapName() {
        return mapName;
    }

    /**
     * Converts a coordinate to UTM in point 1's reference zone and returns it as a Coordinate with
     * the easting in latitude and the northing in longitude. The converter string is split on
     * spaces, with the zone number first and the easting and northing third and fourth.
     */
    private Coordinate toReference(double lat, double lng) {
        String utmCoord = converter.toUtm(lat, lng);
        String coords[] = utmCoord.split(" ");
        int zone1 = Integer.parseInt(coords[0]);
        String name = coords[0] + " " + coords[1];
        double x0 = Double.parseDouble(coords[2]);
        double y0 = Double.parseDouble(coords[3]);
        if (projection == null) {
            computeTransform();
        }
        Coordinate ref = new Coordinate(x0, y0);
        // Same zone: the plain UTM values are already in the reference frame.
        if(zone1 == projection.zone) {
            return ref;
        } else {
            // Point lies in another UTM zone: mirror it across the first calibration
            // longitude, project both in the reference zone and extrapolate back
            double lng2 = point1Coord.longitude;
            // For point 1 at longitude 10.0 and the point at 10.5, dist is 0.5 and the mirror is
            // 9.5; the loops wrap the result back into -180..180.
            double dist = lng - lng2;
            lng2 = lng2 - dist;
            while(lng2 < -180.0) {
                lng2 = lng2 + 360.0;
            }
            while(lng2 > 180.0) {
                lng2 = lng2 - 360.0;
            }
            utmCoord = converter.toUtm(lat, lng2);
            coords = utmCoord.split(" ");
            int zone2 = Integer.parseInt(coords[0]);
            name = coords[0] + " " + coords[1];
            double x1 = Double.parseDouble(coords[2]);
            double y1 = Double.parseDouble(coords[3]);

            utmCoord = converter.toUtm(lat, point1Coord.longitude);
            coords = utmCoord.split(" ");
            zone2 = Integer.parseInt(coords[0]);
            name = coords[0] + " " + coords[1];
            double x2 = Double.parseDouble(coords[2]);
            double y2 = Double.parseDouble(coords[3]);
            // (x2, y2) lies on point 1's meridian at the same latitude, so x1 + 2(x2 - x1) = 2·x2
            // - x1 reflects the mirrored point back across it. This expresses the original point
            // in point 1's zone instead of its own.
            ref = new Coordinate(x1 + 2.0 * (x2 - x1), y1 + 2.0 * (y2 - y1));
        }
        return ref;
    }

    /**
     * Stored in scaled pixels using the pixelScale in effect now; point 1's setter does the same.
     */
    public void setPoint2Map(float x, float y) {
        point2Map.set(x*pixelScale, y*pixelScale);
    }

    public String getMapId() {
        return mapId;
    }

    /**
     * Appends .xml and loads; the folder still depends on useMapsFolder, which this does not
     * reset.
     */
    public boolean loadFile(String fileName) {
        String basename = fileName + ".xml";
        mapFileName = basename;
        return load();
    }

    /**
     * Derives scale and rotation from the vector from point 1 to point 2, once on the map and once
     * in UTM; it does nothing until calibrated. Map y is negated because image y grows downward
     * while northing grows upward. Example: map vector (100, 0) and UTM vector (0, 500) give
     * angleMap 0, angleRef π/2, scale 5.0 and rotation π/2.
     */
    public void computeTransform() {
        if (!isCalibrated()) {
            return;
        }
        String utmCoord = converter.toUtm(point1Coord.latitude, point1Coord.longitude);
        projection = new UtmPoint(utmCoord);
        referencePoint = toReference(point2Coord.latitude, point2Coord.longitude);
        double xd = (double)(point2Map.x - point1Map.x);
        double yd = (double)(-(point2Map.y - point1Map.y));
        double angleMap = Math.atan2(yd, xd);
        double distMap = Math.sqrt(xd*xd + yd*yd);
        xd = referencePoint.latitude - projection.easting;
        yd = referencePoint.longitude - projection.northing;
        double angleRef = Math.atan2(yd, xd);
        double scaleRef = Math.sqrt(xd*xd + yd*yd);
        scale = scaleRef/distMap;
        rotation = angleRef - angleMap;
    }

    /**
     * Inverse of toCoord: the UTM offset from point 1 is rotated by -rotation, divided by scale,
     * shifted by point 1's map position and divided by pixelScale. An uncalibrated map yields (0,
     * 0). With scale 5, rotation π/2 and pixelScale 1, a point 500 north of point 1 gives x = 100
     * and y = 0, that is 100 pixels right of it.
     */
    public PointF toMap(double lat, double lng) {
        PointF point = new PointF();
        if (!isCalibrated()) {
            return point;
        }
        Coordinate utm = toReference(lat, lng);
        double xd = utm.latitude - projection.easting;
        double yd = utm.longitude - projection.northing;
        double x = (Math.cos(-rotation)*xd - Math.sin(-rotation)*yd)/scale;
        x = x + (double)point1Map.x;
        x = x / (double)pixelScale;
        point.x = (float)x;
        double y = -(Math.sin(-rotation)*xd + Math.cos(-rotation)*yd)/scale;
        y = y + (double)point1Map.y;
        y = y / (double)pixelScale;
        point.y = (float)y;
        return point;
    }

    /**
     * Divides by scale and then by pixelScale; with scale 5 and pixelScale 2, 100 becomes 10.
     */
    public double toRealDistance(double distance) {
        return distance/scale / pixelScale;
    }

    /**
     * Applies the forward transform to a tapped display position, then converts the resulting
     * easting and northing back to latitude/longitude in point 1's zone. It returns a default
     * LatLng when uncalibrated. In the example above, a tap 100 pixels right of point 1 gives
     * easting offset 0 and northing offset 500.
     */
    public LatLng toCoord(PointF tap) {
        LatLng latLng = new LatLng();
        if (!isCalibrated()) {
            return latLng;
        }
        if (projection == null) {
            computeTransform();
        }
        double x = tap.x * pixelScale - point1Map.x;
        // Screen y is flipped so positive y points north before rotating.
        double y = -(tap.y * pixelScale - point1Map.y);
        double easting = (Math.cos(rotation) * x - Math.sin(rotation) * y)*scale + projection.easting;
        double northing = (Math.sin(rotation) * x + Math.cos(rotation) * y)*scale + projection.northing;

        String[] coords = projection.zoneAndBand.split(" ");
        int zone = Integer.parseInt(coords[0]);
        String utmCoord = projection.zoneAndBand + " " + easting + " " + northing;
        double[] d = converter.fromUtm(utmCoord);
        latLng.longitude = d[1];
        latLng.latitude = d[0];
        return latLng;
    }

    public void setPoint1Map(float x, float y) {
        point1Map.set(x*pixelScale, y*pixelScale);
    }

    public void setPixelScale(int value) {
        pixelScale = value;
    }
}
