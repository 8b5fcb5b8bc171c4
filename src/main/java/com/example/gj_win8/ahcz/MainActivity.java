/*
 * Runs the home screen a child sees. Each creation builds every window of the app, starts the user
 * manager and the usage-time monitor, and fills the grid with the allowed apps. Most state is
 * static, so the windows, the broadcast receiver and the monitor reach the live instance through
 * s_this and read flags that say why the activity is being left or reloaded. onResume picks the
 * window a reload was for. onStop schedules a pull-back when the child leaves for an app that is
 * not allowed, and reLoadActivity brings this activity to the front again.
 */
package com.example.gj_win8.ahcz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.gj_win8.ahcz.UsageStat.wndUsage;
import com.example.gj_win8.ahcz.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 主界面：孩子可用应用的桌面，创建各窗口并启动用户管理和计时监控
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Points at the most recently created instance. Static helpers and the receiver act through
     * it, so it must be set before anything calls them; onCreate sets it right after the layout.
     */
    public static MainActivity s_this;
    public static boolean s_bCreated = false;
    public static boolean s_bStarted = false;
    /**
     * True only between onResume and onPause; IamTopActivity reports exactly this.
     */
    static boolean s_bResumed = false;

    public static List<MyAppInfo> s_appInfos = new ArrayList<MyAppInfo>();
    public static List<MyAppInfo> s_appInfos_home = new ArrayList<MyAppInfo>();
    public static IWXAPI s_wx_api;
    public static wndTimePrompt s_wndTP;

    public static int s_nPwdContinueErrorCount = 0;
    /**
     * s_bRequestUser, s_bMyOtherActivity and s_bWXSharing each stop onStop from scheduling a
     * pull-back while the app itself sent the user to a settings page, another of its own screens,
     * or a share.
     */
    public static boolean s_bRequestUser = false;
    public static boolean s_bMyOtherActivity = false;
    public static boolean s_bWXSharing = false;
    public static int s_nCancelReloadCountBySharing = 0;
    public static boolean s_bCallAllowed = false;
    /**
     * Milliseconds onStop waits before checking whether this activity has started again and which
     * package is on top.
     */
    public static int s_nMayNeedReloadDelay = 1000;
    public static String s_strTopPackNameBeforeReload = "";
    public static boolean s_bACTION_USER_PRESENT = false;
    public static long s_nScreenOffTime = 0;
    public static long s_nActionUserPresentTime = 0;
    public static boolean s_bPressedSystemKey_nonBack = false;
    public static boolean s_bToasted = false;
    /**
     * Each of these three is read once in onResume to reopen the matching window after a reload,
     * and is cleared there. If several are set, the time-limit one wins and the others wait for
     * the next resume.
     */
    public static boolean s_bReloadActivityAsTimeLimit = false;
    public static boolean s_bReloadActivityAsStartUse = false;
    public static boolean s_bReloadActivityAsWndLock = false;

    // 屏幕和Home键的广播在应用上注册一次，本界面结束后计时仍可暂停
    static InnerReceiver s_receiver;
    /**
     * Remembers which application context holds the registration. onCreate therefore registers
     * only when none is held, and ExitApp can unregister it.
     */
    static Context s_receiverContext;

    public UserManager m_UserManager;
    public KidsMonitor m_TimeMonitor;
    public WndMessage _wndTimeLimit;
    public wndStartUse _wndStartUse;
    public wndLock _wndLock;
    public wndSetting _wndSetting;
    public wndSettingMore _wndSettingMore;
    public wndAppPlan _wndAppPlan;
    public wndUsage _wndUsage;
    public wndShare _wndShare;
    public wndPay _wndPay;
    public wndWXPay _wndWXPay;
    public dlgMenuMain _dlgMenuMain;
    public wndHelp _wndHelp;

    AppAdapterHome m_AppAdapterHome;
    TextView m_tvStat;
    Handler m_handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        s_this = this;
        s_bCreated = true;

        m_UserManager = new UserManager(this);
        m_TimeMonitor = new KidsMonitor(this);
        // The running countdown is read before a new wndTimePrompt is built. A value of 0 means no
        // countdown is carried over.
        int nCountDown = wndTimePrompt.IsRunning() ? wndTimePrompt.s_nCountDown : 0;
        s_wndTP = new wndTimePrompt(this);
        // 倒计时中重建本界面时，由新的计时提示接着倒计时
        if (nCountDown > 0)
            s_wndTP.StartShow(nCountDown);
        _wndTimeLimit = new WndMessage(this);
        _wndStartUse = new wndStartUse(this);
        _wndLock = new wndLock(this);
        _wndSetting = new wndSetting(this);
        _wndSettingMore = new wndSettingMore(this);
        _wndAppPlan = new wndAppPlan(this);
        _wndUsage = new wndUsage(this);
        _wndShare = new wndShare(this);
        _wndPay = new wndPay(this);
        _wndWXPay = new wndWXPay(this);
        _dlgMenuMain = new dlgMenuMain(this);
        _wndHelp = new wndHelp(this);

        // Registers with the WeChat SDK under WXEntryActivity.APP_ID so the other windows can use
        // s_wx_api.
        s_wx_api = WXAPIFactory.createWXAPI(this, WXEntryActivity.APP_ID, true);
        s_wx_api.registerApp(WXEntryActivity.APP_ID);

        m_tvStat = (TextView) findViewById(R.id.textView_stat);
        m_AppAdapterHome = new AppAdapterHome(this);
        ((GridView) findViewById(R.id.gv_home)).setAdapter(m_AppAdapterHome);
        findViewById(R.id.button_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _dlgMenuMain.ShowDialog();
            }
        });
        findViewById(R.id.button_plan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _wndAppPlan.ShowDialog();
            }
        });
        findViewById(R.id.button_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _wndHelp.ShowDialog();
            }
        });

        // Registration is skipped while the application context already holds it. After ExitApp
        // clears s_receiverContext, the next creation registers again.
        if (s_receiverContext != getApplicationContext()) {
            s_receiverContext = getApplicationContext();
            s_receiver = new InnerReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            s_receiverContext.registerReceiver(s_receiver, filter);
        }

        m_UserManager.Start();
        // With an empty s_strApps the new adapter gets no data and the grid stays empty.
        if (UserManager.s_strApps.length() > 0) {
            s_appInfos_home.clear();
            s_appInfos = ApkTool.scanLocalInstallAppList(getPackageManager());
            showAppList();
        }
        // commit writes the 1 to disk before onCreate goes on; ExitApp writes 0 the same way.
        getSharedPreferences("Running", MODE_PRIVATE).edit().putInt("Running", 1).commit();
        UpdateStat();
    }

    @Override
    protected void onStart() {
        super.onStart();
        s_bStarted = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        s_bResumed = true;
        s_bRequestUser = false;
        if (s_bReloadActivityAsTimeLimit) {
            s_bReloadActivityAsTimeLimit = false;
            _wndTimeLimit.OnMessageReload();
        } else if (s_bReloadActivityAsStartUse) {
            s_bReloadActivityAsStartUse = false;
            _wndStartUse.ShowDialog();
        } else if (s_bReloadActivityAsWndLock) {
            s_bReloadActivityAsWndLock = false;
            _wndLock.ShowDialog();
        } else {
            // The monitor starts on resume only when no reload reason is pending.
            StartMonitorIfIdle();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        s_bResumed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An older instance that stops after a newer one was created must leave the shared flags
        // alone and schedule nothing.
        if (s_this != this)
            return;
        s_bStarted = false;
        // 应用管理时，离开到不允许的应用会被拉回来；退出时不拉回
        if (UserManager.s_bEnableAppMan && s_appInfos_home.size() > 0 && !isFinishing()
                && !s_bRequestUser && !s_bMyOtherActivity && !s_bWXSharing) {
            // After the delay the state is checked again. If the activity has started meanwhile,
            // or the top package is allowed, nothing happens. Without usage access, GetTopPackName
            // gives "", which TopIsAllowApp rejects, so the activity is reloaded.
            m_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!s_bStarted && !TopIsAllowApp(GetTopPackName()))
                        reLoadActivity(0);
                }
            }, s_nMayNeedReloadDelay);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the current instance clears s_bCreated, so destroying a stale one leaves the live
        // one's flag set.
        if (s_this == this)
            s_bCreated = false;
    }

    // 有密码且没有设置窗口打开时，开始监控（显示开始使用或限制信息）
    void StartMonitorIfIdle() {
        if (!m_UserManager.IsFirstUse() && !wndSetting.s_bShowing && !wndSettingMore.s_bShowing
                && !wndAppPlan.s_bShowing && !wndHelp.s_bShowing && !wndUsage.s_bShowing && !wndPay.s_bShowing)
            m_TimeMonitor.StartMonitor(true);
    }

    /**
     * Static, so it holds no activity; it reaches the live one through s_this, which must be set
     * before the first broadcast. Screen off records the time and pauses the monitor. Unlock
     * records the time and restarts the monitor if idle. The home key only sets a flag.
     */
    static class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                s_nScreenOffTime = System.currentTimeMillis();
                s_this.m_TimeMonitor.Pause();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                s_bACTION_USER_PRESENT = true;
                s_nActionUserPresentTime = System.currentTimeMillis();
                s_this.StartMonitorIfIdle();
            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)
                    && "homekey".equals(intent.getStringExtra("reason"))) {
                s_bPressedSystemKey_nonBack = true;
            }
        }
    }

    public static boolean IamTopActivity() {
        return s_bResumed;
    }

    public static boolean IsScreenOn() {
        return ((PowerManager) s_this.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    public static boolean IsScreenLocked() {
        return ((KeyguardManager) s_this.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    public boolean hasUsagePermission() {
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing. Any mode but MODE_ALLOWED, the
        // default included, counts as no access.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public static void RequestAppUsage(String strMsg) {
        new AlertDialog.Builder(s_this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(strMsg)
                .setMessage("亲，须启用 爱护成长 （允许访问App使用记录）\n\n现在授权？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before launching so the onStop that follows does not pull the user
                        // back from the settings screen. It is reset if no activity can take the
                        // intent.
                        s_bRequestUser = true;
                        try {
                            s_this.startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 1101);
                        } catch (Exception ex) {
                            s_bRequestUser = false;
                        }
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    public static void ShowAutoStartSetting() {
        // Same guard as in RequestAppUsage: onStop will not pull back while the details page is
        // open, and a failed launch clears it.
        s_bRequestUser = true;
        try {
            s_this.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + s_this.getPackageName())));
        } catch (Exception ex) {
            s_bRequestUser = false;
        }
    }

    public static void ShowDlgMsg(String strTitle, String strMsg) {
        new AlertDialog.Builder(s_this).setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(strTitle).setMessage(strMsg)
                .setPositiveButton("确定", null).show();
    }

    public static void ShowPromptAvoidKill(Activity act) {
        new AlertDialog.Builder(act).setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("避免被清理")
                .setMessage("亲，请在最近任务列表中把 爱护成长 加锁（下拉或长按），\n避免被一键清理和系统清理后失去管控！")
                .setPositiveButton("确定", null).show();
    }

    public static void ShowSpecialToast(Activity act, String strMsg) {
        Toast toast = Toast.makeText(act, strMsg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showToast(Activity act, String strMsg) {
        Toast.makeText(act, strMsg, Toast.LENGTH_SHORT).show();
    }

    public static boolean TopIsAllowApp(String strPackName) {
        // A null or empty name means no top app is known, and that never counts as allowed.
        if (strPackName == null || strPackName.length() < 1)
            return false;
        for (MyAppInfo info : s_appInfos_home) {
            if (info.packageName.contentEquals(strPackName))
                return true;
        }
        // A package missing from the home grid is still allowed if it occurs in the
        // s_strSettingWhiteApp text.
        return UserManager.s_strSettingWhiteApp.contains(strPackName);
    }

    // 最近转到前台的应用包名，无授权时为空
    String GetTopPackName() {
        // Scans the last hour of usage events and keeps the package of the last
        // MOVE_TO_FOREGROUND. An app that came forward more than an hour ago is not seen, and ""
        // is returned.
        String strPackName = "";
        try {
            UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long nNow = System.currentTimeMillis();
            UsageEvents events = usm.queryEvents(nNow - 3600 * 1000, nNow);
            UsageEvents.Event event = new UsageEvents.Event();
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                    strPackName = event.getPackageName();
            }
        } catch (Exception ex) {
            Log.i("MainActivity", "GetTopPackName:" + ex.toString());
        }
        return strPackName;
    }

    public void reLoadActivity(int nDelay) {
        // Records the top package at reload time, then starts a new MainActivity from the
        // application context. That context is not an activity, so FLAG_ACTIVITY_NEW_TASK is
        // required.
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                s_strTopPackNameBeforeReload = GetTopPackName();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        }, nDelay);
    }

    public void PayPrompt() {
        ShowSpecialToast(this, UserManager.s_strExpiredPrompt);
        _wndPay.ShowDialog();
    }

    public void ExitApp() {
        // Stops the monitor and the countdown, stores "not running", then unregisters the receiver
        // once. Clearing s_receiverContext lets a later onCreate register anew.
        m_TimeMonitor.ExitMonitor();
        s_wndTP.EndShow();
        getSharedPreferences("Running", MODE_PRIVATE).edit().putInt("Running", 0).commit();
        if (s_receiverContext != null) {
            s_receiverContext.unregisterReceiver(s_receiver);
            s_receiverContext = null;
        }
        finish();
    }

    public void MyFinish() {
        finish();
    }

    public void ShowMainToast() {
        // 本次剩余时间：倒计时中取其秒数，否则按开始时间（已含暂停和开机前保存的用时）算
        long nSec = wndTimePrompt.IsRunning() ? wndTimePrompt.s_nCountDown
                : UserManager.m_nMinutesOnce * 60 - (System.currentTimeMillis() - KidsMonitor.s_dtStartTime) / 1000;
        // Example: 30 minutes a use with a start 100 s ago gives 1700 s, shown as 28分20秒, while
        // 1800 s shows as 30 分钟.
        String strLeft = nSec % 60 == 0 ? nSec / 60 + " 分钟" : nSec / 60 + "分" + nSec % 60 + "秒";
        ShowSpecialToast(this, "亲，开始使用了，本次可使用 " + strLeft + "。");
    }

    public void UpdateStat() {
        m_tvStat.setText("今日已使用 " + UserManager.m_nCountsUsedToday + " 次，每次 " + UserManager.m_nMinutesOnce + " 分钟");
    }

    public void showAppList() {
        m_AppAdapterHome.setData(s_appInfos_home);
    }

    public void WhiteAppListPrompt() {
        // Shows the allowed-apps toast only once per process, until s_bToasted is cleared.
        if (s_bToasted)
            return;
        s_bToasted = true;
        // The length test is > 1, so a one-character list is treated like an empty one.
        if (UserManager.s_bEnableAppMan && UserManager.s_strApps.length() > 1)
            ShowSpecialToast(this, "亲，允许使用的应用：\n" + UserManager.s_strApps);
        else
            ShowSpecialToast(this, "亲，可以使用本机的任意应用。");
    }

    public void processNotSameDay() {
        // Only the day of year is compared, so the same date a year later passes as the same day.
        if (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) != UserManager.m_nCurrentDay)
            m_TimeMonitor.OnNotSameDay();
    }
}
