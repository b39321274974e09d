/*
 * Holds three groups of attribute ids as int arrays, each with a first-index constant that is 0
 * for every group; the static initializer sets every value once.
 */
package app.scanner.util;

public final class AttrIds {
    // Index of the first attribute in the matching group below.
    public static final int PREVIEW_ATTRS_FIRST;
    public static final int FRAMING_ATTRS_FIRST;
    public static final int RESULT_POINT_ATTRS_FIRST;
    public static final int[] PREVIEW_ATTRS;
    public static final int[] FRAMING_ATTRS;
    public static final int[] RESULT_POINT_ATTRS;

    static {
        PREVIEW_ATTRS_FIRST = 0;
        FRAMING_ATTRS_FIRST = 0;
        RESULT_POINT_ATTRS_FIRST = 0;
        PREVIEW_ATTRS = new int[]{2130969073, 2130969074, 2130969076, 2130969079};
        FRAMING_ATTRS = new int[]{2130969075, 2130969077, 2130969080, 2130969081};
        RESULT_POINT_ATTRS = new int[]{2130969078};
    }
}
