/*
 * Pins down the helper rules that stored files, timestamps and maps depend on. Most checks are
 * pure calls on RaceUtils, UtmConverter and LatitudeBandLetter, each with a worked input and its
 * expected output. The calibration tests first write an XML file under the app's files directory
 * and then build a MapCalibration on the Robolectric application. MapCalibration.loadFile reads by
 * map id from the mapids folder, and openMap reads by file name from the maps folder. Robolectric
 * supplies the Context and a real Bitmap for fitting.
 */
package se.branefen.gpsorienteringrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.TimeZone;

import app.scanner.util.RaceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the jobs rest on: file names, timestamps, storage ids, UTM and map calibration. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void courseFileNameGivesBackTheCourseName() {
        // gpxFileName puts the id in parentheses after the name and adds ".gpx". Stripping the
        // extension and then the trailing group gives back the name, and the "(long)" inside the
        // name survives.
        String file = RaceUtils.gpxFileName("Run (long)", "k3x9a0qz");
        assertEquals("Run (long)(k3x9a0qz).gpx", file);
        assertEquals("Run (long)", RaceUtils.stripTrailingParens(RaceUtils.stripExtension(file)));
        // Only a closed, eight-character trailing group is removed. A seven-character group and an
        // unclosed one both come back unchanged.
        assertEquals("Run(k3x9a0q)", RaceUtils.stripTrailingParens("Run(k3x9a0q)"));
        assertEquals("Run(k3x9a0qz", RaceUtils.stripTrailingParens("Run(k3x9a0qz"));

        // Each character in this set must flag a name on its own. The next check allows accented
        // letters, apostrophes, parentheses, commas, dots, dashes and underscores.
        for (char c : "/\\?%*:|\"<>&".toCharArray())
            assertTrue("" + c, RaceUtils.containsInvalidFileChars("a" + c + "b"));
        assertFalse(RaceUtils.containsInvalidFileChars("Åsa's run (2), v.1-b_c"));
    }

    @Test
    public void timestampsAreReadAsUtcWithOrWithoutMillis() {
        long t = 1709287200000L; // 2024-03-01 10:00:00 UTC
        // The formatter writes whole seconds, so the extra 999 ms are dropped rather than rounded
        // up to the next second.
        assertEquals(t, RaceUtils.parseTimestamp(RaceUtils.formatIsoUtc(new Date(t + 999))));
        // Fractional seconds are still read when present, here adding 250 ms.
        assertEquals(t + 250, RaceUtils.parseTimestamp("2024-03-01T10:00:00.250Z"));
        // A string without the T/Z form parses to 0 instead of throwing.
        assertEquals(0, RaceUtils.parseTimestamp("2024-03-01 10:00"));
        // The default zone is process-wide, so it is saved here and restored in finally; otherwise
        // later tests would run in GMT+2.
        TimeZone zone = TimeZone.getDefault();
        try { // before the February 2016 cut-off the time is read in the default zone
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
            // 1420070400000 is this string read as UTC. Subtracting 7,200,000 ms (two hours) shows
            // that the Z is ignored and the GMT+02:00 default is applied.
            assertEquals(1420070400000L - 7200000L, RaceUtils.parseTimestamp("2015-01-01T00:00:00Z"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void idsAndTheirStorageNames() {
        // unpackPairs is fixed by samples: three characters give two, four give four, and two give
        // none.
        assertEquals("03", RaceUtils.unpackPairs("x12"));
        assertEquals("z00z", RaceUtils.unpackPairs("0zz0"));
        assertEquals("", RaceUtils.unpackPairs("ab"));
        // Generated ids are eight lowercase base-36 characters, and each unpacks to twelve
        // characters. Map storage names are built this way in TransferTest.
        String id = RaceUtils.generateId();
        assertTrue(id, id.matches("[0-9a-z]{8}"));
        assertEquals(12, RaceUtils.unpackPairs(id).length());
    }

    @Test
    public void anglesAreNormalisedForDrawing() {
        // Angles wrap into a half-open range that keeps 180: 540 becomes 180, 190 becomes -170 and
        // -910 becomes 170.
        assertEquals(180, RaceUtils.normalizeAngle(540), 0);
        assertEquals(-170, RaceUtils.normalizeAngle(190), 0);
        assertEquals(170, RaceUtils.normalizeAngle(-910), 0);
        // A unit step in the first argument alone gives a bearing of 90 degrees.
        assertEquals(90, RaceUtils.bearingDegrees(1, 0), 1e-9);
        // 450 acts as 90 and moves x by the whole radius of 5. -180 lowers y from 10 to 5.
        assertEquals(15, RaceUtils.offsetX(10, 450, 5), 1e-5);
        assertEquals(5, RaceUtils.offsetY(10, -180, 5), 1e-5);
        // Halves round away from zero on both sides, so -2.5 gives -3.
        assertEquals(3, RaceUtils.roundToInt(2.5f));
        assertEquals(-3, RaceUtils.roundToInt(-2.5f));
    }

    @Test
    public void utmMatchesReferenceAndComesBack() {
        UtmConverter utm = new UtmConverter();
        // lat, lon, then zone, band, easting, northing from an independent (Krüger series) projection
        Object[][] places = {
                {59.3293, 18.0686, "34", "V", 333230.06, 6580391.32},
                {-33.9249, 18.4241, "34", "H", 261881.60, 6243182.35},
                {-0.5, -78.5, "17", "M", 778265.78, 9944681.96},
                {-0.5, -180.0, "01", "M", 166034.10, 9944658.61},
                {65.0, 17.9999, "33", "W", 641423.72, 7211811.08},
                {1.0, 179.99, "60", "N", 832813.82, 110681.82}};
        // Zone and band must match exactly, and easting and northing must be within 1 m. A round
        // trip through fromUtm must return within 5e-6 degrees. The rows cover southern northings,
        // longitude -180 (zone "01"), a point just west of 18 degrees, and 179.99.
        for (Object[] p : places) {
            double lat = (Double) p[0], lon = (Double) p[1];
            // toUtm returns "zone band easting northing" separated by spaces, with a two-digit
            // zone. fromUtm takes that same string and returns {lat, lon}.
            String[] s = utm.toUtm(lat, lon).split(" ");
            assertEquals(p[2] + " " + p[3], s[0] + " " + s[1]);
            assertEquals((Double) p[4], Double.parseDouble(s[2]), 1.0);
            assertEquals((Double) p[5], Double.parseDouble(s[3]), 1.0);
            double[] back = utm.fromUtm(utm.toUtm(lat, lon));
            assertEquals(lat, back[0], 5e-6);
            assertEquals(lon, back[1], 5e-6);
        }
    }

    @Test
    public void bandLetterIsTheBandWhoseLowerEdgeIsNotAbove() {
        // The converter is built with null, so toBandLetter must not need what the constructor
        // receives.
        LatitudeBandLetter bands = new LatitudeBandLetter(null);
        // -8, 0, 8 and 72 lie exactly on band edges and take the band above the edge: 0 gives N,
        // not M.
        double[] lat = {-90, -79, -33.9, -8, -0.5, 0, 7.9, 8, 71.5, 72, 85};
        String letters = "ACHMMNNPWXZ";
        for (int i = 0; i < lat.length; i++)
            assertEquals("" + lat[i], letters.substring(i, i + 1), bands.toBandLetter(lat[i]));
    }

    @Test
    public void calibratedMapConvertsBothWays() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // loadFile looks for <mapid>.xml in this folder, so the file must be written here before
        // the MapCalibration is built.
        File dir = new File(app.getFilesDir(), "gpsorienteering/mapids");
        dir.mkdirs();
        // The template has a numbered open and close tag per point. It links lat/lon to the pixel
        // mapx/mapy, with both set flags true.
        String point = "<calibrationpoint%d>\n<coordset>true</coordset>\n<lat>%s</lat>\n<lon>%s</lon>\n<mapset>true</mapset>\n"
                + "<mapx>%s</mapx>\n<mapy>%s</mapy>\n</calibrationpoint%d>\n";
        try (FileWriter out = new FileWriter(new File(dir, "calmap01.xml"))) {
            out.write("<?xml version='1.0' encoding='UTF-8' standalone='no' ?>\n<calibration>\n<mapinfo year=\"-\" owner=\"-\""
                    + " country=\"-\" scale=\"-\" mapid=\"calmap01\" name=\"Wood\" user=\"u\" source=\"\" comment=\"-\" />\n"
                    + String.format(point, 1, "59.01", "17.95", "100.0", "50.0", 1)
                    + String.format(point, 2, "58.99", "17.99", "380.0", "420.0", 2) + "</calibration>\n");
        }
        MapCalibration map = new MapCalibration(app);
        assertTrue(map.loadFile("calmap01"));
        // Pixel coordinates are halved: point 1 (100, 50) maps to (50, 25), and point 2 (380, 420)
        // maps to (190, 210).
        map.setPixelScale(2); // as RaceActivity does for a subsampled image
        assertPoint(50, 25, map.toMap(59.01, 17.95));
        assertPoint(190, 210, map.toMap(58.99, 17.99));
        // inside the calibration's zone 33, and across the 18 degree line in zone 34, where toMap
        // extrapolates from point 1 and is off by a few metres
        for (double[] p : new double[][] {{59.003, 17.962, 5e-6}, {58.995, 18.01, 5e-5}}) {
            LatLng back = map.toCoord(map.toMap(p[0], p[1]));
            assertEquals(p[0], back.latitude, p[2]);
            assertEquals(p[1], back.longitude, p[2]);
        }
    }

    @Test
    public void calibrationSaveKeepsAnyNameOrSaysItFailed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // openMap takes a file name from the maps folder, unlike loadFile, which takes an id from
        // mapids.
        File maps = new File(app.getFilesDir(), "gpsorienteering/maps");
        maps.mkdirs();
        String point = "<calibrationpoint%d><coordset>true</coordset><lat>%s</lat><lon>17.95</lon><mapset>true</mapset>"
                + "<mapx>%d</mapx><mapy>%d</mapy></calibrationpoint%d>";
        try (FileWriter out = new FileWriter(new File(maps, "old.xml"))) {
            out.write("<calibration><mapinfo mapid=\"calmap02\" name=\"Wood\" user=\"u\"/>"
                    + String.format(point, 1, "59.01", 0, 0, 1) + String.format(point, 2, "58.99", 400, 400, 2) + "</calibration>");
        }
        MapCalibration map = new MapCalibration(app);
        assertTrue(map.openMap("old.xml"));
        // save reports failure by returning false instead of throwing.
        assertFalse(map.save("u", false)); // the mapids folder is missing

        new File(app.getFilesDir(), "gpsorienteering/mapids").mkdirs();
        // Quotes, angle brackets and an ampersand must come back unchanged after saving and
        // reloading as XML.
        map.setMapName("The \"Big\" wood <N> & co");
        assertTrue(map.save("u", false));
        MapCalibration saved = new MapCalibration(app);
        // The copy is saved under the mapid read from the source file, not under the name
        // "old.xml".
        assertTrue(saved.loadFile("calmap02"));
        assertEquals("The \"Big\" wood <N> & co", saved.getMapName());
    }

    @Test
    public void wideBoundsAreFittedToTheRightEdge() {
        MapCalibration map = new MapCalibration(RuntimeEnvironment.getApplication());
        // The bounds are given as north-west then south-east lat/lon. On an 800x480 bitmap this
        // box is wide, so the width sets the scale.
        new RouteBoundsFitter().fit(map, Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888), 59.001, 18.0, 58.999, 18.03);
        // 720 is 0.9 × 800, checked to within 2 pixels.
        assertEquals(720, map.toMap(59.001, 18.03).x, 2); // the north-east corner at 90% of the width
    }

    /**
     * Compares both coordinates to within 0.01 pixel.
     */
    private static void assertPoint(float x, float y, PointF p) {
        assertEquals(x, p.x, 0.01);
        assertEquals(y, p.y, 0.01);
    }
}
