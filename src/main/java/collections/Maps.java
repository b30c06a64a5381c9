/*
 * Builds insertion-ordered maps from Pair arguments.
 */
package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.Pair;

public final class Maps {
    private Maps() {
    }

    /**
     * A map of the pairs, in their order.
     */
    public static Map<Object, Object> mapOf(Pair... pairs) {
        // LinkedHashMap keeps the pairs in argument order; a repeated key keeps its first position
        // but takes the last value.
        Map<Object, Object> map = new LinkedHashMap<>();
        for (Pair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
