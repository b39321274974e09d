/*
 * Finds the map image for a map id in the mapids folder by filtering file names. findMapFile
 * returns the first accepted name, or the id itself when the folder is missing or nothing matches.
 */
package se.branefen.gpsorienteringrun;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;

public class MapImageFilter implements FilenameFilter {

    String mapId = "";

    public MapImageFilter(String mapId) {
        this.mapId = mapId;
    }

    public String findMapFile(Context context) {
        File dir = context.getFilesDir();
        File file = new File(dir + "/gpsorienteering/mapids");
        String[] files = file.list(this);
        String filePath = String.valueOf(mapId);
        if (files != null) {
            if (files.length > 0) {
                filePath = files[0];
            }
        }
        return filePath;
    }

    @Override
    public boolean accept(File dir, String filename) {
        // Drops a three-letter extension and its dot, so id abc accepts abc.png but not abc.xml or
        // abcd.png.
        String baseName = filename.substring(0, filename.length() - 4);
        return (baseName.equals(mapId) || mapId.equals("")) &&      // an empty mapId accepts every image
                (filename.endsWith("jpg") || filename.endsWith("gif") || filename.endsWith("png"));
    }
}
