/*
 * Shows a bottom-anchored purchase dialog over MainActivity, fills in the price from
 * UserManager.s_nPrice, and offers a button that opens MainActivity's _wndWXPay dialog. ShowDialog
 * pauses MainActivity's m_TimeMonitor, and both the back arrow and the back key dismiss the dialog
 * and restart it with StartMonitor(false). Static flags describe the dialog to outside code.
 * s_bShowing is set when ShowDialog is called and s_bShowed when onStart runs. onStop clears both
 * unless MyDismiss raised s_bMyDismiss first.
 */
package com.example.gj_win8.ahcz;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class wndPay extends AlertDialog {
    /**
     * Set only by the one-argument constructor and cast to MainActivity in every listener, so the
     * context passed in must be a MainActivity.
     */
    public static Activity s_Activity = null;
    /**
     * Holds the most recently constructed instance; the listeners and onKeyDown dismiss through it
     * rather than through this.
     */
    static wndPay s_this = null;
    public static boolean s_bShowing = false;
    public static boolean s_bShowed = false;
    /**
     * Raised by MyDismiss so the onStop that follows leaves the showing flags untouched.
     */
    public static boolean s_bMyDismiss = false;
    public QuestionDialogInterface mListener;
    private View m_rootView = null;
    private TextView midTitle;
    private ImageView m_ivBack;
    TextView m_payName;
    TextView m_payPrice;
    TextView m_payBody;
    LinearLayout m_layoutOrder;
    TextView m_payOrder;
    TextView m_payMsg;
    Button go_zfb;
    Button go_wx;
    ProgressDialog m_dlgProgress;
    /**
     * Becomes true once the WeChat button opens the pay dialog, and is reset each time ShowDialog
     * actually shows the window.
     */
    public boolean m_bGoWX = false;

    public wndPay(Context context) {
        super(context, R.style.MyDialog);
        s_this = this;
        s_Activity = (Activity) context;
        // Must come before setContentView, which happens later in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The views are inflated and looked up here, so setTitle and ShowDialog rely on this
        // constructor; the themed constructor leaves every view null.
        m_rootView = LayoutInflater.from(s_Activity).inflate(R.layout.wndbomb_dlgview, null, false);

        midTitle = (TextView) m_rootView.findViewById(R.id.midTitle);
        m_ivBack = (ImageView) m_rootView.findViewById(R.id.imageViewBack);
        m_ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                s_this.dismiss();
                ((MainActivity)s_Activity).m_TimeMonitor.StartMonitor(false);
            }
        });

        m_payName = (TextView) m_rootView.findViewById(R.id.name);
        m_payPrice = (TextView) m_rootView.findViewById(R.id.price);
        m_payBody = (TextView) m_rootView.findViewById(R.id.body);
        m_layoutOrder = (LinearLayout) m_rootView.findViewById(R.id.layout_order);
        m_payOrder = (TextView) m_rootView.findViewById(R.id.order);
        m_payMsg = (TextView) m_rootView.findViewById(R.id.tv);
        go_zfb = (Button) m_rootView.findViewById(R.id.go_zfb);
        go_zfb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            }
        });
        go_wx = (Button) m_rootView.findViewById(R.id.go_wx);
        go_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                final MainActivity act = ((MainActivity)s_Activity);
                act._wndWXPay.ShowDialog();
                m_bGoWX = true;
            }
        });
    }

    public wndPay(Context context, int theme) {
        super(context, theme);
    }

    public void setTitle(String title) {
        midTitle.setText(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A minimum width far larger than any screen makes the content stretch to the full width
        // the dialog window allows.
        m_rootView.setMinimumWidth(10000);
        setContentView(m_rootView);
        setCancelable(true);
        // 点击外部不可dismiss
        setCanceledOnTouchOutside(false);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void ShowDialog()
    {
        s_bShowing = true;
        try {
            ((MainActivity) s_Activity).m_TimeMonitor.Pause();
            setIcon(android.R.drawable.ic_dialog_info);
            setCancelable(false);
            setTitle("购买信息");
            // A repeat call while the dialog is visible only pauses the monitor and resets the
            // title.
            if (!isShowing()) {
                m_bGoWX = false;
                Window window = getWindow();
                window.setGravity(Gravity.BOTTOM);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.x = 0;
                lp.gravity = Gravity.BOTTOM;
                // Activity.isDestroyed exists only from API 17, so older devices check isFinishing
                // alone; the TargetApi annotation covers that call.
                if( Build.VERSION.SDK_INT<17 ) {
                    if( !s_Activity.isFinishing() ) {
                        s_bMyDismiss = false;
                        show();
                    } else
                        Log.i("wndPay Show", "s_Activity.isFinishing()");
                } else if( !s_Activity.isDestroyed() && !s_Activity.isFinishing() )
                {
                    s_bMyDismiss = false;
                    show();
                } else
                    Log.i("wndPay Show", "s_Activity.isFinishing()");
                // lp is the window's own attribute object, and the height, x and gravity changes
                // take effect through setAttributes after show.
                lp.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
                // Clearing the decor padding lets the content reach the screen edges.
                window.getDecorView().setPadding(0, 0, 0, 0);

                go_zfb.setVisibility(View.GONE);
                setValues();
            }
        }catch(Exception ex)
        {
        }
    }
    public void setValues()
    {
        // The integer price gets a fixed decimal suffix; for example, 30 is shown as "30.00".
        m_payPrice.setText(UserManager.s_nPrice+".00");
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String str = dateFormat.format(date);
        m_payOrder.setText("");
        m_payMsg.setText("");
    }
    /**
     * The back key dismisses the dialog and restarts the monitor, and the event is still passed on
     * to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            s_this.dismiss();
            ((MainActivity) s_Activity).m_TimeMonitor.StartMonitor(false);
        }
        return super.onKeyDown(keyCode, event);
    }
    protected void onStart() {
        super.onStart();
        Log.i("wndPay:", "onStart");
        s_bShowed = true;
    }

    protected void onStop() {
        super.onStop();
        // Example: MyDismiss sets the flag, so this onStop keeps s_bShowed and s_bShowing true,
        // then resets the flag so the next ordinary dismissal clears them.
        if(!s_bMyDismiss) {
            Log.i("wndPay:", "Dismiss:onStop");
            s_bShowed = false;
            s_bShowing = false;
        }
        else
            Log.i("wndPay:", "MyDismiss:onStop");
        s_bMyDismiss = false;
    }
    public void MyDismiss()
    {
        s_bMyDismiss = true;
        this.dismiss();
    }

    public interface QuestionDialogInterface {
        void dismisss();

        void onItemClick(int p0);
    }
}
