package com.ellaTro;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

/**
 * Determines the device performance tier from total RAM and CPU core count.
 */
public class DevicePerformance {

    private static final String TAG = "[MaxPlayerVLC]";

    public enum Tier {
        LOW,
        MEDIUM,
        HIGH
    }

    /**
     * Detect the device performance tier based on RAM and CPU cores.
     *
     * LOW:    RAM <= 1200MB or CPU cores <= 2
     * MEDIUM: RAM > 1200MB && CPU > 2, but not HIGH
     * HIGH:   RAM >= 2500MB && CPU >= 6
     */
    public static Tier detect(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memInfo);
        // Integer division truncates, so 2,147,483,648 bytes gives 2048 MB.
        long totalRamMB = memInfo.totalMem / (1024 * 1024);

        int cpuCores = Runtime.getRuntime().availableProcessors();

        Tier tier;
        // Either limit alone forces LOW, so 4000 MB with 2 cores is LOW.
        if (totalRamMB <= 1200 || cpuCores <= 2) {
            tier = Tier.LOW;
        } else if (totalRamMB < 2500 || cpuCores < 6) {
            tier = Tier.MEDIUM;
        } else {
            tier = Tier.HIGH;
        }

        Log.i(TAG, "Device: RAM=" + totalRamMB + "MB, CPU cores=" + cpuCores + " → Tier=" + tier);
        return tier;
    }
}
