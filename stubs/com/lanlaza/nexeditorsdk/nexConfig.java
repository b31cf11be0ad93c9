// Stand-in for the video-engine SDK's nexConfig: keeps the engine settings it is given.
package com.lanlaza.nexeditorsdk;

import java.util.HashMap;
import java.util.Map;

public class nexConfig {
    private static final Map<Integer, Integer> properties = new HashMap<>();
    private static int[] settings;
    private static boolean flag;

    public static void set(int a, int b, int c, boolean d, int e) {
        settings = new int[]{a, b, c, e};
        flag = d;
    }

    public static void setProperty(int key, int value) {
        properties.put(key, value);
    }
}
