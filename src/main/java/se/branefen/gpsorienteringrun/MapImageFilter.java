package se.branefen.gpsorienteringrun;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;

public class MapImageFilter implements FilenameFilter {

    String mapName = "";

    public MapImageFilter(String name) {
        mapName = name;
    }

    public String findMapFile(Context context) {
        File dir = context.getFilesDir();
        File file = new File(dir + "/gpsorienteering/mapids");
        String[] files = file.list(this);
        String filePath = String.valueOf(mapName);
        if (files != null) {
            if (files.length > 0) {
                filePath = files[0];
            }
        }
        return filePath;
    }

    @Override
    public boolean accept(File dir, String filename) {
        String f = filename.substring(0, filename.length() - 4);
        return (f.equals(mapName) || mapName.equals("")) &&      // an empty mapName accepts every image
                (filename.endsWith("jpg") || filename.endsWith("gif") || filename.endsWith("png"));
    }
}
