/*
 * Blocks use of the app with a full-screen dialog, anchored at the bottom, when a KidsMonitor
 * limit ends a session. The limit is one of four kinds: a disallowed time slot, a rest interval, a
 * daily count or a per-session time limit. OnMessage stores the limit type in shared static state.
 * It then either fills and shows the dialog through OnMessageReload, or asks MainActivity to
 * reload the activity. One static Handler ticks once a second with message 0: it refreshes the
 * countdown text and decides when to close the dialog and restart monitoring or open the lock
 * window. For the first three limit types the two buttons lead to a parent password prompt; for
 * the time limit they start a floating countdown and step aside.
 */
package com.example.gj_win8.ahcz;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.gj_win8.ahcz.UsageStat.wndUsage;

import java.lang.reflect.Field;
import java.util.Calendar;

public class WndMessage extends AlertDialog {

    private View m_rootView;
    /**
     * Seconds left in the current wait. For the time limit, OnMessage sets it to 60 and button 2
     * adds 180. For the interval case it is re-read from UserManager.GetIntervalRemain on each
     * tick.
     */
    public static long s_nCountDown=60;
    public static final int M_PwdDlg_FirstSet=0;//首次设置
    public static final int M_PwdDlg_Check=1;//校验密码
    public static final int M_PwdDlg_Change=2;//修改密码
    public static final int M_TimerMonitor=0;
    /**
     * The most recently constructed or reloaded instance. The static handler, showPwdDlg and
     * setFullScreenHideBar all act on it, so they follow whichever dialog last ran the constructor
     * or OnMessageReload.
     */
    static WndMessage s_this;
    /**
     * Set from the constructor's context. The click handlers and the handler cast it further to
     * MainActivity, so that context has to be a MainActivity.
     */
    public static Activity s_Activity;
    /**
     * Holds one of the KidsMonitor.M_MonitorEnd* codes set by OnMessage. It selects the branch
     * taken by the buttons, the handler tick, the password dialog and OnMessageReload.
     */
    public static int  s_nMsgType=100;
    public static final int M_Button1=0;
    public static final int M_Button2=1;
    /**
     * Starting value of m_nCurClickButton, standing for "no button chosen yet"; no case in the
     * password dialog's switch handles it.
     */
    public static final int M_ButtonMax=10;
    private static final int M_ClickShare=3;
    /**
     * Set before the dialog is shown so that other windows see the block as active. onStop clears
     * it unless the dismissal came through MyDismiss.
     */
    public static boolean s_bShowing = false;
    public static boolean s_bShowed = false;
    /**
     * Marks a dismissal made through MyDismiss, so that onStop leaves s_bShowed and s_bShowing set
     * for that one stop.
     */
    public static boolean s_bMyDismiss = false;
    /**
     * Stored before the password prompt opens, so that the prompt's OK handler knows which action
     * to run once the password matches.
     */
    public static int m_nCurClickButton =M_ButtonMax;
    private TextView m_txtMsg1;
    private TextView m_txtMsg2;
    private TextView midTitle;
    private TextView m_txtMsg3;
    private Button m_bt1;
    private Button m_bt2;
    ImageView m_btCall;
    ImageView m_btSMS;
    private ImageView m_btShare;
    private ImageView m_btStat;


    /**
     * Sets the flag before dismissing, so the onStop that follows keeps the showing flags. A
     * second call does nothing until onStart or onStop clears the flag again.
     */
    public void MyDismiss(){
        if (!s_bMyDismiss){
            s_bMyDismiss = true;
            dismiss();
        }
    }



    static  boolean m_bCheckPwdOK = false;
    /**
     * Refuses to open and shows a toast once MainActivity.s_nPwdContinueErrorCount reaches 8, so
     * the eighth wrong entry in a row blocks later prompts. On OK the trimmed input is compared
     * with UserManager.m_strPassword. A match resets the count; for the three blocking types it
     * then runs the stored action: button 1 exits the app, button 2 opens settings, and share
     * opens the share window. A mismatch adds one to the count and shows a toast.
     */
    private static void showPwdDlg(int pwdType,final Activity act) {
        if (MainActivity.s_nPwdContinueErrorCount >= 8)
        {
            MainActivity.ShowSpecialToast(s_Activity, "密码连续错误超过8次，次日才可再试！");
            return;
        }
        final View viewDlg;
        AlertDialog.Builder dlgPwd = new AlertDialog.Builder(act);
        LayoutInflater factory = LayoutInflater.from(act);
        viewDlg = factory.inflate(R.layout.layout_pwd, null);
        dlgPwd.setTitle("请输入家长管理密码:");
        dlgPwd.setIcon(android.R.drawable.ic_dialog_info);
        dlgPwd.setView(viewDlg);
        // The prompt can only be closed through its OK or Cancel button, not with back.
        dlgPwd.setCancelable(false);
        dlgPwd.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText pwdEdit = (EditText)viewDlg.findViewById(R.id.password_edit);
                String strPwd = pwdEdit.getText().toString().trim();
                // Only the typed input is trimmed, so spaces around the entry are ignored. The
                // stored password is compared as it stands.
                if (strPwd.contentEquals(UserManager.m_strPassword))
                {
                    MainActivity.s_nPwdContinueErrorCount = 0;
                    switch (s_nMsgType){
                        case KidsMonitor.M_MonitorEndByDisableTime:
                        case KidsMonitor.M_MonitorEndByInterval:
                        case KidsMonitor.M_MonitorEndByCounts:
                            switch (m_nCurClickButton)
                            {
                                case M_Button1:
                                    // The blocking dialog closes before ExitApp runs. The cast
                                    // requires the act passed in to be a MainActivity.
                                    s_this.dismiss();
                                    ((MainActivity)act).ExitApp();
                                    break;
                                case M_Button2:
                                    ((MainActivity)s_Activity)._wndSetting.ShowDialog();
                                    break;
                                case M_ClickShare:
                                    ((MainActivity)s_Activity)._wndShare.ShowDialog();
                                    break;
                            }
                            break;
                    }
                }
                else
                {
                    MainActivity.s_nPwdContinueErrorCount++;
                    MainActivity.ShowSpecialToast(s_Activity, "密码错误！");
                }
            }
        });
        // Cancel has no listener, so it only closes the prompt and leaves the error count
        // unchanged.
        dlgPwd.setNegativeButton("取消",null);
        dlgPwd.create().show();
        return;
    }

    /**
     * Inflates the view once and wires every listener. The shared handler is created only if none
     * exists yet, so later instances reuse the first one. That handler reads s_this and s_Activity
     * when each message arrives, not the instance that created it.
     */
    public WndMessage(Context context) {
        super(context, R.style.MyDialog);
        s_this=this;
        s_Activity=(Activity) context;
        m_rootView = LayoutInflater.from(context).inflate(R.layout.wndmessage_dlgview, null, false);
        m_txtMsg1 = (TextView) m_rootView.findViewById(R.id.textView_1);
        m_txtMsg2 = (TextView) m_rootView.findViewById(R.id.textView_2);
        m_txtMsg3 = (TextView) m_rootView.findViewById(R.id.textView_3);
        midTitle = (TextView) m_rootView.findViewById(R.id.midTitle);


        m_btCall=(ImageView)m_rootView.findViewById(R.id.imageViewCall);
        // Opens the dialer with no number. It sets MainActivity.s_nMayNeedReloadDelay to 4000 ms
        // before leaving the app, and to 1000 ms when the start fails.
        m_btCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    //用intent启动拨打电话
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_DIAL);
                    MainActivity.s_nMayNeedReloadDelay = 4000;
                    s_Activity.startActivity(intent);
                }catch (Exception ex){
                    MainActivity.s_nMayNeedReloadDelay = 1000;
                    ex.toString();
                    Toast.makeText(s_Activity,"启动拨号功能失败",Toast.LENGTH_LONG).show();
                }
            }
        });


        m_btSMS=(ImageView)m_rootView.findViewById(R.id.imageViewSMS);
        m_btSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    //打开短信应用的主界面
                    Intent intent = s_Activity.getPackageManager().getLaunchIntentForPackage("com.android.mms");
                    if (intent != null){
                        MainActivity.s_nMayNeedReloadDelay = 4000;
                        s_Activity.startActivity(intent);
                    }
                    else{
                        MainActivity.s_nMayNeedReloadDelay = 1000;
                        Toast.makeText(s_Activity,"启动短信功能失败",Toast.LENGTH_LONG).show();
                    }


                }catch (Exception ex){
                    MainActivity.s_nMayNeedReloadDelay = 1000;
                    ex.toString();
                    Toast.makeText(s_Activity,"启动短信功能失败",Toast.LENGTH_LONG).show();
                }
            }
        });

        m_bt1 = (Button) m_rootView.findViewById(R.id.button_1);
        // For the three blocking types, the click is recorded and the password prompt does the
        // rest. For the time limit, the tick stops, the dialog closes and the floating countdown
        // starts with the seconds left.
        m_bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_nCurClickButton = M_Button1;
                switch (s_nMsgType) {
                    case KidsMonitor.M_MonitorEndByDisableTime:
                    case KidsMonitor.M_MonitorEndByInterval:
                    case KidsMonitor.M_MonitorEndByCounts:
                        showPwdDlg(WndMessage.M_PwdDlg_Check, s_Activity);
                        //重要：密码没输入前，不应关闭
                        try {
                            Field field = this.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(this, false);
                            s_this.dismiss();
                        } catch (Exception e) {
                        }
                        break;
                    case KidsMonitor.M_MonitorEndByTimeLimit:
                        // Removing the pending tick first stops this handler from decrementing
                        // s_nCountDown or opening the lock window after the dialog has closed.
                        s_handler.removeMessages(0);
                        s_this.dismiss();
                        MainActivity act = (MainActivity) s_Activity;
                        MainActivity.s_wndTP.StartShow((int) s_nCountDown);
                        // With app management on and a non-empty home-app list, the task moves to
                        // the back only when the package on top before reload is allowed.
                        // Otherwise MainActivity finishes only if none of the five other windows
                        // reports that it is showing.
                        if (UserManager.s_bEnableAppMan && MainActivity.s_appInfos_home.size()>0)
                        {
                            if (MainActivity.TopIsAllowApp(MainActivity.s_strTopPackNameBeforeReload))
                                s_Activity.moveTaskToBack(true);
                        }
                        else
                        {
                            if (!wndSetting.s_bShowing && !wndAppPlan.s_bShowing && !wndHelp.s_bShowing && !wndSettingMore.s_bShowing && !wndUsage.s_bShowing)
                                act.MyFinish();
                        }
                        break;
                }
            }
        });
        m_bt2 = (Button) m_rootView.findViewById(R.id.button_2);
        // Same routing as button 1 for the blocking types. For the time limit it grants extra time
        // instead of only stepping aside.
        m_bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_nCurClickButton = M_Button2;
                switch (s_nMsgType) {
                    case KidsMonitor.M_MonitorEndByDisableTime:
                    case KidsMonitor.M_MonitorEndByInterval:
                    case KidsMonitor.M_MonitorEndByCounts:
                        showPwdDlg(WndMessage.M_PwdDlg_Check, s_Activity);
                        //重要：密码没输入前，不应关闭
                        try {
                            Field field = this.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(this, false);
                            s_this.dismiss();
                        } catch (Exception e) {
                        }
                        break;
                    case KidsMonitor.M_MonitorEndByTimeLimit:
                        s_handler.removeMessages(0);
                        s_this.dismiss();
                        // For example, 42 seconds left becomes 222, and that value goes to
                        // StartShow.
                        s_nCountDown += 180;
                        MainActivity.s_wndTP.StartShow((int) s_nCountDown);
                        if (UserManager.s_bEnableAppMan && MainActivity.s_appInfos_home.size()>0){
                            if (MainActivity.TopIsAllowApp(MainActivity.s_strTopPackNameBeforeReload))
                                s_Activity.moveTaskToBack(true);
                        }
                        else
                        {
                            MainActivity act = (MainActivity) s_Activity;
                            if (!wndSetting.s_bShowing && !wndAppPlan.s_bShowing && !wndHelp.s_bShowing && !wndSettingMore.s_bShowing && !wndUsage.s_bShowing)
                                act.MyFinish();
                        }

                        break;
                }
            }
        });

        m_btShare=(ImageView)m_rootView.findViewById(R.id.imageView_share);
        // Records M_ClickShare and asks for the password. The icon is hidden right after being
        // wired, so it only responds if something makes it visible again.
        m_btShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_nCurClickButton = M_ClickShare;
                showPwdDlg(WndMessage.M_PwdDlg_Check, s_Activity);
            }
        });
        m_btShare.setVisibility(View.GONE);

        m_btStat=(ImageView)m_rootView.findViewById(R.id.imageView_stat);
        // Opens the usage window when MainActivity reports usage permission; otherwise it requests
        // that permission with a message.
        m_btStat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((MainActivity)s_Activity).hasUsagePermission())
                {
                    ((MainActivity)s_Activity)._wndUsage.ShowDialog();
                }
                else
                {
                    MainActivity.RequestAppUsage("查看使用统计需要您的授权");
                }
            }
        });
        // Below API 21 (LOLLIPOP) the statistics icon is hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            m_btStat.setVisibility(View.GONE);
        }
        // The handler is static, so the null check makes every instance share one handler. Message
        // 0 is the only tick code it handles.
        if (s_handler == null) {
            s_handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // While MainActivity is not started, the tick keeps running without touching
                    // the views. For the time limit it still counts down, and it saves the monitor
                    // with false only when the count reaches exactly 0. Every type reposts the
                    // tick here.
                    if (!MainActivity.s_bStarted)
                    {
                        s_handler.removeMessages(0);
                        if (s_nMsgType == KidsMonitor.M_MonitorEndByTimeLimit) {
                            s_nCountDown -= 1;
                            if (s_nCountDown ==0) {
                                ((MainActivity) s_Activity).m_TimeMonitor.SaveMonitor(false);
                            }
                        }
                        s_handler.sendEmptyMessageDelayed(0, 1000);
                        return;
                    }
                    switch (msg.what) {
                        case 0:
                            // Removing pending ticks before reposting keeps at most one in the
                            // queue, even when OnMessageReload has also posted one.
                            s_handler.removeMessages(0);
                            switch (s_nMsgType) {
                                // The counts case has no countdown, so the tick ends here and is
                                // not reposted.
                                case KidsMonitor.M_MonitorEndByCounts:
                                    break;
                                case KidsMonitor.M_MonitorEndByTimeLimit:
                                    // For example, with 1 second left the text shows 0. The dialog
                                    // then closes, the monitor is saved with false and the lock
                                    // window opens. Any positive value reposts the tick one second
                                    // later.
                                    s_nCountDown -= 1;
                                    s_this.m_txtMsg2.setText("倒计时:  " + s_nCountDown + "秒。");


                                    if (s_nCountDown <= 0) {
                                        s_this.dismiss();
                                        ((MainActivity) s_Activity).m_TimeMonitor.SaveMonitor(false);
                                        ((MainActivity) s_Activity)._wndLock.ShowDialog();
                                    } else {
                                        s_handler.sendEmptyMessageDelayed(0, 1000);
                                    }
                                    break;
                                case KidsMonitor.M_MonitorEndByInterval:
                                    // Re-reading the remaining time each tick picks up changes
                                    // made elsewhere. For example, 125 seconds shows as 2 minutes
                                    // 5 seconds; at 0 or below the dialog closes and monitoring
                                    // restarts.
                                    s_nCountDown = UserManager.GetIntervalRemain();
                                    s_this.m_txtMsg1.setText("亲  间隔时间未到你的设置许可。");
                                    s_this.m_txtMsg2.setText("还需等待 " + s_nCountDown / 60 + "分" + s_nCountDown % 60 + "秒 才可使用。");

                                    if (s_nCountDown <= 0) {
                                        s_this.dismiss();
                                        Log.i("WndMessage:", "M_MonitorEndByInterval,StartMonitor");
                                        ((MainActivity) s_Activity).m_TimeMonitor.StartMonitor(true);
                                    } else {
                                        s_handler.sendEmptyMessageDelayed(0, 1000);
                                    }
                                    break;
                                case KidsMonitor.M_MonitorEndByDisableTime:
                                    // Polls NowIsAllowTime once a second and refreshes the next
                                    // allowed time. Once the current time is allowed, the dialog
                                    // closes and monitoring restarts.
                                    s_this.m_txtMsg2.setText("需在" + UserManager.GetRecentAllowTime() + " 才可使用。");

                                    if (UserManager.NowIsAllowTime()) {
                                        s_this.dismiss();
                                        Log.i("WndMessage:", "M_MonitorEndByDisableTime,StartMonitor");
                                        ((MainActivity) s_Activity).m_TimeMonitor.StartMonitor(true);
                                    } else {
                                        s_handler.sendEmptyMessageDelayed(0, 1000);
                                    }
                                    break;
                            }
                            break;
                    }
                }
            };
        }
    }
    /**
     * Only calls the superclass with the given theme. It sets up none of the views, listeners,
     * statics or handler that the other methods use.
     */
    public WndMessage(Context context, int theme)
    {
        super(context, theme);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(m_rootView);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }
    /**
     * Takes a String, so calls with a String set the layout's midTitle text rather than the
     * dialog's own window title.
     */
    public void setTitle(String title){
        midTitle.setText(title);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void ShowDialog(){
        s_bShowing=true;
        if (!isShowing()){

            try{
                if (UserManager.s_bEnableCall){
                    m_btCall.setVisibility(View.VISIBLE);
                }
                else{
                    m_btCall.setVisibility(View.INVISIBLE);
                }
                if (UserManager.s_bEnableSMS){
                    m_btSMS.setVisibility(View.VISIBLE);
                }
                else {
                    m_btSMS.setVisibility(View.INVISIBLE);
                }
            }
            catch (Exception ex){

            }

            try
            {
                Window window = getWindow();
                window.setGravity(Gravity.BOTTOM);

                WindowManager.LayoutParams lp = window.getAttributes();
                lp.x = 0;
                lp.gravity= Gravity.BOTTOM;
                // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices check
                // isFinishing alone. Showing a dialog on a finished activity makes the window
                // manager throw.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (!s_Activity.isDestroyed() && !s_Activity.isFinishing()) {
                        // Cleared before show, so the onStop of this showing resets the flags
                        // unless MyDismiss is used.
                        s_bMyDismiss = false;
                        this.show();
                    }
                    else{
                        Log.i("WndMessage Show","s_Activity.isFinishing()");
                    }
                }
                else{
                    if (!s_Activity.isFinishing()){
                        s_bMyDismiss=false;
                        this.show();
                    }
                    else
                        Log.i("WndMessage Show","s_Activity.isFinishing()");
                }

                // The window is stretched and its padding removed after show.
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                // The earlier lp.x and gravity changes are written back here together with the
                // full height.
                window.setAttributes(lp);
                window.getDecorView().setPadding(0, 0, 0, 0);
            }
            catch (Exception e){

            }

            // Called after the show attempt whether or not show ran.
            setFullScreenHideBar();
        }
    }
    /**
     * Works on the static s_this, so a constructor must have run first. Only the status bar is
     * hidden by the fullscreen flag; the action bar is hidden when one exists.
     */
    public static void setFullScreenHideBar(){
        View decorView = s_this.getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        ActionBar actionBar = s_this.getActionBar();
        if (actionBar != null)
            actionBar.hide();
    }

    @Override
    protected void onStart(){
        super.onStart();
        Log.i("WndMessage:", "onStart");
        s_bShowed=true;
        s_bMyDismiss=false;
    }
    @Override
    protected void onStop(){
        super.onStop();
        if (!s_bMyDismiss){
            Log.i("WndMessage:", "Dismiss:onStop");
            s_bShowed=false;
            s_bShowing=false;
        }
        else
        {
            Log.i("WndMessage:", "MyDismiss:onStop");
        }
        s_bMyDismiss=false;
    }

    /**
     * Rebinds s_this and checks whether the block still applies. If it has already ended, the
     * flags are cleared, the tick stops and monitoring restarts instead of showing. Otherwise the
     * texts are filled and, except for counts, a tick is posted one second later. For a type no
     * case matches, the dialog shows with its earlier texts.
     */
    public void OnMessageReload(){
        s_this = this;
        s_bShowing = true;
        Calendar c = Calendar.getInstance();
        // Compared with UserManager.m_nCurrentDay to detect a new day. For example, day 365
        // against day 1 across a year end also counts as different.
        int nDay = c.get(Calendar.DAY_OF_YEAR);
        setTitle("爱护成长");
        setIcon(android.R.drawable.ic_dialog_alert);
        switch (s_nMsgType) {
            case KidsMonitor.M_MonitorEndByDisableTime:
                if (UserManager.NowIsAllowTime()) {
                    dismiss();
                    s_bShowing = false;
                    s_bShowed = false;

                    s_handler.removeMessages(0);
                    Log.i("WndMessage:", "M_MonitorEndByDisableTime,But NowIsAllowTime, StartMonitor");
                    ((MainActivity) s_Activity).m_TimeMonitor.StartMonitor(true);
                    s_handler.removeMessages(0);
                    return;
                }
                setTitle("时段不适合");
                m_bt1.setText("退出APP");
                m_bt2.setText("时间管理");

                m_txtMsg1.setText("亲  现在不在设置的许可时间内。");
                m_txtMsg2.setText("需在" + UserManager.GetRecentAllowTime() + " 才可使用。");
                m_txtMsg3.setText("");

                s_handler.removeMessages(0);
                s_handler.sendEmptyMessageDelayed(0, 1000);
                break;
            case KidsMonitor.M_MonitorEndByInterval: {
                // The remaining interval is read again here. For example, 0 means the wait is
                // already over, so monitoring restarts at once.
                s_nCountDown = UserManager.GetIntervalRemain();
                if (s_nCountDown<=0)
                {
                    s_bShowing = false;
                    s_bShowed = false;
                    s_handler.removeMessages(0);
                    dismiss();
                    Log.i("WndMessage:", "M_MonitorEndByInterval,But GetIntervalRemain=0,StartMonitor");
                    ((MainActivity) s_Activity).m_TimeMonitor.StartMonitor(true);
                    return;
                }
                setTitle("保护眼睛");
                m_bt1.setText("退出APP");
                m_bt2.setText("时间管理");

                m_txtMsg1.setText("亲  间隔时间未到你的设置许可。");
                m_txtMsg2.setText("还需等待 " + s_nCountDown / 60 + "分" + s_nCountDown % 60 + "秒 才可使用。");
                m_txtMsg3.setText("");

                s_handler.removeMessages(0);
                s_handler.sendEmptyMessageDelayed(0, 1000);
                break;
            }
            case KidsMonitor.M_MonitorEndByCounts:
                if (nDay != UserManager.m_nCurrentDay) {
                    MainActivity.s_nPwdContinueErrorCount = 0;//不同天自动解除，并不是不能再次输入密码了
                    s_bShowing = false;
                    s_bShowed = false;
                    dismiss();
                    s_handler.removeMessages(0);
                    Log.i("WndMessage:", "M_MonitorEndByCounts,But not same day,StartMonitor");
                    ((MainActivity) s_Activity).m_TimeMonitor.StartMonitor(true);
                    return;
                }
                // For example, with 3 allowed and 2 used the daily limit is not actually reached,
                // so monitoring restarts instead of blocking.
                if (UserManager.m_nCountsOneDay > UserManager.m_nCountsUsedToday) {
                    s_bShowing = false;
                    s_bShowed = false;
                    dismiss();
                    s_handler.removeMessages(0);
                    Log.i("WndMessage:", "M_MonitorEndByCounts,But not limit count more,StartMonitor again");
                    ((MainActivity) s_Activity).m_TimeMonitor.StartMonitor(true);
                    return;
                }
                setTitle("许可次数");
                m_bt1.setText("退出APP");
                m_bt2.setText("时间管理");
                // This point is reached only when the used count is at least the allowance, so the
                // allowance is shown as the number used.
                m_txtMsg1.setText("亲  今日已经使用 " + UserManager.m_nCountsOneDay + "次。");
                m_txtMsg2.setText("需明日才可使用。");
                m_txtMsg3.setText("");
                break;
            case KidsMonitor.M_MonitorEndByTimeLimit:
                // Covers a reload that arrives after the countdown already reached 0, for example
                // one the tick finished while MainActivity was not started.
                if (s_nCountDown <= 0) {
                    s_bShowing = false;
                    s_bShowed = false;
                    dismiss();
                    s_handler.removeMessages(0);
                    Log.i("WndMessage:", "M_MonitorEndByTimeLimit,But s_nCountDown<=0,StartMonitor");
                    ((MainActivity) s_Activity).m_TimeMonitor.StartMonitor(true);
                    return;
                }
                setTitle("该休息了");
                m_bt1.setText("好吧");
                // The "3 minutes" label matches the 180 seconds that button 2 adds to
                // s_nCountDown.
                m_bt2.setText("让我再用3分钟");
                m_txtMsg1.setText("亲  本次使用时间已到设置限制。");
                m_txtMsg2.setText("倒计时:  " + s_nCountDown + "秒。");
                m_txtMsg3.setText("");
                s_handler.removeMessages(0);
                s_handler.sendEmptyMessageDelayed(0, 1000);
                break;
        }
        setCancelable(false);
        ShowDialog();
    }
    /**
     * Stores the type before anything reads it. For the time limit, it saves the monitor with true
     * and resets the countdown to 60 seconds. The dialog shows at once only when MainActivity is
     * created and on top; otherwise a flag is set and MainActivity reloads with a 3000 ms delay.
     */
    public void OnMessage(int nMessageType,Activity act){
        s_bShowing=true;
        s_nMsgType =nMessageType;
        switch (s_nMsgType){
            case KidsMonitor.M_MonitorEndByCounts:
                Log.i("WndMessage", "OnMessage:M_MonitorEndByCounts");
                break;
            case KidsMonitor.M_MonitorEndByInterval:
                Log.i("WndMessage", "OnMessage:M_MonitorEndByInterval");
                break;
            case KidsMonitor.M_MonitorEndByDisableTime:
                Log.i("WndMessage", "OnMessage:M_MonitorEndByDisableTime");
                break;
            case KidsMonitor.M_MonitorEndByTimeLimit:
                Log.i("WndMessage", "OnMessage:M_MonitorEndByTimeLimit");
                ((MainActivity)s_Activity).m_TimeMonitor.SaveMonitor(true);
                s_nCountDown = 60;
                break;
        }
        if (MainActivity.s_bCreated && MainActivity.IamTopActivity())
            OnMessageReload();
        else{
            MainActivity.s_bReloadActivityAsTimeLimit = true;
            Log.i("WndMessage", "reLoadActivity");
            ((MainActivity)s_Activity).reLoadActivity(3000);
        }
    }

    /**
     * Declared here but created in the constructor, at most once across all instances.
     */
    private static Handler s_handler;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回、主页、菜单键不交给对话框处理
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_MENU) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Callback shape for reporting a chosen item index and a dismissal.
     */
    public interface QuestionDialogInterface {

        public void onItemClick(int index );

        public void dismisss();
    }
    public QuestionDialogInterface mListener;
}
