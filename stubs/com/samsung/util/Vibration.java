// Stand-in for the Samsung phone's vibration device (com.samsung.util.Vibration), which no
// registry serves. It keeps the last duration and strength asked for; nothing vibrates.
package com.samsung.util;

public class Vibration {
    public static int lastDuration;
    public static int lastStrength;

    public static void start(int duration, int strength) {
        lastDuration = duration;
        lastStrength = strength;
    }
}
