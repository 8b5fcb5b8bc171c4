/*
 * Drives the app's dialogs through Robolectric and checks two things: what each dialog shows, and
 * what it stores in shared preferences, each key read through prefs under its own name. Each test
 * builds its own state: a first start with no password, a later start after parentSetUp, or the
 * time settings dialog opened by register. Preferences are read right after the UI action that
 * should write them, so a failure points at that action. Where an effect is not stored, the tests
 * check static fields of UserManager, KidsMonitor, MainActivity and WndMessage instead.
 */
package com.example.gj_win8.ahcz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First start, time settings, more settings, allowed apps and plan, help. */
public class StartAndSettingsTest extends AppTestBase {

    @Test
    public void firstStartAsksThePasswordTwice() {
        // No password is stored yet, so the top dialog is the registration one.
        start();
        Dialog reg = top();
        // An empty pair is refused with a toast and the dialog stays open, and so is a mismatched
        // pair, so only matching entries get through.
        click(reg, R.id.button_ok);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(reg.isShowing());
        setText(reg, R.id.edit_pwd, "1234");
        setText(reg, R.id.edit_pwdAck, "1235");
        click(reg, R.id.button_ok);
        assertEquals("两次密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
        assertTrue(reg.isShowing());
        setText(reg, R.id.edit_pwdAck, "1234");
        click(reg, R.id.button_ok);
        // The password is stored under the key Password, and the time settings dialog follows at
        // once.
        assertEquals("1234", prefs("Password").getString("Password", ""));
        assertTrue(top() instanceof wndSetting);
        assertTrue(texts(top()).contains("时间设置"));
    }

    @Test
    public void laterStartShowsTheStartUseDialog() {
        // parentSetUp is what makes this a later start: the top dialog is the start-use one,
        // counting the first use of the day.
        parentSetUp();
        start();
        assertTrue(top() instanceof wndStartUse);
        String str = texts(top());
        assertTrue(str, str.contains("今日第 1 次") && str.contains("开始使用"));
    }

    @Test
    public void timeSettingsStoreThroughThePickerAndSpinners() {
        Dialog dlg = register();
        // opened with LoadUserData's defaults selected: 2 minutes, 2 minutes pause, 2 uses
        assertEquals(0, ((Spinner) dlg.findViewById(R.id.TimeLimitOnce)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) dlg.findViewById(R.id.TimeLimitInterval)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) dlg.findViewById(R.id.CountWorkDay)).getSelectedItemPosition());

        // Tapping the start field opens a TimePickerDialog, and its positive button writes 7 and 5
        // back as the zero-padded 07:05, both to the field and to StartTime.
        click(dlg, R.id.TimeWorkStart);
        TimePickerDialog picker = (TimePickerDialog) top();
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("07:05", ((EditText) dlg.findViewById(R.id.TimeWorkStart)).getText().toString());
        assertEquals("07:05", prefs("StartTime").getString("StartTime", ""));

        ((Spinner) dlg.findViewById(R.id.TimeLimitOnce)).setSelection(6);
        idle();
        assertEquals(30, prefs("MinutesOnce").getInt("MinutesOnce", 0));

        // Leaving through the back image applies the stored values to UserManager: 7 h 5 min
        // becomes 7 * 60 + 5 = 425 minutes from midnight.
        click(dlg, R.id.imageViewBack);
        assertEquals(30, UserManager.m_nMinutesOnce);
        assertEquals(7 * 60 + 5, UserManager.m_nStartTimeMinutes);
        // Whether the timer starts depends on the real clock, so the check is relative: inside the
        // allowed time the timer runs, outside it the message window shows instead, and never
        // both.
        boolean bAllowed = UserManager.NowIsAllowTime();
        assertEquals(bAllowed, KidsMonitor.s_bTimerStarted);
        assertEquals(!bAllowed, WndMessage.s_bShowing);
    }

    @Test
    public void moreSettingsStoreSwitchesAndPassword() {
        Dialog setting = register();
        // Usage access is withdrawn before the more settings dialog opens, so that turning on call
        // monitoring meets the access request, which is then cancelled.
        usageAccess(false);
        click(setting, R.id.button_setMore);
        Dialog more = top();
        assertTrue(more instanceof wndSettingMore);
        // One click on the SMS switch is expected to store true; reading with a default of false
        // makes a missing key fail.
        more.findViewById(R.id.switch_sms_enable).performClick();
        assertTrue(prefs("EnableSMS").getBoolean("EnableSMS", false));

        click(more, R.id.button_pwd);
        AlertDialog pwd = (AlertDialog) top();
        setText(pwd, R.id.password_edit, "5678");
        pwd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("5678", prefs("Password").getString("Password", ""));

        cancelUsageAccess((Switch) more.findViewById(R.id.switch_call_enable));
        assertFalse(UserManager.s_bEnableCall);
        // The default of true makes this fail unless false was actually written.
        assertFalse(prefs("EnableCall").getBoolean("EnableCall", true));

        click(more, R.id.button_setAutoStart);
        // The auto-start button opens the system app details screen and sets s_bRequestUser, the
        // flag that TimingTest shows keeps the app from pulling itself back to the front.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        assertTrue(MainActivity.s_bRequestUser);
        click(more, R.id.button_setProtectApp);
        assertTrue(texts(top()).contains("避免被清理"));
    }

    @Test
    public void allowedAppsAndPlanAreStoredAndShown() {
        parentSetUp();
        installApp("com.example.english", "英语");
        installApp("com.example.math", "数学");
        Dialog plan = appPlan(start());
        assertTrue(plan instanceof wndAppPlan);
        // Adding a plan before any app is allowed is refused with a toast.
        click(plan, R.id.imageView_addPlan);
        assertEquals("亲，请先设置孩子可以用的应用！", ShadowToast.getTextOfLatestToast());

        click(plan, R.id.button_selApps);
        ((android.support.v7.app.AlertDialog) top()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Dialog apps = top();
        assertTrue(apps instanceof wndApps);
        ListView lv = (ListView) apps.findViewById(R.id.lv_app_list);
        String strNames = "";
        int nEnglish = -1;
        // The dial entry always comes first, but the order of the other rows is not fixed, so the
        // English row is found by name; the count is the two installed apps plus that entry.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            String strName = ((MyAppInfo) lv.getAdapter().getItem(i)).getAppName();
            strNames += strName + ";";
            if (strName.equals("英语"))
                nEnglish = i;
        }
        assertEquals(3, lv.getAdapter().getCount());
        assertTrue(strNames, strNames.startsWith("打电话;") && strNames.contains("英语;") && strNames.contains("数学;"));
        // A fresh row view is made from the adapter and its layout clicked to select the app;
        // leaving stores the selection as names, each followed by a semicolon.
        lv.getAdapter().getView(nEnglish, null, lv).findViewById(R.id.layout_item_app).performClick();
        click(apps, R.id.imageViewBack);
        assertEquals("英语;", prefs("AllowedApps").getString("AllowedApps", ""));
        assertTrue(texts(plan).contains("英语;"));

        click(plan, R.id.imageView_addPlan);
        ((android.support.v7.app.AlertDialog) top()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("英语;", prefs("AppPlan").getString("AppPlan", ""));
        assertTrue(texts(plan).contains("第1次使用：英语"));
        click(plan, R.id.imageView_subPlan);
        // Reading with the default x tells an emptied plan apart from a removed key.
        assertEquals("", prefs("AppPlan").getString("AppPlan", "x"));
    }

    @Test
    public void appManagementAsksForUsageAccessAndCancelTurnsItOff() {
        parentSetUp();
        usageAccess(false);
        // Without usage access the app management switch asks for it, and cancelling leaves
        // EnableAppMan stored as false.
        cancelUsageAccess((Switch) appPlan(start()).findViewById(R.id.switch_enable));
        assertFalse(prefs("EnableAppMan").getBoolean("EnableAppMan", true));
    }

    @Test
    public void helpShowsTheDeviceAndPausesTheUseUntilBack() {
        parentSetUp();
        childAppsSetUp();
        MainActivity act = start();
        // Logging in starts the timer; opening help stops it, and going back from help starts it
        // again.
        click(top(), R.id.button_login);
        assertTrue(KidsMonitor.s_bTimerStarted);
        act.findViewById(R.id.button_help).performClick();
        idle();
        Dialog help = top();
        String str = texts(help);
        assertTrue(str, str.contains("家长须知") && str.contains("本机ID") && str.contains("厂商"));
        assertFalse(KidsMonitor.s_bTimerStarted);
        click(help, R.id.textView_TimeNote);
        assertTrue(texts(top()).contains("关于时间管理"));
        click(help, R.id.imageViewBack);
        assertTrue(KidsMonitor.s_bTimerStarted);
    }
}
