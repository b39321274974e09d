/*
 * Orders maps of string values by one key, and optionally breaks ties by a second key. Each key
 * can sort ascending or descending, and case is ignored.
 */
package se.branefen.gpsorienteringrun;

import java.util.Comparator;
import java.util.Map;

public class MapKeyComparator implements Comparator {

    private final String key;
    private final String secondaryKey;
    private final boolean ascending;
    private final boolean secondaryAscending;

    public MapKeyComparator(String key_, boolean ascending_)
    {
        key=key_;
        ascending=ascending_;
        // An empty secondary key turns off the tie-break, so this constructor sorts by the primary
        // key alone.
        secondaryKey = "";
        secondaryAscending = true;

    }

    public MapKeyComparator(String key_, boolean ascending_, String secondaryKey_, boolean secondaryAscending_)
    {
        key=key_;
        ascending=ascending_;
        secondaryKey = secondaryKey_;
        secondaryAscending = secondaryAscending_;
    }

    @Override
    public int compare(Object arg0, Object arg1)
    {
        int retValue;

        Map map1=(Map)arg0;
        Map map2=(Map)arg1;

        String value1 = (String)map1.get(key);
        String value2 = (String)map2.get(key);

        // The secondary key is used only when the primary values are exactly equal. Values that
        // differ only in case, such as "Ab" and "ab", compare as 0 here without reaching it.
        if(!value1.equals(value2) || secondaryKey.equals(""))
        {
            if(ascending) {
                retValue = value1.compareToIgnoreCase(value2);
            }
            else {
                // Descending order is produced by swapping the operands rather than negating the
                // result.
                retValue =  value2.compareToIgnoreCase(value1);
            }
        }
        else  {
            //Sort by secondary key instead
            value1 = (String)map1.get(secondaryKey);
            value2 = (String)map2.get(secondaryKey);

            if(secondaryAscending) {
                retValue = value1.compareToIgnoreCase(value2);
            }
            else {
                retValue = value2.compareToIgnoreCase(value1);
            }
        }

        return retValue;
    }
}
