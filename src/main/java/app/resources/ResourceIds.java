/*
 * Holds four integer resource ids in RESOURCE_IDS; INDEX_ZERO to INDEX_THREE name positions 0 to 3
 * of that array.
 */
package app.resources;

public final class ResourceIds {

    public static final int INDEX_ZERO = 0;
    public static final int INDEX_ONE = 1;
    public static final int INDEX_TWO = 2;
    public static final int INDEX_THREE = 3;

    public static final int[] RESOURCE_IDS = {
            2130968725,
            2130968726,
            2130968727,
            2130968728,
    };
}
