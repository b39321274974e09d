/*
 * Accepts file names that end with a dot followed by the given suffix, case-sensitively.
 */
package se.branefen.gpsorienteringrun;

import java.io.File;
import java.io.FilenameFilter;

public class SuffixFilenameFilter implements FilenameFilter {
    String suffix = ".";

    public SuffixFilenameFilter (CourseListFragment courseListFragment, String suf)
    {
        // With suf "gpx", "run.gpx" is accepted, while "run.GPX" and "gpx" are not.
        suffix = "." + suf;
    }

    @Override
    public boolean accept(File dir, String name) {
        boolean retVal = true;
        if(!name.endsWith(suffix)) {
            retVal = false;
        }

        return retVal;
    }
}
