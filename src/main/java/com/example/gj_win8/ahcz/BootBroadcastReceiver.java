/*
 * On the boot-completed broadcast, saves AutoStartApp=true in the "AutoStartApp" preferences and
 * then starts this package's launch intent. If starting throws, for example when the intent is
 * null, the flag is saved as false, so it records whether the last boot start worked.
 */
package com.example.gj_win8.ahcz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

// 开机自启动应用程序
public class BootBroadcastReceiver extends BroadcastReceiver {
	final static String ACTION = "android.intent.action.BOOT_COMPLETED";

    private SharedPreferences mPreferences = null;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Some broadcasts carry no action, and calling equals on null would throw.
        if(intent.getAction() == null)
            return;
        if(intent.getAction().equals(ACTION)){
            try {
                mPreferences = context.getSharedPreferences("AutoStartApp",0);
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putBoolean("AutoStartApp", true);
                editor.commit();
            } catch (Exception localException) {
            }
            Intent mainActivityIntent = null;
            try {
                String packageName = "com.example.gj_win8.ahcz";
                // A launch intent from the package manager already carries FLAG_ACTIVITY_NEW_TASK,
                // which starting an activity from a receiver's context needs.
                mainActivityIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                context.startActivity(mainActivityIntent);
            } catch (Exception e) {
                mPreferences = context.getSharedPreferences("AutoStartApp", 0);
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putBoolean("AutoStartApp", false);
                editor.commit();
            }
        }
    }
}
