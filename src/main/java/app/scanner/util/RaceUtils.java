/*
 * Static helpers for the race app. They locate ongoing race files under the app's files directory,
 * parse and format UTC timestamps, and do angle and distance math. They also check file names,
 * generate short ids, read the sign-in state from Firebase Auth and report errors to a Firebase
 * database. The methods share no state. findRaceFile backs raceFileExists, and normalizeAngle
 * backs offsetX, offsetY and bearingDegrees.
 */
package app.scanner.util;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class RaceUtils {

    /**
     * Returns the first entry name, not a path, in the map's race folder. Returns an empty string
     * when the folder is missing or holds no entries. "First" follows the file system's listing
     * order, which is not sorted.
     */
    public static String findRaceFile(Context context, String mapId) {
        File file = new File(context.getFilesDir() + "/gpsorienteering/ongoing_races/" + mapId);
        if (file.exists()) {
            String[] list = file.list();
            if (list.length >= 1) {
                return list[0];
            }
        }
        return "";
    }

    /**
     * Throws IllegalStateException when the calling thread's looper is not the main looper.
     */
    public static void checkMainThread() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Must be called from the main thread.");
        }
    }

    /**
     * Drops a trailing part in parentheses whose '(' sits exactly 10 characters from the end,
     * which leaves eight characters between the parentheses. For example, 'map(abcd1234).gpx'
     * after stripExtension is 'map(abcd1234)', with length 13 and '(' at index 3, and it becomes
     * 'map'. Strings of 10 or fewer characters are returned unchanged.
     */
    public static String stripTrailingParens(String inputStr) {
        int length = inputStr.length();
        if (length > 10 && inputStr.charAt(length - 10) == '(') {
            if (inputStr.charAt(length - 1) == ')') {
                return inputStr.substring(0, length - 10);
            }
        }
        return inputStr;
    }

    public static long parseTimestamp(String timestamp) {
        String pattern;
        // Over 20 characters means milliseconds are present: '2016-02-01T12:00:00Z' is 20
        // characters, and with '.123' it is 24.
        if (timestamp.length() > 20) {
            pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        } else {
            pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Stays 0 when parsing fails, so the caller gets 0 instead of an exception.
        long time = 0;
        try {
            time = simpleDateFormat.parse(timestamp).getTime();
            // Values before this cut-off are read again in the default time zone.
            if (time < 1454252400000L) {
                simpleDateFormat.setTimeZone(TimeZone.getDefault());
                time = simpleDateFormat.parse(timestamp).getTime();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * The angle is in degrees with 0 along +y, so sin gives the x part. Angle 90 with distance 10
     * moves x by +10.
     */
    public static float offsetX(float x, double angle, float distance) {
        return x + (float) (Math.sin((RaceUtils.normalizeAngle(angle) * Math.PI) / 180.0) * distance);
    }

    /**
     * True if any one of the listed characters appears. An empty name gives false.
     */
    public static boolean containsInvalidFileChars(String fileName) {
        return fileName.contains("/") || fileName.contains("\\")
                || fileName.contains("?") || fileName.contains("%")
                || fileName.contains("*") || fileName.contains(":")
                || fileName.contains("|") || fileName.contains("\"")
                || fileName.contains("<") || fileName.contains(">")
                || fileName.contains("&");
    }

    public static boolean raceFileExists(Context context, String code) {
        return !findRaceFile(context, code).equals("");
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * Same result as the float version, with the differences and squares computed in int before
     * the square root.
     */
    public static float distance(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        return (float) Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * Returns 0 with no signed-in user, 1 for an anonymous user and 2 for any other signed-in
     * user.
     */
    public static int getUserStatus() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return 0;
        }
        return user.isAnonymous() ? 1 : 2;
    }

    /**
     * Removes the last four characters, such as '.gpx' from 'run(abcd1234).gpx', so the name must
     * have a four-character extension.
     */
    public static String stripExtension(String fileName) {
        return fileName.substring(0, fileName.length() - 4);
    }

    /**
     * Produces the form without milliseconds that parseTimestamp reads, such as
     * '2016-02-01T12:00:00Z', with both halves formatted in UTC.
     */
    public static String formatIsoUtc(Date date) {
        SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm:ss");
        TimeZone utcTz = TimeZone.getTimeZone("UTC");
        dfDate.setTimeZone(utcTz);
        dfTime.setTimeZone(utcTz);
        return dfDate.format(date) + "T" + dfTime.format(date) + "Z";
    }

    public static float offsetY(float y, double angle, float distance) {
        return y + (float) (Math.cos((RaceUtils.normalizeAngle(angle) * Math.PI) / 180.0) * distance);
    }

    /**
     * Rounds half away from zero by shifting before truncation: 2.5 gives 3, -2.5 gives -3 and 2.4
     * gives 2.
     */
    public static int roundToInt(float value) {
        return (int) (value + (value < 0.0f ? -0.5f : 0.5f));
    }

    // Skips the first character; each base-36 digit and its successor give one product, written in base 36.
    public static String unpackPairs(String pairString) {
        String str;
        String result = "";
        for (int i = 1; i < pairString.length() - 1; i = i + 1) {
            int firstVal = Integer.parseInt(pairString.substring(i, i + 1), 36);
            int secondVal = Integer.parseInt(pairString.substring(i + 1, i + 2), 36);

            // For example, digits '2' and '3' give 2*(3+1)=8, written '08'. Digits 'a' (10) and
            // '1' give 20, written '0k'.
            str = Integer.toString(firstVal * (secondVal + 1), 36);
            // Pads to two characters. The largest product, 35*36=1260, is 'z0', so every pair adds
            // exactly two characters.
            if (str.length() == 1) {
                str = "0" + str;
            }
            result = result + str;
        }
        return result;
    }

    /**
     * Takes arguments in Math.atan2 order, y first, and returns degrees between -180 and 180.
     */
    public static double bearingDegrees(double y, double x) {
        return RaceUtils.normalizeAngle((Math.atan2(y, x) * 180.0) / Math.PI);
    }

    /**
     * Brings a finite angle into -180..180 by whole turns: 190 becomes -170, and -540 becomes
     * -180. Exactly 180 and -180 are kept.
     */
    public static double normalizeAngle(double angle) {
        while (angle > 180.0) {
            angle -= 360.0;
        }
        while (angle < -180.0) {
            angle += 360.0;
        }
        return angle;
    }

    // Eight base-36 digits of the current time, cut or padded, in shuffled order.
    public static String generateId() {
        String str = Long.toString(new Date().getTime(), 36);
        int length = str.length();
        // Keeps the last eight digits, or pads with letters from 'abcdefgh' (a six-digit value
        // gets 'ab'). Either way the shuffle below has eight characters to index.
        if (length > 8) {
            str = str.substring(length - 8, length);
        } else if (length < 8) {
            str = new StringBuilder(str).append("abcdefgh".substring(0, 8 - length)).toString();
        }
        return str.substring(7, 8) + str.substring(2, 3) + str.substring(6, 7) +
                str.substring(1, 2) + str.substring(0, 1) + str.substring(5, 6) +
                str.substring(4, 5) + str.substring(3, 4);
    }

    /**
     * Puts the id in parentheses before '.gpx'. stripExtension followed by stripTrailingParens
     * removes this again when the id is eight characters long.
     */
    public static String gpxFileName(String baseName, String id) {
        return baseName + "(" + id + ").gpx";
    }

    public static void reportError(Context context, String origin, String key, String details) {
        String versionCode;
        try {
            // Any failure to read the version gives 'TBD', so the report is still written.
            versionCode = Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            e.getMessage();
            versionCode = "TBD";
        }
        // The path is errors/androidrun/version/'millis origin'/key. Reports from the same origin
        // in the same millisecond share a node, and a repeated key there overwrites the earlier
        // value.
        String timestamp = Long.toString(new Date().getTime());
        FirebaseDatabase.getInstance("https://race-database.example/").getReference().child("errors")
                .child("androidrun").child(versionCode).child(timestamp + " " + origin).child(key).setValue(details);
    }
}
