package com.google.android.gms.common.util;

import com.google.android.gms.common.internal.w;

public final class a {
    // Index of the first element equal to value, or -1
    public static <T> int a(T[] array, T value) {
        // A null array is treated as empty, so the search returns -1 rather than failing.
        int length = array != null?array.length:0;

        for(int i = 0; i < length; ++i) {
            if(w.a(array[i], value)) {
                return i;
            }
        }

        return -1;
    }

    // Whether the array holds an element equal to value
    public static <T> boolean b(T[] array, T value) {
        return a(array, value) >= 0;
    }
}
