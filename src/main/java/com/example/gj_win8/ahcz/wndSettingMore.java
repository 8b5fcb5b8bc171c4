/*
 * Shows a bottom-anchored, full-height settings dialog where the user can toggle the call and SMS
 * options, open protection-related screens and set a new parent password. The constructor inflates
 * the layout and wires every control. ShowDialog then syncs the switches from UserManager through
 * setValues and shows the window unless the host activity is finishing or destroyed. Switch states
 * are written both to UserManager fields and to SharedPreferences files named after each key.
 * Static ignore flags stop code-driven switch changes from being saved as if the user made them,
 * and static show flags are set by ShowDialog and onStart and cleared in onStop unless MyDismiss
 * closed the dialog.
 */
package com.example.gj_win8.ahcz;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

public class wndSettingMore extends AlertDialog
{
    /**
     * Set to true as soon as ShowDialog starts, even when show() is then skipped or throws; only
     * onStop clears it.
     */
    public static boolean s_bShowing = false;
    /**
     * Becomes true once onStart runs, meaning the window actually appeared.
     */
    public static boolean s_bShowed = false;
    /**
     * Points at the instance most recently built with the one-argument constructor; the back arrow
     * and back key dismiss through it.
     */
    static wndSettingMore s_this;
    /**
     * When true at onStop, both show flags are kept; onStop resets it to false each time.
     */
    public static boolean s_bMyDismiss = false;
    public static Activity s_Activity;

    private TextView midTitle;
    public void setTitle(String title)
    {
        midTitle.setText(title);
    }

    ImageView m_ivBack;
    private View m_rootView;

    private Button m_btShowAutoStartSet;
    private Button m_btSetKillOneKey;
    TextView m_tvOneKeyKill;
    private Button m_btSetWhiteApp;
    Switch m_switchCall;
    /**
     * Set just before a programmatic setChecked so the listener's next call is swallowed and
     * nothing is persisted; the listener clears it on that call.
     */
    static boolean s_bSwitchCallIgnored = false;
    Switch m_switchSMS;
    static boolean s_bSwitchSMSIgnored = false;
    private Button m_btPwd;

    /**
     * The context is cast to Activity here, so a non-Activity context throws ClassCastException;
     * ShowDialog and the call switch further cast it to MainActivity.
     */
    public wndSettingMore(Context context)
    {
        super(context, R.style.MyDialog);
        s_this = this;
        s_Activity = (Activity) context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 加载Dialog页面
        m_rootView = LayoutInflater.from(context).inflate(R.layout.wndsettingmore_dlgview, null, false);

        midTitle = (TextView) m_rootView.findViewById(R.id.midTitle);
        m_ivBack = (ImageView) m_rootView.findViewById(R.id.imageViewBack);
        m_ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                s_this.dismiss();
            }
        });

        m_btShowAutoStartSet = (Button)m_rootView.findViewById(R.id.button_setAutoStart);
        m_btShowAutoStartSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.ShowAutoStartSetting();
            }
        });

        m_btSetKillOneKey = (Button)m_rootView.findViewById(R.id.button_oneKeyKill);
        m_btSetKillOneKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only two manufacturer checks lead to an action; for any other manufacturer the
                // click does nothing.
                String manu1 = android.os.Build.MANUFACTURER.toLowerCase();
                if (manu1.contains("vivo")) {
                    try {
                        // The flag is raised before the external screen is launched and rolled
                        // back in the catch if the launch throws; the toast below is shown in both
                        // cases.
                        MainActivity.s_bRequestUser = true;
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ComponentName comp = ComponentName.unflattenFromString("com.iqoo.secure/.ui.phoneoptimize.AddWhiteListActivity");
                        intent.setComponent(comp);
                        s_Activity.startActivity(intent);//跳转
                    } catch (Exception ex) {
                        MainActivity.s_bRequestUser = false;
                    }
                    MainActivity.ShowSpecialToast(s_Activity,"亲，选择加速白名单可避免 爱护成长 被一键结束和系统清理！");
                }
                else if(manu1.contains("xiaomi") || manu1.contains("oppo")){
                    try{
                        MainActivity.s_bRequestUser = true;
                        // The second branch opens KillSettingActivity inside the app, and both
                        // flags are rolled back if startActivity throws.
                        MainActivity.s_bMyOtherActivity = true;
                        KillSettingActivity.s_bBackReload = false;
                        Intent intent1 = new Intent(s_Activity, KillSettingActivity.class);
                        s_Activity.startActivity(intent1);
                    } catch (Exception ex) {
                        MainActivity.s_bRequestUser = false;
                        MainActivity.s_bMyOtherActivity = false;
                    }
                }
            }
        });

        String manu = android.os.Build.MANUFACTURER.toLowerCase();
        if(manu.contains("vivo")){
            m_btSetKillOneKey.setText("避免一键清理(加入白名单)");
        }
        else{
            m_btSetKillOneKey.setText("避免一键清理(应用加锁)");
        }

        m_tvOneKeyKill = (TextView) m_rootView.findViewById(R.id.textView_OneKeyKill);
        // The button and its explanation text are hidden together for two manufacturer checks and
        // shown for all others, regardless of the label set just above.
        if(manu.contains("vivo") || manu.contains("huawei") ){
            m_btSetKillOneKey.setVisibility(View.GONE);
            m_tvOneKeyKill.setVisibility(View.GONE);
        }else{
            m_btSetKillOneKey.setVisibility(View.VISIBLE);
            m_tvOneKeyKill.setVisibility(View.VISIBLE);
        }

        m_btSetWhiteApp = (Button)m_rootView.findViewById(R.id.button_setProtectApp);
        m_btSetWhiteApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.ShowPromptAvoidKill(s_Activity);
            }
        });

        m_switchCall = (Switch)m_rootView.findViewById(R.id.switch_call_enable);
        m_switchCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // A pending flag means setValues or the cancel handler changed the switch from
                // code, so the flag is consumed and nothing is written.
                if(s_bSwitchCallIgnored){
                    s_bSwitchCallIgnored = false;
                    return;
                }

                UserManager.s_bEnableCall = isChecked;

                // From API 21, turning the switch on without usage access opens a non-cancelable
                // prompt, but execution does not wait for it: true is persisted below right away.
                // Example: the user checks the switch, "EnableCall" is saved as true, and pressing
                // the negative button later saves false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    MainActivity theAct = (MainActivity)s_Activity;
                    if(isChecked && !theAct.hasUsagePermission()) {
                        AlertDialog.Builder dlg1 = new AlertDialog.Builder(s_Activity);
                        dlg1.setIcon(android.R.drawable.ic_dialog_info);
                        dlg1.setTitle("该功能需要您的授权");
                        dlg1.setCancelable(false);
                        dlg1.setMessage("亲，须启用 爱护成长 （允许访问App使用记录）\n\n现在授权？");
                        dlg1.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                MainActivity.s_bRequestUser = true;
                                try {
                                    ((MainActivity)s_Activity).startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 1101);
                                } catch (Exception ex) {
                                    // If the usage-access settings screen cannot be opened,
                                    // s_bRequestUser is reset so it doesn't stay raised.
                                    MainActivity.s_bRequestUser = false;
                                }

                            }
                        });
                        dlg1.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The flag is set only while UserManager still holds true, because
                                // then setChecked(false) changes the switch and fires the
                                // listener, which the flag swallows; the false value is then
                                // written directly.
                                if(UserManager.s_bEnableCall)
                                    s_bSwitchCallIgnored = true;
                                m_switchCall.setChecked(false);
                                UserManager.s_bEnableCall = false;
                                s_Activity.getSharedPreferences("EnableCall", Context.MODE_PRIVATE).edit().putBoolean("EnableCall", false).commit();
                            }
                        });
                        dlg1.show();
                    }
                }

                // commit() writes synchronously on the UI thread, so the stored value matches
                // UserManager when the listener returns.
                SharedPreferences sp = s_Activity.getSharedPreferences("EnableCall", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("EnableCall", UserManager.s_bEnableCall);
                editor.commit();
            }
        });

        m_switchSMS = (Switch)m_rootView.findViewById(R.id.switch_sms_enable);
        m_switchSMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(s_bSwitchSMSIgnored){
                    s_bSwitchSMSIgnored = false;
                    return;
                }

                UserManager.s_bEnableSMS = isChecked;
                SharedPreferences sp = s_Activity.getSharedPreferences("EnableSMS", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("EnableSMS", UserManager.s_bEnableSMS);
                editor.commit();
            }
        });

        m_btPwd = (Button)m_rootView.findViewById(R.id.button_pwd);
        m_btPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPwdDlg(s_Activity);
            }
        });
    }

    /**
     * Static so any activity can open it. The positive button trims the entered text and stores it
     * both in UserManager.m_strPassword and in the "Password" preference file, so blank input is
     * saved as an empty password; the negative button changes nothing.
     */
    public static void showPwdDlg(final Activity act) {
        AlertDialog.Builder dlgPwd = new AlertDialog.Builder(act);

        final View viewDlg =
                LayoutInflater.from(act).inflate(R.layout.layout_pwd, null);

        dlgPwd.setTitle("请输入新的家长管理密码:");
        dlgPwd.setIcon(android.R.drawable.ic_dialog_info);
        dlgPwd.setView(viewDlg);
        dlgPwd.setCancelable(false);

        dlgPwd.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                EditText pwdEdit = (EditText) viewDlg.findViewById(R.id.password_edit);
                UserManager.m_strPassword = pwdEdit.getText().toString().trim();

                SharedPreferences sp = act.getSharedPreferences("Password", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("Password", UserManager.m_strPassword);
                editor.commit();
            }
        });
        dlgPwd.setNegativeButton("取消", null);

        dlgPwd.create().show();
    }

    /******************* QuestionDialogInterface *****************************/
    public interface QuestionDialogInterface
    {
        void onItemClick(int nOper);
        void dismisss();
    }

    public QuestionDialogInterface mListener;
    /**
     * Unlike the one-argument constructor, this one only passes the theme to AlertDialog and
     * inflates no layout, sets no listeners and assigns none of the statics.
     */
    public wndSettingMore(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置Dialog全屏
        m_rootView.setMinimumWidth(10000);
        // 设置Dialog的内容视图
        setContentView(m_rootView);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Brings the switches in line with UserManager without saving anything. Example: s_bEnableCall
     * is true and the switch is off, so the flag is set, setChecked(true) fires the listener once,
     * and the listener clears the flag and returns. When the states already match, setChecked is
     * skipped, because the listener would not fire and the flag would stay set for the next real
     * toggle.
     */
    public void setValues()
    {
        s_bSwitchCallIgnored = false;
        if(UserManager.s_bEnableCall != m_switchCall.isChecked()) {
            s_bSwitchCallIgnored = true;
            m_switchCall.setChecked(UserManager.s_bEnableCall);
        }

        s_bSwitchSMSIgnored = false;
        if(UserManager.s_bEnableSMS != m_switchSMS.isChecked()) {
            s_bSwitchSMSIgnored = true;
            m_switchSMS.setChecked(UserManager.s_bEnableSMS);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void ShowDialog() {
        s_bShowing = true;

        // Any exception in this block, including a failed cast when s_Activity is not a
        // MainActivity, is swallowed and leaves s_bShowing true.
        try {
            ((MainActivity) s_Activity).m_TimeMonitor.Pause();

            setValues();
            setIcon(android.R.drawable.ic_dialog_info);
            setCancelable(false);
            setTitle("更多设置");
            // Window setup runs only when the dialog is not already visible; calling again while
            // shown just refreshes the switches and title.
            if (!isShowing()) {
                Window window = getWindow();
                window.setGravity(Gravity.BOTTOM);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.x = 0;
                lp.gravity = Gravity.BOTTOM;

                // Activity.isDestroyed only exists from API 17, so older devices check isFinishing
                // alone before show().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if(s_Activity.isDestroyed() || s_Activity.isFinishing())
                    {
                        Log.i("wndSettingMore Show", "s_Activity.isFinishing()");
                    }
                    else
                    {
                        s_bMyDismiss = false;
                        show();
                    }

                } else {
                    if(s_Activity.isFinishing())
                    {
                        Log.i("wndSettingMore Show", "s_Activity.isFinishing()");
                    }
                    else
                    {
                        s_bMyDismiss = false;
                        show();
                    }
                }
                // Applied after show(), once the window is set up, so the dialog fills the height,
                // anchored at the bottom.
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                window.getDecorView().setPadding(0, 0, 0, 0);
            }
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * The back key dismisses through s_this and is still passed on to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            s_this.dismiss();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("wndSettingMore:","onStart");
        s_bShowed = true;
    }

    @Override
    protected void onStop() {
        // A dismiss that did not come through MyDismiss clears both show flags; a MyDismiss close
        // leaves them set.
        super.onStop();
        if(!s_bMyDismiss)
        {
            Log.i("wndSettingMore:","Dismiss:onStop");
            s_bShowed = false;
            s_bShowing = false;
        }
        else
        {
            Log.i("wndSettingMore:","MyDismiss:onStop");
        }
        s_bMyDismiss = false;
    }

    /**
     * Closes the window while keeping s_bShowed and s_bShowing true, since onStop sees the flag
     * and skips clearing them.
     */
    public void MyDismiss() {
        s_bMyDismiss = true;
        dismiss();
    }
}
