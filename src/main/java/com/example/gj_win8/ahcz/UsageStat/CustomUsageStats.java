/*
 * Pairs one merged usage record with the app icon shown beside it in the list.
 */
package com.example.gj_win8.ahcz.UsageStat;

import android.graphics.drawable.Drawable;

import com.example.gj_win8.ahcz.MyUsage;

public class CustomUsageStats {
    public MyUsage usageStats;
    public Drawable appIcon;
}
