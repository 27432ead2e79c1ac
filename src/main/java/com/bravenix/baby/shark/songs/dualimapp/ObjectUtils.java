/*
 * Static, non-instantiable helper for comparing two possibly-null objects.
 */
package com.bravenix.baby.shark.songs.dualimapp;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null never equals a value.
     */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
