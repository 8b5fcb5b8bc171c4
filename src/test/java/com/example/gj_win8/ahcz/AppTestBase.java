/*
 * Gives each Robolectric test a clean start. resetStatics puts back every static flag of the
 * windows, the monitor and the user manager, and the helpers store preferences the way the app
 * reads them, install fake apps and drive dialogs. A test usually calls parentSetUp, perhaps
 * childAppsSetUp, then start(). It reads results through top(), texts() and the shadow toast.
 * comeBack rebuilds MainActivity from the intent that reLoadActivity started, so a pull-back can
 * be followed end to end.
 */
package com.example.gj_win8.ahcz;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as the launcher does, with the statics of an earlier test cleared and the
 * settings a test relies on (any hour, any day of the week) stored as the app stores them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    ActivityController<MainActivity> controller;

    /**
     * Runs before each test. Robolectric keeps class statics across tests in one process, so a
     * static missed here carries one test's state into the next.
     */
    @Before
    public void resetStatics() {
        MainActivity.s_appInfos.clear();
        MainActivity.s_appInfos_home.clear();
        MainActivity.s_nPwdContinueErrorCount = 0;
        MainActivity.s_bRequestUser = MainActivity.s_bMyOtherActivity = MainActivity.s_bWXSharing = false;
        MainActivity.s_bReloadActivityAsTimeLimit = MainActivity.s_bReloadActivityAsStartUse = false;
        MainActivity.s_bReloadActivityAsWndLock = MainActivity.s_bACTION_USER_PRESENT = false;
        MainActivity.s_bToasted = MainActivity.s_bCallAllowed = false;
        MainActivity.s_nMayNeedReloadDelay = 1000;
        MainActivity.s_strTopPackNameBeforeReload = "";
        KidsMonitor.s_bTimerStarted = KidsMonitor._bPauseTime = KidsMonitor.s_bTimeLimitOccured = false;
        KidsMonitor.s_dtPauseTime = 0;
        wndTimePrompt.s_bShowing = wndTimePrompt.s_bPaused = false;
        wndTimePrompt.s_nCountDown = 0;
        WndMessage.s_bShowing = WndMessage.s_bShowed = WndMessage.s_bMyDismiss = false;
        WndMessage.s_nMsgType = 100;
        WndMessage.m_nCurClickButton = WndMessage.M_ButtonMax;
        wndStartUse.s_bShowing = wndStartUse.s_bShowed = false;
        wndLock.s_bShowing = wndLock.s_bShowed = false;
        wndSetting.s_bShowing = wndSettingMore.s_bShowing = wndAppPlan.s_bShowing = wndHelp.s_bShowing = false;
        com.example.gj_win8.ahcz.UsageStat.wndUsage.s_bShowing = wndPay.s_bShowing = false;
        UserManager.s_nCheckType = UserManager.M_Check_NotDo;
        UserManager.s_bChecking = false;
        UserManager.s_nNewVerCode = 8;
        KillSettingActivity.s_bBackReload = false;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores value under the preference file and key of the same name, as the app does. */
    static void pref(String name, Object value) {
        SharedPreferences.Editor ed = app().getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        // The value's type picks the putter. Anything that is not a String, Boolean or Long is
        // cast to Integer, so any other type fails with ClassCastException.
        if (value instanceof String)
            ed.putString(name, (String) value);
        else if (value instanceof Boolean)
            ed.putBoolean(name, (Boolean) value);
        else if (value instanceof Long)
            ed.putLong(name, (Long) value);
        else
            ed.putInt(name, (Integer) value);
        ed.commit();
    }

    static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** A parent who has set password 1234, allows every minute of every day and checked in today. */
    static void parentSetUp() {
        // Both the weekday and the weekend keys get 00:00 to 23:59, so the setup holds on any day.
        // UserCheckDay stores today's day of year.
        pref("Password", "1234");
        for (String key : new String[]{"StartTime", "StartTimeWeekend"})
            pref(key, "00:00");
        for (String key : new String[]{"EndTime", "EndTimeWeekend"})
            pref(key, "23:59");
        pref("CountsStudyDay", 5);
        pref("CountsHoliday", 5);
        pref("TimeInterval", 0);
        pref("MinutesOnce", 30);
        pref("UserCheckDay", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
    }

    static String minutesAgo(int nMinutes) {
        // The 60000L literal keeps the product in long. In int, nMinutes * 60000 would overflow
        // past about 35791 minutes.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - nMinutes * 60000L));
    }

    /** An installed app with a launcher activity, as the package manager lists it. */
    static void installApp(String strPackage, String strLabel) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = strPackage;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = strPackage;
        // nonLocalizedLabel lets the label load without resources, and the MAIN/LAUNCHER filter
        // makes queries for launchable activities find the app.
        pi.applicationInfo.nonLocalizedLabel = strLabel;
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.installPackage(pi);
        ComponentName cn = new ComponentName(strPackage, strPackage + ".Main");
        pm.addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(cn, filter);
    }

    static void usageAccess(boolean bAllowed) {
        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        // Sets the mode that hasUsagePermission reads; MODE_IGNORED makes it return false.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                app().getPackageName(), bAllowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** 英语 and 数学 installed and allowed, with app management on. */
    static void childAppsSetUp() {
        installApp("com.example.english", "英语");
        installApp("com.example.math", "数学");
        pref("AllowedApps", "英语;数学;");
        pref("EnableAppMan", true);
    }

    /** The first start's registration with password 1234; returns the time settings it opens. */
    Dialog register() {
        // Expects a first start, with the registration dialog on top. It types 1234 into both
        // fields, presses OK and returns whatever dialog is then on top.
        start();
        Dialog reg = top();
        setText(reg, R.id.edit_pwd, "1234");
        setText(reg, R.id.edit_pwdAck, "1234");
        click(reg, R.id.button_ok);
        return top();
    }

    /** The app plan as the home screen's 应用计划 opens it. */
    static Dialog appPlan(MainActivity act) {
        act.findViewById(R.id.button_plan).performClick();
        idle();
        return top();
    }

    /** Turns on a switch that needs usage access while it is missing, and answers 取消. */
    static void cancelUsageAccess(Switch sw) {
        // With usage access missing, the click must raise the request dialog rather than turn the
        // switch on; the asserts fail otherwise.
        sw.performClick();
        AlertDialog ask = (AlertDialog) top();
        assertTrue(texts(ask).contains("该功能需要您的授权"));
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(sw.isChecked());
    }

    MainActivity start() {
        // setup() drives create, start, resume and visible; idle then runs whatever is posted to
        // the main looper for the current time.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Android ends a finished MainActivity. */
    void leave() {
        // stop lets onStop schedule its delayed pull-back. idle runs only what is due now, so
        // tests move the clock with idleFor to reach it.
        controller.pause().stop().destroy();
        idle();
    }

    /** MainActivity as the intent that the app last started brings it back. */
    MainActivity comeBack() {
        // reLoadActivity's startActivity leaves its intent here. The value is null if nothing was
        // started.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    static void idleFor(long nMillis) {
        // Advances the main looper's clock by nMillis and runs what falls due, e.g. idleFor(1000)
        // to pass s_nMayNeedReloadDelay.
        ShadowLooper.idleMainLooper(nMillis, TimeUnit.MILLISECONDS);
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static Dialog top() {
        // The latest dialog shown, which need not be the one still showing.
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog dlg, int id) {
        dlg.findViewById(id).performClick();
        idle();
    }

    /** Every visible text below v, one a line. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    static String texts(Dialog dlg) {
        return texts(dlg.getWindow().getDecorView());
    }

    private static void collect(View v, StringBuilder sb) {
        // Invisible and gone views are skipped along with everything under them, so texts gives
        // only what a user would see.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), sb);
    }

    static void setText(Dialog dlg, int id, String text) {
        ((TextView) dlg.findViewById(id)).setText(text);
    }
}
