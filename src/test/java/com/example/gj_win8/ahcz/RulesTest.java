/*
 * Each test stores the settings it needs through AppTestBase, starts MainActivity, and checks one
 * rule through public statics, the latest toast or the stored preferences.
 */
package com.example.gj_win8.ahcz;

import android.app.Dialog;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: which window applies, the plan's and the allowed list's caps, the allowed top app. */
public class RulesTest extends AppTestBase {

    @Test
    public void theWeekdayOrTheWeekendWindowApplies() {
        parentSetUp();
        int nDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        boolean bWeekend = nDay == Calendar.SATURDAY || nDay == Calendar.SUNDAY;
        TimingTest.windowWithoutNow();
        String strClosed = prefs("StartTime").getString("StartTime", "");
        // After windowWithoutNow, the day kind that today is not gets the full 00:00 to 23:59
        // window. NowIsAllowTime can then be false only if today's kind is the one consulted.
        pref(bWeekend ? "StartTime" : "StartTimeWeekend", "00:00");
        pref(bWeekend ? "EndTime" : "EndTimeWeekend", "23:59");
        start();
        assertFalse(UserManager.NowIsAllowTime());
        // before the day's window the next allowed time is its start, after it tomorrow
        assertEquals(strClosed.equals("23:58") ? "23:58" : "明日", UserManager.GetRecentAllowTime());
    }

    @Test
    public void thePlanTakesAtMostFiveEntries() {
        parentSetUp();
        pref("AllowedApps", "英语;数学;");
        pref("AppPlan", "英语;数学;英语;数学;英语;");
        // Five entries are already stored, so adding one must be refused at the cap.
        click(appPlan(start()), R.id.imageView_addPlan);
        assertEquals("亲，计划不能超过5！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void atMostThirteenAppsAreAllowed() {
        parentSetUp();
        pref("AppListRequestPrompt", true);
        // Fourteen apps, one over the cap, are all marked type 1 directly in the adapter before
        // going back.
        for (int i = 0; i < 14; i++)
            installApp("com.example.app" + i, "应用" + i);
        Dialog plan = appPlan(start());
        click(plan, R.id.button_selApps);
        Dialog apps = top();
        ListView lv = (ListView) apps.findViewById(R.id.lv_app_list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            ((MyAppInfo) lv.getAdapter().getItem(i)).type = 1;
        click(apps, R.id.imageViewBack);
        assertEquals("亲，允许应用不能超过13，多余的被忽略！", ShadowToast.getTextOfLatestToast());
        // Both the home grid and the stored list are cut to 13. split on ';' drops the trailing
        // empty piece, so "name;" thirteen times gives length 13.
        assertEquals(13, MainActivity.s_appInfos_home.size());
        assertEquals(13, prefs("AllowedApps").getString("AllowedApps", "").split(";").length);
    }

    @Test
    public void theTopAppIsAllowedByTheHomeListOrTheWhiteList() {
        parentSetUp();
        installApp("com.example.english", "英语");
        pref("AllowedApps", "英语;");
        pref("SettingWhiteApp", "com.android.settings;");
        start();
        // This covers each way of deciding: on the home grid, in the white list, and neither. The
        // empty name is refused before either list is looked at.
        assertTrue(MainActivity.TopIsAllowApp("com.example.english"));
        assertTrue(MainActivity.TopIsAllowApp("com.android.settings"));
        assertFalse(MainActivity.TopIsAllowApp("com.other.game"));
        assertFalse(MainActivity.TopIsAllowApp(""));
    }
}
