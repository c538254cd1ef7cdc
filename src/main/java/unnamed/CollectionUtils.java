/*
 * Static helpers for lists and arrays: a null-or-empty list test, splitting an array into
 * fixed-length chunks, and boxing a long array into Long objects.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CollectionUtils {

    public static boolean isEmpty(List<?> theList) {
        return theList == null || theList.size() == 0;
    }

    public static <T> List<T[]> partition(T[] array, int partitionLength) {
        List<T[]> result = null;
        // A null array returns null, not an empty list.
        if (array != null) {
            result = new ArrayList<T[]>();
            // A chunk length above the array length adds the input array itself as the only
            // element. Otherwise full chunks are copied and a shorter tail follows, e.g. 7
            // elements with length 3 give [0,3), [3,6), then [6,7).
            if (partitionLength > array.length) {
                result.add(array);
            } else {
                int partitions = array.length / partitionLength;
                int copyFrom = 0;
                int copyTo = 0;
                for (int i = 0; i < partitions; i++) {
                    copyTo += partitionLength;
                    result.add(Arrays.copyOfRange(array, copyFrom, copyTo));
                    copyFrom = copyTo;
                }

                // get remain
                if (copyTo < array.length) {
                    result.add(Arrays.copyOfRange(array, copyTo, array.length));
                }
            }
        }
        return result;
    }

    public static Long[] toLongObjects(long[] array) {
        Long[] ret = null;
        // Null or zero-length input returns null rather than an empty array.
        if (array != null && array.length != 0) {
            ret = new Long[array.length];
            for (int i = 0; i < array.length; i++) {
                ret[i] = array[i];
            }
        }
        return ret;
    }

}
