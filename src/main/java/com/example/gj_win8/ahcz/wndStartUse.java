/*
 * Full-screen "start using" dialog for MainActivity. It shows how many times the device has been
 * used today and how much of the session is left. It lets the user start or resume monitored use,
 * or exit the app after entering the parent password. Static fields hold the last constructed
 * instance and its Activity, so the nested listeners and the static methods act on that instance.
 * ShowDialog fills the title from GetInfo and shows the dialog only when MainActivity is created
 * and on top; otherwise it asks the activity to reload. onStart pauses the time monitor, onStop
 * clears the shown flags unless MyDismiss caused the stop, and Back, Home and Menu key presses are
 * swallowed.
 */
package com.example.gj_win8.ahcz;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * 开始使用对话框
 * 屏蔽返回、Home、菜单键
 */
public class wndStartUse extends AlertDialog {
    private View m_rootView;
    public QuestionDialogInterface mListener;
    private TextView midTitle;
    LinearLayout m_layout_exitApp;
    private Button mButtonLogin;
    private Button m_btLogin;
    /**
     * s_bShowing is set as soon as ShowDialog is called. Like s_bShowed, which onStart sets, it is
     * cleared in onStop unless the stop came from MyDismiss.
     */
    public static boolean s_bShowing = false;
    public static boolean s_bShowed = false;
    /**
     * Set only by MyDismiss for the dismiss it triggers; onStop reads and resets it, and
     * ShowDialog resets it before each show.
     */
    public static boolean s_bMyDismiss = false;
    /**
     * Set only by the one-argument constructor, so the listeners and setFullScreenHideBar act on
     * whichever dialog was constructed most recently that way.
     */
    static wndStartUse s_this;
    public static Activity s_Activity;

    public interface QuestionDialogInterface {
        void onItemClick(int which);
        void dismisss();
    }

    public void setTitle(String title) {
        midTitle.setText(title);
    }

    //显示对话框，需要输入用户密码
    private static void showPwdDlg(final int pwdType, final Activity act) {

        // After 8 wrong entries in a row the password dialog is not shown at all; this method
        // resets the count only on a correct entry.
        if(MainActivity.s_nPwdContinueErrorCount>=8){
            MainActivity.ShowSpecialToast(s_Activity,"密码连续错误超过8次，次日才可再试！");
            return;
        }

        AlertDialog.Builder dlgPwd=new AlertDialog.Builder(act);
        final View viewDlg= LayoutInflater.from(act).inflate(R.layout.layout_pwd,null);
        dlgPwd.setTitle("请输入家长管理密码:");
        dlgPwd.setIcon(android.R.drawable.ic_dialog_info);
        dlgPwd.setView(viewDlg);
        dlgPwd.setCancelable(false);

        //确认
        dlgPwd.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText pwdEdit=(EditText)viewDlg.findViewById(R.id.password_edit);
                String strPwd=pwdEdit.getText().toString().trim();
                // The entry is trimmed and then matched exactly against the stored password, so
                // spaces typed before or after it do not matter.
                if(strPwd.contentEquals(UserManager.m_strPassword)){

                    MainActivity.s_nPwdContinueErrorCount=0;
                    //密码正确，相关操作

                    //先关闭本对话框
                    s_this.dismiss();

                    //退出本APP
                    ((MainActivity) act).ExitApp();
                }else{

                    MainActivity.s_nPwdContinueErrorCount=MainActivity.s_nPwdContinueErrorCount+1;
                    MainActivity.ShowSpecialToast(s_Activity,"密码错误！");
                }
            }
        });

        //取消
        dlgPwd.setNegativeButton("取消", null);

        dlgPwd.create().show();
    }

    public wndStartUse(Context context) {
        super(context, R.style.MyDialog);
        s_this = this;
        // The cast throws if the context is not an Activity, and the listeners further cast
        // s_Activity to MainActivity.
        s_Activity = (Activity) context;
        m_rootView = LayoutInflater.from(context).inflate(R.layout.layout_wndstartuse, null, false);

        //标题
        midTitle = (TextView) m_rootView.findViewById(R.id.midTitle);
        m_layout_exitApp= (LinearLayout) m_rootView.findViewById(R.id.layout_exitApp);
        m_layout_exitApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPwdDlg(UserManager.M_PwdDlg_Check,s_Activity);
            try {
                Field field =  getClass().getSuperclass().getDeclaredField("mShowing");
                field.setAccessible(true);
                field.set(this, false);
                s_this.dismiss();
            }catch (Exception ex){

            }
            }
        });

        mButtonLogin = (Button) m_rootView.findViewById(R.id.button_login);
        mButtonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The dialog closes on every click, even when CanUse returns false and nothing else
               // happens.
               s_this.dismiss();

                // 点击开始使用，启动监控
                Log.i("mButtonLogin:", "mButtonLogin,StartMonitor");
                if (UserManager.CanUse()) {

                    // A true result from StartMonitor ends the click here; only when it returns
                    // false is the main toast shown and the code goes on to hand the screen back.
                    if(((MainActivity) s_Activity).m_TimeMonitor.StartMonitor(false)==false) {
                        ((MainActivity) s_Activity).ShowMainToast();
                    }else{
                        return;
                    }

                    // With app management on and a non-empty home app list, the task goes to the
                    // background only if the package on top before the reload is allowed;
                    // otherwise MainActivity finishes through MyFinish.
                    if (UserManager.s_bEnableAppMan && MainActivity.s_appInfos_home.size()>0) {

                        if(MainActivity.TopIsAllowApp(MainActivity.s_strTopPackNameBeforeReload)) {
                            s_Activity.moveTaskToBack(true);
                        }

                    } else {
                        ((MainActivity) s_Activity).MyFinish();
                    }
                    return;
                }


            }
        });

    }

    public wndStartUse(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(m_rootView);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    public String GetInfo(){
        // The used count is raised by one so the upcoming session shows as the next number; the
        // running-countdown branch shows the count as is.
        long nCounts=UserManager.m_nCountsUsedToday+1;

        String strInfo;
        if(KidsMonitor._bPauseTime){
            // While paused, the pause length is added to the start time, so only unpaused time
            // counts. Example: 30-minute session started at 0 s, paused at 600 s, now 900 s gives
            // tmPaused 300 s, tmSpan 600 s, and tmSpanSec 1800 - 600 = 1200, shown as 20分0秒.
            long tmPaused=System.currentTimeMillis()-KidsMonitor.s_dtPauseTime;

            mButtonLogin.setText("继续使用");
            long tmSpan=System.currentTimeMillis()-(KidsMonitor.s_dtStartTime+tmPaused);
            long tmSpanSec=UserManager.m_nMinutesOnce *60-tmSpan/1000;
            strInfo= "今日第 " +nCounts + " 次，\n 本次剩余时间 " + (tmSpanSec/60)+"分"+(tmSpanSec%60)+"秒。";
        }else if(wndTimePrompt.IsRunning()) {
            // While the countdown prompt runs, the remaining seconds come straight from its
            // counter, e.g. 125 shows as 2分5秒.
            strInfo= "今日第 " +UserManager.m_nCountsUsedToday + " 次，\n 本次剩余时间 " + (wndTimePrompt.s_nCountDown/60)+"分"+(wndTimePrompt.s_nCountDown%60)+"秒。";
            mButtonLogin.setText("继续使用");

        } else {

            boolean bAutoStartApp=false;
            // Any failure to read the preference leaves bAutoStartApp false, so the fresh-session
            // text is shown.
            try{
                SharedPreferences spc = s_Activity.getSharedPreferences("AutoStartApp", Context.MODE_PRIVATE);
                bAutoStartApp = spc.getBoolean("AutoStartApp", false);
            }catch (Exception ex){

            }

            if (bAutoStartApp) {
                mButtonLogin.setText("继续使用");
                // The session length less the elapsed monitor time in milliseconds, e.g. 30
                // minutes with 90000 ms elapsed gives 1710 s, shown as 28分30秒.
                long tmSpanSec = UserManager.m_nMinutesOnce * 60-UserManager.m_nMonitorElapsedTime/1000;
                strInfo= "今日第 " + nCounts+ " 次，\n 本次剩余时间 " + (tmSpanSec / 60) + "分" + (tmSpanSec % 60) + "秒。";
            } else {
                // 点击开始使用，启动监控
                mButtonLogin.setText("开始使用");
                strInfo= "今日第 " + nCounts+ " 次，\n 本次剩余时间 " + UserManager.m_nMinutesOnce+"分钟";
            }
        }

        return strInfo;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void ShowDialog() {
        s_bShowing = true;
        // Showing is tried only while MainActivity exists and is the top activity; otherwise a
        // flag marks the reload as coming from this dialog and the activity reloads after 3000 ms.
        if(MainActivity.s_bCreated && MainActivity.IamTopActivity()) {
            try {
                // A call while already showing returns here, so the title and window size are not
                // refreshed and setFullScreenHideBar is not called.
                if (this.isShowing()) {
                    return;
                }
                this.setIcon(android.R.drawable.ic_dialog_alert);
                this.setCancelable(false);

                // 让对话框显示在正下方
                Window window = this.getWindow();
                window.setGravity(Gravity.BOTTOM);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.x = 0;
                lp.gravity = Gravity.BOTTOM;

                // isDestroyed exists only from API 17, so older versions check isFinishing alone;
                // the two branches otherwise do the same.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (s_Activity.isFinishing() || s_Activity.isDestroyed()) {
                        Log.i("WndStartUse Show", "s_Activity.isFinishing()");
                    } else {

                        if (MainActivity.s_bACTION_USER_PRESENT) {
                            MainActivity.s_bACTION_USER_PRESENT = false;

                            // After an unlock, a screen-off of 180 minutes or more clears the
                            // pause flag, so GetInfo shows a fresh or auto-start session instead
                            // of the paused remainder.
                            long tmSpanMin = (MainActivity.s_nActionUserPresentTime - MainActivity.s_nScreenOffTime) / 60000;
                            if (tmSpanMin >= 180) {
                                KidsMonitor._bPauseTime = false;
                            }
                        }

                        // GetInfo also relabels the login button as 开始使用 or 继续使用 to match the text
                        // it returns.
                        this.setTitle(GetInfo());

                        s_bMyDismiss = false;
                        this.show();
                    }
                } else {

                    if (s_Activity.isFinishing()) {
                        Log.i("WndStartUse Show", "s_Activity.isFinishing()");
                    } else {

                        if (MainActivity.s_bACTION_USER_PRESENT) {
                            MainActivity.s_bACTION_USER_PRESENT = false;

                            long tmSpanMin = (MainActivity.s_nActionUserPresentTime - MainActivity.s_nScreenOffTime) / 60000;
                            if (tmSpanMin >= 180) {
                                KidsMonitor._bPauseTime = false;
                            }
                        }

                        this.setTitle(GetInfo());
                        s_bMyDismiss = false;
                        this.show();
                    }
                }

                // Applied after show: full height, bottom gravity and no decor padding make the
                // window fill the screen height.
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;

                window.setAttributes(lp);
                window.getDecorView().setPadding(0, 0, 0, 0);

            } catch (Exception e) {
            }

            // Runs also when the try block threw, hiding the status bar and any action bar.
            setFullScreenHideBar();
        }else{
            MainActivity.s_bReloadActivityAsStartUse=true;
            Log.i("WndStartUse","reLoadActivity");
            ((MainActivity) s_Activity).reLoadActivity(3000);
        }
    }

    public static void setFullScreenHideBar() {
        // Static and bound to s_this, so it needs a constructed dialog and acts on the latest one.
        View decorView = s_this.getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        ActionBar actionBar = s_this.getActionBar();
        if (null != actionBar){
            actionBar.hide();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("wndStartUse:","onStart，KidsMonitor._bPauseTime="+KidsMonitor._bPauseTime);
        // Each start of the dialog pauses the time monitor, so session time does not run while
        // this screen is up.
        s_bShowed = true;
        ((MainActivity) s_Activity).m_TimeMonitor.Pause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A stop caused by MyDismiss keeps both flags set; any other stop, such as a plain dismiss
        // from a button, clears them.
        if(!s_bMyDismiss){
            Log.i("wndStartUse:","Dismiss:onStop");
            s_bShowed = false;
            s_bShowing = false;
        }else{
            Log.i("wndStartUse:","MyDismiss:onStop");
        }

        s_bMyDismiss = false;
    }

    public void  MyDismiss(){
        // Set before dismiss so that onStop, run during the dismiss, sees it.
        s_bMyDismiss = true;
        this.dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning false without calling super skips the dialog's default handling of these keys,
        // so Back does not close it.
        switch(keyCode) {

            case KeyEvent.KEYCODE_BACK:
                return false;

            case KeyEvent.KEYCODE_HOME:
                return false;

            case KeyEvent.KEYCODE_MENU:

                return false;
        }

        return super.onKeyDown(keyCode, event);
    }
}
