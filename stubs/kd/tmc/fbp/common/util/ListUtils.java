/*
 * Stand-in for the treasury library's list helpers.
 */
package kd.tmc.fbp.common.util;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    /**
     * Consecutive chunks of at most size elements, in order; each chunk is a new list.
     */
    public static <T> List<List<T>> splitList(List<T> list, int size) {
        List<List<T>> chunks = new ArrayList<>();
        for (int from = 0; from < list.size(); from += size) {
            int to = Math.min(from + size, list.size());
            chunks.add(new ArrayList<>(list.subList(from, to)));
        }
        return chunks;
    }
}
