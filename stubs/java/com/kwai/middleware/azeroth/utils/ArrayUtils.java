package com.kwai.middleware.azeroth.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the middleware SDK's array helper.
 */
public class ArrayUtils {
    public static <T> List<T> asArrayList(T[] array) {
        return array == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(array));
    }
}
