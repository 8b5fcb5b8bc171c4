/*
 * Shows a lock dialog; its login button dismisses it and restarts MainActivity's time monitor with
 * StartMonitor(true). ShowDialog anchors it at the bottom with full height and shows it only while
 * the host activity is alive. onKeyDown swallows the back, home and menu keys. Static flags track
 * the showing state as in the other dialogs.
 */
package com.example.gj_win8.ahcz;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.TextView;

public class wndLock extends AlertDialog {
    private View m_rootView;
    private TextView midTitle;
    private Button mButtonLogin;


    public QuestionDialogInterface mListener;
    static wndLock s_this;
    public static boolean s_bShowing = false,s_bShowed=false;
    public static boolean s_bMyDismiss=false;
    public static Activity s_Activity;
    /**
     * Overloads setTitle for String so a title goes into the layout's midTitle view; only the
     * one-argument constructor sets that view.
     */
    public void setTitle(String strTitle)
    {
        midTitle.setText(strTitle);

    }

    public interface QuestionDialogInterface
    {
        void  dismisss();
        void onItemClick(int position);
    }

    public wndLock(Context context, int theme) {
        super(context, theme);

    }

    /**
     * The context must be a MainActivity, because the login handler casts s_Activity to reach the
     * time monitor.
     */
    public wndLock(Context context) {
        super(context, R.style.MyDialog);
        s_this = this;
        s_Activity = (Activity)context;

        //获取自定义的dialog布局文件View
        m_rootView = LayoutInflater.from(context).inflate(R.layout.wndlock_dlgview,
                null, false);


        midTitle=(TextView) m_rootView.findViewById(R.id.midTitle);

        mButtonLogin = (Button) (m_rootView.findViewById(R.id.button_login));
        mButtonLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This is a plain dismiss, so onStop clears both showing flags before monitoring
                // restarts.
                s_this.dismiss();


                Log.i("WndLock:","mButtonLogin,StartMonitor");
                ((MainActivity)s_Activity).m_TimeMonitor.StartMonitor(true);

            }
        });

    }

    @Override
    protected void  onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(m_rootView);
        // Runs inside the first show(), so on the first show this true replaces the false from
        // ShowDialog. Later opens keep the false.
        setCancelable(true);
        setCanceledOnTouchOutside(false);

    }

    /**
     * Closes the dialog while onStop leaves s_bShowing and s_bShowed set. Unlike the login button,
     * it does not restart the monitor.
     */
    public void MyDismiss()
    {
        s_bMyDismiss = true;
        dismiss();
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void ShowDialog()
    {
        // Raised even if the dialog is already up. Unlike the other dialogs, the icon and
        // cancelable are set only when it is not showing.
        s_bShowing=true;
        try {
            if (!isShowing()) {

                setIcon(android.R.drawable.ic_dialog_alert);
                setCancelable(false);

                Window window = getWindow();
                window.setGravity(Gravity.BOTTOM);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.x = 0; // 位置
                lp.gravity = Gravity.BOTTOM;
                // isDestroyed needs API 17, so older devices test only isFinishing before show().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if(  s_Activity.isDestroyed() ||  s_Activity.isFinishing())
                        Log.i("WndLock Show", "s_Activity.isFinishing()");
                    else {
                        s_bMyDismiss = false;
                        show();
                    }
                } else {
                    if(  s_Activity.isFinishing())
                        Log.i("WndLock Show", "s_Activity.isFinishing()");
                    else {
                        s_bMyDismiss = false;
                        show();
                    }

                }
                // Applied after show() so the window takes full height at the bottom with no decor
                // padding.
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                window.getDecorView().setPadding(0, 0, 0, 0);
            }
        }catch(Exception ex)
        {
            s_bShowing = isShowing();
        }
    }

    /**
     * 启动事件
     */
    @Override
    protected void onStart()
    {
        // s_bShowed is set only after the base onStart has run.
        Log.i("wndLock:", "onStart");
        super.onStart();
        s_bShowed=true;
    }

    /**
     * 停止事件
     */
    @Override
    protected void onStop()
    {
        Log.i("wndLock:", "onStop");
        super.onStop();
        // 如果不是我自己调用dismiss()导致的onStop事件触发,就清除s_bShowing标志
        if(!s_bMyDismiss) {
            Log.i("wndLock:", "Dismiss:onStop");

            s_bShowed=false;
            s_bShowing = false;

        } else {
            Log.i("wndLock:", "MyDismiss:onStop");
        }
        // Reset so that a later stop clears the flags unless MyDismiss runs again.
        s_bMyDismiss = false;
    }

    /**
     * 屏蔽返回、Home和菜单按钮
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super skips the dialog's default key-down handling for
        // these keys, and that handling is where back-press tracking starts.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME ||  keyCode == KeyEvent.KEYCODE_MENU ) {

            return false;
        }

        return super.onKeyDown(keyCode, event);
    }
}
