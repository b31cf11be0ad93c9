/*
 * Converts between Integer collections and int arrays; toInts turns a null collection into an
 * empty array and null elements into 0.
 */
package com.lanlaza.app.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Ints {

    public static final int[] toInts(Collection<Integer> collection) {
        if (collection == null) return new int[0];
        int[] ret = new int[collection.size()];
        int i=0;
        for (Integer value : collection) {
            ret[i++] = value == null ? 0 : value;
        }
        return ret;
    }

    /**
     * A null array throws NullPointerException on a.length.
     */
    public static final List<Integer> asList(int[] a) {
        List<Integer> ret = new ArrayList<Integer>(a.length);
        for (int i: a) {
            ret.add(i);
        }
        return ret;
    }
}
