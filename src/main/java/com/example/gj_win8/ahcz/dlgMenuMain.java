/*
 * Shows a popup menu dialog pinned to the top-right corner. Its rows open the share dialog, usage
 * statistics, the store listing or a web page, and each row closes the menu after acting. The
 * constructor inflates the layout and wires the rows, and onCreate attaches that view on the first
 * show. ShowDialog shows the menu only while the owning activity is alive, then may reveal the
 * update row and hide the status bar. Static fields hold the latest instance, its activity and
 * show-state flags, which onStart, onStop and MyDismiss keep up to date.
 */
package com.example.gj_win8.ahcz;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class dlgMenuMain extends android.app.AlertDialog {

    /**
     * Set by the single-argument constructor, so OnBack and setFullScreenHideBar always act on the
     * most recently built menu.
     */
    static dlgMenuMain s_this = null;
    public static Activity s_Activity;
    public static boolean s_bShowing = false;
    public static boolean s_bShowed = false;
    /**
     * When true, the next onStop keeps s_bShowed and s_bShowing set; onStop then clears this flag
     * again.
     */
    public static boolean s_bMyDismiss = false;


    private View m_rootView;
    private LinearLayout m_layout_menu_stat;
    private LinearLayout m_layout_menu_share;
    private LinearLayout m_layout_menu_score;
    private LinearLayout m_layout_menu_exit;
    ImageView m_imageView_close;
    private LinearLayout m_layout_menu_more;
    private LinearLayout m_last_divider_line;
    private LinearLayout m_layout_menu_update;


    /**
     * Dismisses the instance held in s_this, not necessarily the one receiving the call; every row
     * and the close icon end here.
     */
    void OnBack() {
        s_this.dismiss();
    }

    public interface QuestionDialogInterface {
        void onItemClick(int id);

        void dismisss();
    }

    public QuestionDialogInterface mListener;


    public dlgMenuMain(Context context) {
        super(context, R.style.MyDialog);
        s_this = this;
        // The cast throws ClassCastException unless the context is an Activity; ShowDialog later
        // checks that activity's lifecycle through this field.
        s_Activity = (Activity) context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(context);
        // The view is only inflated here; onCreate attaches it, so this constructor must have run
        // before the first show.
        m_rootView = inflater.inflate(R.layout.layout_menu_main, null, false);

        m_layout_menu_share = (LinearLayout) m_rootView.findViewById(R.id.layout_menu_share);
        m_layout_menu_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.s_this._wndShare.ShowDialog();
                dlgMenuMain.this.OnBack();
            }
        });
        m_layout_menu_stat = (LinearLayout) m_rootView.findViewById(R.id.layout_menu_stat);
        m_layout_menu_stat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The usage statistics screen is offered only on Lollipop and later; older systems
                // get a toast, and the menu closes in both cases.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    SystemUtil.ShowToastCenter("当前系统版本不支持查看应用使用统计！", Toast.LENGTH_LONG);
                } else {
                    if (MainActivity.s_this.hasUsagePermission())
                        MainActivity.s_this._wndUsage.ShowDialog();
                    else
                        MainActivity.RequestAppUsage("查看使用统计需要您的授权");
                }

                dlgMenuMain.this.OnBack();
            }
        });
        m_layout_menu_score = (LinearLayout) m_rootView.findViewById(R.id.layout_menu_score);
        m_layout_menu_score.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed launch, for example when no app handles market: links, is swallowed,
                // and the menu still closes below.
                try {
                    Uri uri = Uri.parse("market://details?id=" + MainActivity.s_this.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainActivity.s_this.startActivity(intent);
                } catch (Exception e) {
                }
                dlgMenuMain.this.OnBack();
            }
        });

        m_imageView_close = (ImageView) m_rootView.findViewById(R.id.imageView_close);
        m_imageView_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlgMenuMain.this.OnBack();
            }
        });

        m_layout_menu_more = (LinearLayout) m_rootView.findViewById(R.id.layout_menu_more);
        m_layout_menu_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any launch failure is swallowed so that OnBack still runs.
                try {
                    Intent intent = new Intent();
                    intent.setData(Uri.parse("http://www.moreapps.example"));//Url 就是你要打开的网址
                    intent.setAction(Intent.ACTION_VIEW);
                    MainActivity.s_this.startActivity(intent); //启动浏览器
                } catch (Exception e) {
                }

                dlgMenuMain.this.OnBack();
            }
        });

        m_last_divider_line = (LinearLayout) m_rootView.findViewById(R.id.last_divider_line);

        m_layout_menu_update = (LinearLayout) m_rootView.findViewById(R.id.layout_menu_update);
        m_layout_menu_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Uri uri = Uri.parse("market://details?id=" + MainActivity.s_this.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainActivity.s_this.startActivity(intent);
                } catch (Exception e) {
                }

                dlgMenuMain.this.OnBack();
            }
        });

        // The update row and its divider start hidden; only ShowDialog makes them visible, and
        // nothing here hides them again.
        m_last_divider_line.setVisibility(View.GONE);
        m_layout_menu_update.setVisibility(View.GONE);
    }


    public dlgMenuMain(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(m_rootView);
        setCancelable(true);
        // setCancelable(true) runs during the first show(), after ShowDialog has set it to false,
        // so the first show ends up cancelable.
        setCanceledOnTouchOutside(false);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void ShowDialog() {
        s_bShowing = true;
        try {
            setCancelable(false);

            // Returning here also skips the update-row check and the full-screen call below.
            if (isShowing())
                return;

            Window dialogWindow = getWindow();

            dialogWindow.setGravity(Gravity.TOP | Gravity.RIGHT);

            // isDestroyed exists only from API 17, so older systems check isFinishing alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!s_Activity.isDestroyed() && !s_Activity.isFinishing()) {
                    s_bMyDismiss = false;
                    show();
                } else {
                    Log.i("dlgMenuMain Show", "s_Activity.isFinishing()");
                }
            } else {
                if (!s_Activity.isFinishing()) {
                    s_bMyDismiss = false;
                    show();
                } else {
                    Log.i("dlgMenuMain Show", "s_Activity.isFinishing()");
                }
            }
        } catch (Exception e) {

        }

        // show the update entry only when a newer version is known
        if (UserManager.s_nNewVerCode > 8) {
            // This runs even when show() threw, because the exception above is swallowed.
            m_last_divider_line.setVisibility(View.VISIBLE);
            m_layout_menu_update.setVisibility(View.VISIBLE);
        }

        setFullScreenHideBar();
    }

    public static void setFullScreenHideBar() {
        // Passing only this flag replaces any other system UI visibility flags already set on the
        // decor view.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
        s_this.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        ActionBar actionBar = s_this.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {  //物理返回键关闭菜单
        // After OnBack, the key is still passed to the superclass, so the dialog's own back
        // handling runs as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            OnBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("dlgMenuMain:", "onStart");
        // Set on every start; only an onStop without a preceding MyDismiss resets it.
        s_bShowed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A plain dismiss or cancel clears both flags. A close through MyDismiss leaves them true,
        // so other code still sees the menu as shown.
        if (!s_bMyDismiss) {
            Log.i("dlgMenuMain:", "Dismiss:onStop");
            s_bShowed = false;
            s_bShowing = false;
        } else {
            Log.i("dlgMenuMain:", "MyDismiss:onStop");
        }
        s_bMyDismiss = false;
    }

    /**
     * The flag must be set before dismiss(), because onStop reads it during the dismissal.
     */
    public void MyDismiss() {
        s_bMyDismiss = true;
        dismiss();
    }
}
