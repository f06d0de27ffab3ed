// Stand-in for the maker's middleware array helper (outside code, not served).
package com.kwai.middleware.azeroth.utils;

import java.util.ArrayList;
import java.util.Arrays;

public class ArrayUtils {

    /**
     * A new, modifiable list holding the items in order.
     */
    @SafeVarargs
    public static <T> ArrayList<T> asArrayList(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
