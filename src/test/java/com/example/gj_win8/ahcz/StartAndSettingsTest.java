package com.example.gj_win8.ahcz;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J1 first start, J2 time settings, J3 more settings, J4 allowed apps and plan, J15 help. */
public class StartAndSettingsTest extends AppTestBase {

    /** J1, then J2 from the time settings that registration opens. */
    Dialog register() {
        start();
        Dialog reg = top();
        assertTrue(reg instanceof wndRegister);
        setText(reg, R.id.edit_pwd, "1234");
        setText(reg, R.id.edit_pwdAck, "1234");
        click(reg, R.id.button_ok);
        return top();
    }

    @Test
    public void firstStartAsksThePasswordTwice() {
        start();
        Dialog reg = top();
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
        assertEquals("1234", prefs("Password").getString("Password", ""));
        assertTrue(top() instanceof wndSetting);
        assertTrue(texts(top()).contains("时间设置"));
    }

    @Test
    public void laterStartShowsTheStartUseDialog() {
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

        click(dlg, R.id.imageViewBack);
        assertEquals(30, UserManager.m_nMinutesOnce);
        assertEquals(7 * 60 + 5, UserManager.m_nStartTimeMinutes);
        boolean bAllowed = UserManager.NowIsAllowTime();
        assertEquals(bAllowed, KidsMonitor.s_bTimerStarted);
        assertEquals(!bAllowed, WndMessage.s_bShowing);
    }
}
