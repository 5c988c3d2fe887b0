package com.belrorio.appdrawerplus.util;

/**
 * Position arithmetic for the two sortable lists.
 */
public class SortingHelper {

    /**
     * Running position for an item that is neither the moved nor the target one: np itself, or
     * the first value after np that is neither of the two slots they take. With slots 4 and 3,
     * np 3 gives 5.
     */
    public static long getNewPosition(long np, long ref1, long ref2) {
        while (np == ref1 || np == ref2) {
            np++;
        }
        return np;
    }
}
