/*
 * Follows a use of the app through time: the start, the end-of-use countdown and the lock. It also
 * covers the blocks outside the time window, after the day's uses are spent and during the pause
 * between uses, plus screen off, a new day, boot and the kill settings guide. Time moves through
 * Robolectric's idleFor on the main looper and by pushing static timestamps back, such as
 * KidsMonitor.s_dtStartTime and UserManager.s_strLastEndTime, rather than by waiting. Leaving and
 * returning go through the test base's activity controller, and foreground events added to the
 * UsageStatsManager shadow tell the monitor which app is in front. Preferences set before start
 * stand for what an earlier run stored.
 */
package com.example.gj_win8.ahcz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home, start use, end of a use, blocks, pause, allowed apps, boot, kill guide. */
public class TimingTest extends AppTestBase {

    /**
     * Every matching entry is clicked, on a row view freshly made from the adapter; a name that is
     * not on the grid clicks nothing.
     */
    static void tapHome(MainActivity act, String strName) {
        GridView gv = (GridView) act.findViewById(R.id.gv_home);
        for (int i = 0; i < gv.getAdapter().getCount(); i++) {
            if (((MyAppInfo) gv.getAdapter().getItem(i)).getAppName().equals(strName))
                gv.getAdapter().getView(i, null, gv).findViewById(R.id.layout_item_home).performClick();
        }
        idle();
    }

    static void enterPassword(String strPwd) {
        // Takes the latest alert dialog, so the password prompt must be the last one shown when
        // this is called.
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        setText(dlg, R.id.password_edit, strPwd);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void foreground(String strPackage, long nAgoMillis) {
        UsageStatsManager usm = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        // The event is timestamped nAgoMillis before now, so a smaller value means a more recent
        // change of app.
        shadowOf(usm).addEvent(strPackage, System.currentTimeMillis() - nAgoMillis, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    @Test
    public void homeOpensAllowedAppsInThePlansOrder() {
        parentSetUp();
        childAppsSetUp();
        // With the plan holding only 数学, the first use must be math: tapping it launches its
        // package, while English launches nothing and shows a dialog naming the required app.
        pref("AppPlan", "数学;");
        MainActivity act = start();
        assertEquals(2, ((GridView) act.findViewById(R.id.gv_home)).getAdapter().getCount());
        tapHome(act, "数学");
        assertEquals("com.example.math", shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());
        tapHome(act, "英语");
        assertNull(shadowOf(app()).getNextStartedActivity());
        String str = texts(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(str, str.contains("第1次须使用") && str.contains("数学"));
    }

    @Test
    public void startUseStartsTheTimer() {
        parentSetUp();
        MainActivity act = start();
        click(top(), R.id.button_login);
        assertTrue(KidsMonitor.s_bTimerStarted);
        // The whole limit of 30 minutes is offered, and the activity finishes so the child's app
        // can come to the front.
        assertEquals("亲，开始使用了，本次可使用 30 分钟。", ShadowToast.getTextOfLatestToast());
        assertTrue(act.isFinishing());
    }

    @Test
    public void exitNeedsThePasswordAndLocksAfterEightErrors() {
        parentSetUp();
        childAppsSetUp();
        MainActivity act = start();
        Dialog startUse = top();
        click(startUse, R.id.layout_exitApp);
        // A wrong password raises s_nPwdContinueErrorCount to 1. The right one ends the app and
        // sets Running to 0, and stopping the activity afterwards brings nothing back.
        enterPassword("0000");
        assertEquals("密码错误！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MainActivity.s_nPwdContinueErrorCount);
        click(startUse, R.id.layout_exitApp);
        enterPassword("1234");
        assertTrue(act.isFinishing());
        assertEquals(0, prefs("Running").getInt("Running", 1));
        controller.pause().stop();
        idleFor(1000);
        assertNull(shadowOf(app()).getNextStartedActivity());

        // At 8 errors the prompt is refused at once with a toast, so no new alert dialog is shown.
        MainActivity.s_nPwdContinueErrorCount = 8;
        int nDialogs = ShadowAlertDialog.getShownDialogs().size();
        click(startUse, R.id.layout_exitApp);
        assertEquals("密码连续错误超过8次，次日才可再试！", ShadowToast.getTextOfLatestToast());
        assertEquals(nDialogs, ShadowAlertDialog.getShownDialogs().size());
    }

    /** After 开始使用 the app is left; the timer brings it back to end the use. */
    Dialog useUntilTheEnd() {
        parentSetUp();
        pref("MinutesOnce", 2);
        start();
        click(top(), R.id.button_login);
        leave();
        // With MinutesOnce at 2, moving the start a minute back leaves one minute; 1 s plus 3 s of
        // idle lets the timer notice and bring the app back with the end-of-use message.
        KidsMonitor.s_dtStartTime -= 60 * 1000;
        idleFor(1000 + 3000);
        comeBack();
        return top();
    }

    @Test
    public void endOfAUseCountsDownThenLocks() {
        Dialog msg = useUntilTheEnd();
        String str = texts(msg);
        // The message counts down from 60 seconds and one use is counted; each second of idle
        // takes one off.
        assertTrue(str, str.contains("该休息了") && str.contains("倒计时:  60秒。"));
        assertEquals(1, UserManager.m_nCountsUsedToday);
        idleFor(1000);
        assertTrue(texts(msg).contains("倒计时:  59秒。"));

        // button_1 keeps the countdown running in wndTimePrompt at 59; after 10 s away, the start
        // dialog offers to continue with the 49 seconds left.
        click(msg, R.id.button_1);
        assertTrue(wndTimePrompt.IsRunning());
        assertEquals(59, wndTimePrompt.s_nCountDown);
        leave();
        idleFor(10 * 1000);
        start();
        Dialog again = top();
        assertTrue(texts(again), texts(again).contains("继续使用") && texts(again).contains("本次剩余时间 0分49秒"));
        click(again, R.id.button_login);
        assertEquals("亲，开始使用了，本次可使用 0分49秒。", ShadowToast.getTextOfLatestToast());
        idleFor(1000);
        assertEquals(48, wndTimePrompt.s_nCountDown);
        leave();
        // The remaining 48 seconds plus 3 s let the countdown end. The lock follows with the day's
        // count still at 1, and its login leads back to the start-use dialog.
        idleFor(48 * 1000 + 3000);
        comeBack();
        Dialog lock = top();
        assertTrue(lock instanceof wndLock);
        assertEquals(1, prefs("CountsUsedToday").getLong("CountsUsedToday", 0));
        click(lock, R.id.button_login);
        assertTrue(top() instanceof wndStartUse);
    }

    @Test
    public void threeMoreMinutesAddsToTheCountdown() {
        Dialog msg = useUntilTheEnd();
        click(msg, R.id.button_2);
        // button_2 adds three minutes, 60 + 180 = 240 seconds, and closes the message.
        assertEquals(240, wndTimePrompt.s_nCountDown);
        assertFalse(msg.isShowing());
    }

    @Test
    public void aUseThatReachedItsEndIsNotContinuedAfterBoot() {
        // the use's last save, 10 s before its end at 1 minute
        pref("MonitorElapsedTime", 50 * 1000L);
        assertTrue(texts(useUntilTheEnd()).contains("该休息了"));
        // After statics are reset and a boot is received, the saved 50 s is not resumed because
        // that use had ended, so the next offer is the full 2 minutes.
        resetStatics();
        new BootBroadcastReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        comeBack();
        assertTrue(texts(top()), texts(top()).contains("本次剩余时间 2分0秒"));
        click(top(), R.id.button_login);
        assertEquals("亲，开始使用了，本次可使用 2 分钟。", ShadowToast.getTextOfLatestToast());
    }

    /** A weekday and weekend window that leaves out the present minute. */
    static void windowWithoutNow() {
        Calendar cal = Calendar.getInstance();
        // Before noon the window is 23:58 to 23:59, still ahead; from noon on it is 00:00 to
        // 00:01, already past. Both the weekday and weekend keys get it, so the day of the week
        // does not matter.
        boolean bMorning = cal.get(Calendar.HOUR_OF_DAY) < 12;
        for (String key : new String[]{"StartTime", "StartTimeWeekend"})
            pref(key, bMorning ? "23:58" : "00:00");
        for (String key : new String[]{"EndTime", "EndTimeWeekend"})
            pref(key, bMorning ? "23:59" : "00:01");
    }

    @Test
    public void outsideTheWindowBlocksUntilTheParentOpensTimeSettings() {
        parentSetUp();
        windowWithoutNow();
        start();
        Dialog msg = top();
        String str = texts(msg);
        assertTrue(str, str.contains("时段不适合") && str.contains("需在") && str.contains("才可使用"));
        // button_2 asks for the password and then opens the time settings.
        click(msg, R.id.button_2);
        enterPassword("1234");
        assertTrue(top() instanceof wndSetting);
    }

    @Test
    public void outsideTheWindowLiftsWhenTheWindowOpens() {
        parentSetUp();
        windowWithoutNow();
        start();
        Dialog msg = top();
        // Widening the window in UserManager to the whole day, 0 to 1440 minutes, lifts the block
        // on the next second of idle.
        UserManager.m_nStartTimeMinutes = UserManager.m_nStartTimeMinutesWeekend = 0;
        UserManager.m_nEndTimeMinutes = UserManager.m_nEndTimeMinutesWeekend = 24 * 60;
        idleFor(1000);
        assertFalse(msg.isShowing());
        assertTrue(top() instanceof wndStartUse);
    }

    @Test
    public void spentUsesBlockForTheDay() {
        parentSetUp();
        // One use is allowed on both kinds of day and one is already used today, so the start is
        // blocked.
        pref("CountsStudyDay", 1);
        pref("CountsHoliday", 1);
        pref("CountsUsedToday", 1L);
        start();
        String str = texts(top());
        assertTrue(str, str.contains("许可次数") && str.contains("今日已经使用 1次"));
    }

    @Test
    public void pauseBetweenUsesCountsDownAndLifts() {
        parentSetUp();
        // A 15-minute pause that ended 5 minutes ago leaves 10 minutes; the seconds since
        // minutesAgo was computed make it 9 min and some seconds, or exactly 10 min 0. Moving the
        // end to 6 and then 16 minutes back shortens the pause and then lifts it.
        pref("TimeInterval", 15);
        pref("LastEndTime1", minutesAgo(5));
        start();
        Dialog msg = top();
        String str = texts(msg);
        assertTrue(str, str.contains("保护眼睛") && str.matches("(?s).*还需等待 (9分\\d+|10分0)秒.*"));
        UserManager.s_strLastEndTime = minutesAgo(6);
        idleFor(1000);
        assertTrue(texts(msg).matches("(?s).*还需等待 (8分\\d+|9分0)秒.*"));
        UserManager.s_strLastEndTime = minutesAgo(16);
        idleFor(1000);
        assertFalse(msg.isShowing());
        assertTrue(top() instanceof wndStartUse);
    }

    @Test
    public void screenOffPausesAndUnlockOffersToContinue() {
        parentSetUp();
        start();
        click(top(), R.id.button_login);
        leave();
        // Screen off stops the timer; unlocking lets the app come back offering the rest of the 30
        // minutes.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(KidsMonitor.s_bTimerStarted);
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idleFor(3000);
        comeBack();
        String str = texts(top());
        assertTrue(str, str.contains("继续使用") && str.matches("(?s).*本次剩余时间 (29分\\d+|30分0)秒.*"));
    }

    @Test
    public void aNewDayResetsTheDaysCount() {
        parentSetUp();
        int nToday = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // CurrentDay is set to another day of the year (2 when today is day 1), so the stored
        // count of 4 is reset to 0 at start.
        pref("CurrentDay", nToday == 1 ? 2 : nToday - 1);
        pref("CountsUsedToday", 4L);
        start();
        assertEquals(0, prefs("CountsUsedToday").getLong("CountsUsedToday", -1));
        assertTrue(texts(top()).contains("今日第 1 次"));
    }

    @Test
    public void leavingForAnAppThatIsNotAllowedBringsTheHomeBack() {
        parentSetUp();
        childAppsSetUp();
        start();
        click(top(), R.id.button_login);
        // The latest foreground event decides. A game 2 s back brings MainActivity back; the
        // allowed English app 1 s back does not. A game again does not either while s_bRequestUser
        // is set. Each event is newer than the one before, so it is the latest.
        foreground("com.other.game", 2000);
        controller.pause().stop();
        idleFor(1000);
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        controller.restart().resume();
        foreground("com.example.english", 1000);
        controller.pause().stop();
        idleFor(1000);
        assertNull(shadowOf(app()).getNextStartedActivity());

        controller.restart().resume();
        foreground("com.other.game", 500);
        MainActivity.s_bRequestUser = true;
        controller.pause().stop();
        idleFor(1000);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void bootStartsTheAppAndTheUseContinues() {
        parentSetUp();
        // 10 minutes saved as elapsed leave 30 − 10 = 20 minutes of the use after boot; the
        // receiver sets AutoStartApp, and it is cleared once the use starts again.
        pref("MonitorElapsedTime", 10 * 60 * 1000L);
        new BootBroadcastReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(prefs("AutoStartApp").getBoolean("AutoStartApp", false));
        comeBack();
        String str = texts(top());
        assertTrue(str, str.contains("继续使用") && str.contains("本次剩余时间 20分0秒"));
        click(top(), R.id.button_login);
        assertTrue(KidsMonitor.s_bTimerStarted);
        assertEquals("亲，开始使用了，本次可使用 20 分钟。", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs("AutoStartApp").getBoolean("AutoStartApp", true));
    }

    @Test
    public void killSettingGuideReturnsToTheApp() {
        // The manufacturer is set through ShadowBuild, so the more settings dialog offers the kill
        // settings guide.
        ShadowBuild.setManufacturer("xiaomi");
        Dialog setting = register();
        click(setting, R.id.button_setMore);
        click(top(), R.id.button_oneKeyKill);
        Intent guide = shadowOf(app()).getNextStartedActivity();
        assertEquals(KillSettingActivity.class.getName(), guide.getComponent().getClassName());
        KillSettingActivity kill = Robolectric.buildActivity(KillSettingActivity.class, guide).setup().get();
        // Back finishes the guide and starts a new one, which finishes at once and starts
        // MainActivity, so leaving the guide leads back to the app.
        kill.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(kill.isFinishing());
        Intent again = shadowOf(app()).getNextStartedActivity();
        assertEquals(KillSettingActivity.class.getName(), again.getComponent().getClassName());
        KillSettingActivity copy = Robolectric.buildActivity(KillSettingActivity.class, again).setup().get();
        assertTrue(copy.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
