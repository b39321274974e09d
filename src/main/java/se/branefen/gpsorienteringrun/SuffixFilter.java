package se.branefen.gpsorienteringrun;

import java.io.File;
import java.io.FilenameFilter;

// Useful class for looping through files and returning a list
// which end in a given filter
public class SuffixFilter implements FilenameFilter {

    String suffix;

    public SuffixFilter(String suffix){
        this.suffix = "." + suffix;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(suffix);
    }

}
