/*
 * Sorts the device into a performance tier from its total RAM in megabytes and the processor count
 * the runtime reports, then logs the figures and returns the tier.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

public class DevicePerformance {

    private static final String TAG = "ExoPlayerPlugin";

    public enum Tier {
        LOW,    // <= 1200MB RAM or <= 2 CPU cores
        MEDIUM,
        HIGH
    }

    public static Tier detect(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memInfo);

        long totalRam = memInfo.totalMem / (1024 * 1024); // MB
        int coreCount = Runtime.getRuntime().availableProcessors();

        Tier tier;
        // LOW wins if either limit is hit, while HIGH needs both. For example, 4096 MB with 2
        // cores is LOW, and 3000 MB with 4 cores is MEDIUM.
        if (totalRam <= 1200 || coreCount <= 2) {
            tier = Tier.LOW;
        } else if (totalRam >= 2500 && coreCount >= 6) {
            tier = Tier.HIGH;
        } else {
            tier = Tier.MEDIUM;
        }

        Log.i(TAG, "Device: RAM=" + totalRam + "MB, CPU cores=" + coreCount + " → Tier=" + tier);
        return tier;
    }
}
