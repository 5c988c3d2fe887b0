package com.belrorio.appdrawerplus.util;

/**
 * Position arithmetic for the two sortable lists.
 */
public class SortingHelper {

    /**
     * Running position for an item that is neither the moved nor the target one: newPosition
     * itself, or the first value after it that is neither of the two slots they take. With slots
     * 4 and 3, newPosition 3 gives 5.
     */
    public static long getNewPosition(long newPosition, long startPosition, long endPosition) {
        while (newPosition == startPosition || newPosition == endPosition) {
            newPosition++;
        }
        return newPosition;
    }
}
