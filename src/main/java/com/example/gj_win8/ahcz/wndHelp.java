/*
 * Shows the parent-information dialog, in which several text rows each open a fixed explanatory
 * message. One row shows the hardware ID and maker, and a button opens the extra-settings window.
 * ShowDialog pauses MainActivity's time monitor before showing, and the back image and the back
 * key both dismiss and restart it with StartMonitor(false). On Android 5.0 and later, opening it
 * also turns UserManager.s_bEnableAppMan off when MainActivity reports no usage permission. Static
 * flags and latest-instance references track the showing state as in the other dialogs.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class wndHelp extends  AlertDialog {
    private View m_rootView;
    /**
     * All of these are set by the one-argument constructor. setTitle also writes m_tvBuyInfo, so
     * that field must be in place before any title is set.
     */
    private TextView midTitle,m_tvTimeNote,m_tvMore,m_tvAvoidBadInfo,m_tvHelpStudy,m_tvUninstallInfo,m_tvBuyInfo;
    private ImageView m_ivBack;
    private Button m_btSetMore;

    public QuestionDialogInterface mListener;
    static wndHelp s_this;
    public static boolean s_bShowing = false,s_bShowed=false;
    public static boolean s_bMyDismiss=false;
    public static Activity s_Activity;

    /**
     * Overloads setTitle for String, so the literal in ShowDialog lands here. On every open it
     * also refreshes the ID row from UserManager.GetHardwareID() and Build.MANUFACTURER.
     */
    public void setTitle(String strTitle)
    {
        midTitle.setText(strTitle);

        String strID =  UserManager.GetHardwareID();
        m_tvBuyInfo.setText("本机ID："+strID+"\n厂商："+ Build.MANUFACTURER);
    }

    public interface QuestionDialogInterface
    {
        void  dismisss();
        void onItemClick(int position);
    }

    public wndHelp(Context context, int theme) {
        super(context, theme);

    }

    /**
     * The context must be a MainActivity, because the listeners cast s_Activity to reach its time
     * monitor and its settings window.
     */
    public wndHelp(Context context) {
        super(context, R.style.MyDialog);
        s_this = this;
        s_Activity = (Activity)context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //获取自定义的dialog布局文件View
        m_rootView = LayoutInflater.from(context).inflate(R.layout.wndhelp_dlgview,
                null, false);

        midTitle=(TextView) m_rootView.findViewById(R.id.midTitle);


        m_tvTimeNote=(TextView) m_rootView.findViewById(R.id.textView_TimeNote);
        m_tvTimeNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each information row opens its own support-library alert with a fixed message
                // and an OK button that only closes that alert; this dialog stays open underneath.
                new android.support.v7.app.AlertDialog.Builder(s_Activity).setTitle("关于时间管理")
                        .setMessage("1.时间管理的全过程设计都充分考虑了孩子的感受和对孩子的尊重，任何时间控制节点我们都进行详细的提示，确保孩子乐于接受。\n" +
                                "2.在正常使用情况下，如果关闭屏幕，意味着孩子没有使用了，计时就会停止；当重新进入屏幕开始使用，又会从原来暂停的时间开始计时。\n" +
                                "3.无论控制得如何严格，App可以被卸载，所以需要家长和孩子多沟通对时间管理和应用计划的设定达成共识，因为本App对孩子的好处是显而易见的！")
                        .setPositiveButton("确定", null).show();

            }
        });

        m_tvMore=(TextView) m_rootView.findViewById(R.id.textView_More);
        m_tvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new android.support.v7.app.AlertDialog.Builder(s_Activity).setTitle("更多信息")
                        .setMessage("   亲，请访问www.family-support.example获得更多支持和信息。")
                        .setPositiveButton("确定", null).show();

            }
        });

        m_tvAvoidBadInfo=(TextView) m_rootView.findViewById(R.id.textView_avoidBadInfo);
        m_tvAvoidBadInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new android.support.v7.app.AlertDialog.Builder(s_Activity).setTitle("如何避免不良信息和孩子任意下载?")
                        .setMessage("   不良信息往往来自于不好的App和浏览到不好的网页，所以请到[应用计划]中设置孩子允许的应用，" +
                                "不要把[应用市场]和[浏览器]加入允许应用，这样就避免了污染源。")
                        .setPositiveButton("确定", null).show();
            }
        });


        m_tvHelpStudy=(TextView) m_rootView.findViewById(R.id.textView_Study);
        m_tvHelpStudy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new android.support.v7.app.AlertDialog.Builder(s_Activity).setTitle("如何助力孩子的学习 ?")
                        .setMessage("   请到[应用计划]中添加，比如对于上小学的孩子，您可以设置第1次使用英语学习的App，第2次使用数学学习的App；" +
                                "这样孩子必须按您设定的顺序使用。")
                        .setPositiveButton("确定", null).show();
            }
        });


        m_tvUninstallInfo=(TextView) m_rootView.findViewById(R.id.textView_Uninstall);
        m_tvUninstallInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new android.support.v7.app.AlertDialog.Builder(s_Activity).setTitle("关于卸载? ")
                        .setMessage("   确实，孩子可以卸载，但是卸载之后家长就知道了；\n  其次，如果孩子卸载后重新安装，那么设置的密码必然和家长的不一样；\n  这种情况需要家长和孩子多沟通，因为本App对孩子的好处是显而易见的！")
                        .setPositiveButton("确定", null).show();

            }
        });

        m_tvBuyInfo=(TextView) m_rootView.findViewById(R.id.textView_BuyInfo);

        m_ivBack = (ImageView) (m_rootView.findViewById(R.id.imageViewBack));
        m_ivBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // After closing, this restarts the monitor that ShowDialog paused. The argument
                // here is false, while the lock screen's login passes true.
                s_this.dismiss();

                ((MainActivity)s_Activity).m_TimeMonitor.StartMonitor(false);
            }
        });

        m_btSetMore = (Button) (m_rootView.findViewById(R.id.button_setMore));
        m_btSetMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                MainActivity act = (MainActivity)(s_Activity);
                // Opens the settings window on top of this one without closing it.
                act._wndSettingMore.ShowDialog();


            }
        });

    }

    @Override
    protected void  onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        // A very large minimum width stretches the content to the full window width.
        m_rootView.setMinimumWidth(10000);

        // Runs inside the first show(), so on the first show the cancelable true set just below
        // replaces the false from ShowDialog. Later opens keep the false.
        setContentView(m_rootView);
        setCancelable(true);
        setCanceledOnTouchOutside(false);

    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void ShowDialog()
    {
        s_bShowing=true;
        // The monitor is paused inside the try, and it is paused even when the dialog is already
        // showing. If the pause throws, the show is skipped and s_bShowing is reset from
        // isShowing().
        try {
            ((MainActivity)s_Activity).m_TimeMonitor.Pause();
            setIcon(android.R.drawable.ic_dialog_info);
            setCancelable(false);

            // Through the overload, this also refreshes the hardware ID row.
            setTitle("家长须知");
            //显示
            if (!isShowing()) {

                Window window = getWindow();
                window.setGravity(Gravity.BOTTOM);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.x = 0; // 位置
                lp.gravity = Gravity.BOTTOM;
                // isDestroyed needs API 17, so older devices test isFinishing alone before show().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if(  s_Activity.isDestroyed() ||  s_Activity.isFinishing())
                        Log.i("wndHelp Show", "s_Activity.isFinishing()");
                    else {
                        s_bMyDismiss = false;
                        show();
                    }
                } else {
                    if(  s_Activity.isFinishing())
                        Log.i("wndHelp Show", "s_Activity.isFinishing()");
                    else {
                        s_bMyDismiss = false;
                        show();
                    }

                }
                // Set after show() so the window fills the full height at the bottom with no decor
                // padding.
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                window.getDecorView().setPadding(0, 0, 0, 0);

                // Checked only when the dialog was not already up. It can turn s_bEnableAppMan off
                // but never turns it back on.
                if(Build.VERSION.SDK_INT  >=  Build.VERSION_CODES.LOLLIPOP) {

                    MainActivity theAct=( MainActivity)s_Activity;
                    if (theAct.hasUsagePermission() == false) {
                        UserManager.s_bEnableAppMan = false;
                    }
                }


            }
        }catch(Exception ex)
        {
            s_bShowing = isShowing();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // The back key repeats the back image's close-and-restart, and the default key handling
        // still runs afterwards.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {   // 返回键
           s_this.dismiss();
           ((MainActivity)s_Activity).m_TimeMonitor.StartMonitor(false);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 启动事件
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        Log.i("wndHelp:", "onStart");
        s_bShowed=true;
    }

    /**
     * 停止事件
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // 如果不是我自己调用dismiss()导致的onStop事件触发,就清除s_bShowing标志
        if(!s_bMyDismiss) {
            Log.i("wndHelp:", "Dismiss:onStop");

            s_bShowed=false;
            s_bShowing = false;
        } else {
            Log.i("wndHelp:", "MyDismiss:onStop");
        }
        // Reset so that only the next MyDismiss call keeps the flags raised.
        s_bMyDismiss = false;
    }

    /**
     * Closes the dialog while keeping the showing flags set. Unlike the back paths, it does not
     * restart the time monitor.
     */
    public void MyDismiss()
    {
        s_bMyDismiss = true;
        dismiss();
    }
}
