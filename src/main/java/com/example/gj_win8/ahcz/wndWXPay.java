/*
 * Full-screen payment dialog that loads this device's pay page in a WebView, with the device's
 * hardware ID and manufacturer in the query string. ShowDialog shows the dialog and a progress
 * dialog, then starts the load. MyWebViewClient closes the progress dialog when a page finishes,
 * keeps navigation on the pay site, hands non-web links to the system, and closes the dialog with
 * a toast on a load error. The back image and the Back key close it, and the image also restarts
 * the time monitor. Static fields track the last instance and whether it is showing, as in the
 * start-use dialog.
 */
package com.example.gj_win8.ahcz;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 微信支付对话框
 */
public class wndWXPay extends AlertDialog {
    private View m_rootView;
    public QuestionDialogInterface mListener;
    private TextView midTitle;
    private ImageView m_ivBack;
    WebView m_webPay;
    public static boolean s_bShowing = false;
    public static boolean s_bShowed = false;
    public static boolean s_bMyDismiss = false;
    /**
     * Set by the one-argument constructor; the back image and the Back key dismiss whatever dialog
     * this refers to.
     */
    static wndWXPay s_this;
    public static Activity s_Activity;
    /**
     * Shown in ShowDialog on the Activity as a separate dialog, and closed by onPageFinished.
     */
    private ProgressDialog progressBar;

    public interface QuestionDialogInterface {
        void onItemClick(int which);
        void dismisss();
    }

    public void setTitle(String title) {
        midTitle.setText(title);
    }

    public wndWXPay(Context context) {
        super(context, R.style.MyDialog);
        s_this = this;
        s_Activity = (Activity) context;
        // Requested in the constructor because window features must be set before onCreate sets
        // the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_rootView = LayoutInflater.from(context).inflate(R.layout.wndwxpay_dlgview, null, false);

        //标题
        midTitle = (TextView) m_rootView.findViewById(R.id.midTitle);
        m_ivBack = (ImageView) m_rootView.findViewById(R.id.imageViewBack);
        m_ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                s_this.dismiss();
                //返回后重新计划计时
                ((MainActivity) s_Activity).m_TimeMonitor.StartMonitor(false);
            }
        });

        m_webPay = (WebView) m_rootView.findViewById(R.id.webpay);

    }

    public wndWXPay(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A minimum width far larger than any screen makes the content take all the width the
        // window allows.
        m_rootView.setMinimumWidth(10000);
        setContentView(m_rootView);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    private class MyWebViewClient extends WebViewClient {
        // 覆盖shouldOverrideUrlLoading 方法
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 返回true表示拦截，返回false表示交给WebView自己加载
            System.out.println("here");
            Uri uri = Uri.parse(url);
            // Only the pay site ("paysite.example", with or without "www.") loads in the WebView.
            // A link of another scheme, such as the pay app's, is handed to the system; other web
            // pages are swallowed.
            if(!"paysite.example".equals(uri.getHost()) && !"www.paysite.example".equals(uri.getHost())) {
                if(!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
                    // The flag is set before the external app is launched and cleared again if the
                    // launch throws, so it stays set only when the hand-off started.
                    MainActivity.s_bRequestUser = true;
                    try {
                        s_Activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (Exception e) {
                        MainActivity.s_bRequestUser = false;
                    }
                }
                return true; // 则表示已经处理该URL
            } else {
                // 打开网页
                return false; //则在WebView中加载网页
            }
        }

        // 页面加载完成时回调
        @Override
        public void onPageFinished(WebView view, String url) {
            // 隐藏进度对话框
            if (progressBar!=null&&progressBar.isShowing()) {
                // Called for each finished page, so the first one closes the progress dialog and
                // the checks skip the later calls.
                progressBar.dismiss();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // 加载失败，提示并关闭对话框
            MainActivity.ShowSpecialToast(s_Activity,"数据获取失败，请检查是否联网");
            // This overload also reports failed subresources, so any failed resource closes the
            // whole payment dialog.
            dismiss();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void ShowDialog() {
        s_bShowing = true;

        try {
            this.setIcon(android.R.drawable.ic_dialog_info);
            this.setCancelable(false);
            // Runs before the isShowing check, so even a repeat call resets the layout's title
            // text.
            this.setTitle("爱护成长");

            // A repeat call while showing returns here, so the page is not reloaded and no second
            // progress dialog appears.
            if (this.isShowing()) {
                return;
            }

            // 让对话框显示在正下方
            Window window = this.getWindow();
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.x = 0;
            lp.gravity = Gravity.BOTTOM;

            // isDestroyed exists only from API 17, so older versions check isFinishing alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (s_Activity.isDestroyed() || s_Activity.isFinishing()) {
                    Log.i("wndWXPay Show", "s_Activity.isFinishing()");
                }  else  {
                    s_bMyDismiss=false;
                    this.show();
                }
            } else {

                if (s_Activity.isFinishing()) {
                    Log.i("wndWXPay Show", "s_Activity.isFinishing()");
                } else {
                    s_bMyDismiss=false;
                    this.show();
                }
            }

            // Sized after show, as in the start-use dialog, so the bottom-anchored window fills
            // the screen height.
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;

            window.setAttributes(lp);
            window.getDecorView().setPadding(0, 0, 0, 0);

            // The page address is built from the hardware ID, Build.MANUFACTURER and the fixed wx
            // type.
            String strID = UserManager.GetHardwareID();
            //支付地址
            String strUrlPath = "https://www.paysite.example/ahcz/pay.aspx?code=" + strID + "&manu=" + Build.MANUFACTURER + "&type=wx";

            progressBar = ProgressDialog.show(s_Activity, "选择微信支付", "正在加载...");

            m_webPay.getSettings();

            // 设置WebView点击网页链接，让其在WebView内跳转而不跳到浏览器中
            m_webPay.setWebViewClient(new MyWebViewClient());
            m_webPay.loadUrl(strUrlPath);


        } catch (Exception e) {

        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Back closes the dialog and still goes on to super; Home and Menu get no special
                // handling.
                s_this.dismiss();
                break;

            case KeyEvent.KEYCODE_HOME:
                break;

            case KeyEvent.KEYCODE_MENU:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onStart() {
        super.onStart();
        Log.i("wndWXPay:","onStart");
        s_bShowed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only a stop that MyDismiss did not cause clears both shown flags.
        if(!s_bMyDismiss){
            Log.i("wndWXPay:","Dismiss:onStop");
            s_bShowed = false;
            s_bShowing = false;
        }else{
            Log.i("wndWXPay:","MyDismiss:onStop");
        }

        s_bMyDismiss = false;
    }

    /**
     * Closes the dialog while keeping its shown flags set; the flag is set before dismiss so
     * onStop sees it.
     */
    public void  MyDismiss(){
        s_bMyDismiss = true;
        this.dismiss();
    }
}
