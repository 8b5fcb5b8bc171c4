/*
 * Plain holder for one package's last-used time and total foreground time.
 */
package com.example.gj_win8.ahcz;

public class MyUsage {
    public long mLastTimeUsed;
    public long mTotalTimeInForeground;
    public String mPackageName;
}
