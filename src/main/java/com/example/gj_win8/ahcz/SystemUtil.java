/*
 * Static helpers for device facts and a centred toast. ShowToastCenter draws on
 * MainActivity.s_this, so it needs a created main activity.
 */
package com.example.gj_win8.ahcz;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

public class SystemUtil {
    // 设备ID，系统拒绝时为空
    public static String getIMEI(Context context) {
        // Any exception, such as a missing phone permission, and a null ID both yield "".
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String strID = tm.getDeviceId();
            return strID == null ? "" : strID;
        } catch (Exception ex) {
            return "";
        }
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isPad(Context context) {
        // The size bits are compared with LARGE, so both large and xlarge screens count as a pad.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void ShowToastCenter(String strMsg, int nDuration) {
        Toast toast = Toast.makeText(MainActivity.s_this, strMsg, nDuration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
