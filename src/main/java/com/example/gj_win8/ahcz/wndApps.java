/*
 * Shows a full-width, bottom-anchored dialog that lists installed apps with check boxes so a
 * parent can choose the allowed ones. ShowDialog loads the list through setValues and initAppList,
 * which reuse MainActivity.s_appInfos or scan the device once, then shows the dialog only while
 * the host activity is alive. Leaving by the back image or the back key runs OnBack. OnBack copies
 * up to 13 entries of type 1 into MainActivity.s_appInfos_home, saves their names to preferences
 * and refreshes the app-plan window. Static flags record the showing state, and s_this and
 * s_Activity hold the latest instance and its activity.
 */
package com.example.gj_win8.ahcz;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class wndApps extends  AlertDialog {
    private View m_rootView;
    private TextView midTitle;
    private ListView lv_app_list;
    private ImageView m_ivBack;
    private AppAdapter mAppAdapter;
    /**
     * OnBack reassigns this to whatever the adapter's getData returns and then filters it by type,
     * so it is not limited to the kept entries.
     */
    public List<MyAppInfo> m_SelApps = new ArrayList<MyAppInfo>();
    public QuestionDialogInterface mListener;
    /**
     * The one-argument constructor sets this and s_Activity, so each new instance replaces the one
     * the listeners and static methods act on.
     */
    static wndApps s_this;
    /**
     * s_bShowing is raised at the start of ShowDialog and cleared in onStop unless MyDismiss
     * caused the stop. s_bShowed is set in onStart and cleared by the same onStop rule.
     */
    public static boolean s_bShowing = false,s_bShowed=false;
    /**
     * Only MyDismiss sets this, and it is reset before every show() and after every onStop, so it
     * covers a single dismissal.
     */
    public static boolean s_bMyDismiss=false;
    public static Activity s_Activity;

    /**
     * Overloads the dialog's setTitle for String, so a literal title goes into the layout's
     * midTitle view rather than the window title bar, which is turned off.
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

    public wndApps(Context context, int theme) {
        super(context, theme);

    }

    /**
     * Needs an Activity context because of the cast and the later isFinishing checks. Only this
     * constructor inflates the layout and sets the fields that the other methods use.
     */
    public wndApps(Context context) {
        super(context, R.style.MyDialog);
        s_this = this;
        s_Activity = (Activity)context;

        // Must be requested before any content is set; the custom layout supplies its own title
        // view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //获取自定义的dialog布局文件View
        m_rootView = LayoutInflater.from(context).inflate(R.layout.wndapps_dlgview,
                null, false);

        midTitle=(TextView) m_rootView.findViewById(R.id.midTitle);

        lv_app_list = (ListView) m_rootView.findViewById(R.id.lv_app_list);
        mAppAdapter = new AppAdapter(s_Activity);
        lv_app_list.setAdapter(mAppAdapter);
        // Rows take no focus so that taps reach the list. The click handler then toggles the check
        // box stored in the row's ViewHolder tag.
        lv_app_list.setItemsCanFocus(false);
        lv_app_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        lv_app_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AppAdapter.ViewHolder vHolder = (AppAdapter.ViewHolder) view.getTag();
                vHolder.check_selapp.toggle();// 改变checkbox的状态！
            }
        });

        m_ivBack = (ImageView) (m_rootView.findViewById(R.id.imageViewBack));
        m_ivBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OnBack();
            }
        });
    }

    /**
     * Dismisses first and then rebuilds the allowed set from the adapter data. Only entries whose
     * type is 1 count, and each name is followed by ';', so kept apps A and B store "A;B;". The
     * string goes to UserManager.s_strApps and to the AllowedApps preference.
     */
    void OnBack()
    {
        // Cleared first so that calls are allowed only when the dialer package is among the kept
        // entries. A dialer that would be the 14th entry is cut off by the break and leaves calls
        // off.
        MainActivity.s_bCallAllowed=false;

        s_this.dismiss();

        MainActivity.s_appInfos_home.clear();
        String strAppsMsg="";
        boolean bSel = false;
        m_SelApps = mAppAdapter.getData();
        for(MyAppInfo info:m_SelApps){
            if(info.type!=1)
                continue;
            // Checked before adding, so 13 entries are kept and the toast shows only when a
            // further selection is dropped.
            if (MainActivity.s_appInfos_home.size()>=13)
            {
                Toast.makeText(s_Activity,"亲，允许应用不能超过13，多余的被忽略！",
                        Toast.LENGTH_LONG).show();
                break;
            }
            String strAppName = info.getAppName();

            Log.i("Apps",strAppName);
            bSel = true;
            strAppsMsg += strAppName;
            strAppsMsg +=";";
            MainActivity.s_appInfos_home.add(info);
            if(info.packageName.contentEquals("com.android.dialer.contacts.gj")) {
                MainActivity.s_bCallAllowed = true;
            }

        }
        // bSel becomes true once any entry is added; with none, the stored string stays empty.
        if(!bSel)
            strAppsMsg ="";

        UserManager.s_strApps = strAppsMsg;

        SharedPreferences sharedPreferences = s_Activity.getSharedPreferences(
                "AllowedApps", Context.MODE_PRIVATE);
        //实例化SharedPreferences.Editor对象
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("AllowedApps", strAppsMsg);
        // commit writes synchronously, so the list is stored before the app-plan window reloads
        // its values.
        editor.commit();//提交

        ((MainActivity)s_Activity)._wndAppPlan.setValues();



    }

    @Override
    protected void  onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        // A very large minimum width makes the content stretch as wide as the window allows, which
        // gives a full-width dialog.
        m_rootView.setMinimumWidth(10000);

        // Runs inside the first show(), so on the first show the cancelable true set here replaces
        // the false from ShowDialog. Later ShowDialog calls set false again without running this.
        setContentView(m_rootView);
        setCancelable(true);
        setCanceledOnTouchOutside(false);

    }
    
    /**
     * Prints the label and package name of each installed package to standard output. It changes
     * no state and needs s_Activity to be set.
     */
    public static void GetApps() {

        List<PackageInfo> packages = s_Activity.getPackageManager()
                .getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            // 把应用名称及包名都打印出来
            String appName = packageInfo.applicationInfo.loadLabel(
                    s_Activity.getPackageManager()).toString();
            String pagName = packageInfo.packageName;
            System.out.println("name==" + appName + ",package==" + pagName);
        }
    }

    /**
     * Bound to the looper of the thread that constructs the dialog; initAppList posts to it, so
     * the scan and the adapter update run there and not on the new thread.
     */
    public Handler mHandler = new Handler();

    private  void initAppList() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {


                        // The device is scanned only while the shared cache is empty; later opens
                        // reuse MainActivity.s_appInfos.
                        if (MainActivity.s_appInfos.size() <  1) {

                            MainActivity.s_appInfos = ApkTool.scanLocalInstallAppList(s_Activity.getPackageManager());
                        }

                        mAppAdapter.setData(MainActivity.s_appInfos);
                    }

                });
            }
        }.start();

    }

    public void setValues() {

        initAppList();

    }
    /**
     * Sets s_bShowing before anything can fail; on an exception the flag falls back to the real
     * isShowing() result. The list reloads even when the dialog is already up, but window setup
     * and show() run only when it is not.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void ShowDialog()
    {
        s_bShowing=true;
        try {
            setValues();
            setIcon(android.R.drawable.ic_dialog_info);
            setCancelable(false);

            setTitle("请选择允许的应用");
            //显示
            if (!isShowing()) {

                Window window = getWindow();
                window.setGravity(Gravity.BOTTOM);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.x = 0; // 位置
                lp.gravity = Gravity.BOTTOM;
                // isDestroyed exists only from API 17, so older devices check isFinishing alone,
                // and show() is skipped for an activity that is going away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if(  s_Activity.isDestroyed() ||  s_Activity.isFinishing())
                        Log.i("wndApps Show", "s_Activity.isFinishing()");
                    else {
                        s_bMyDismiss = false;
                        show();
                    }
                } else {
                    if(  s_Activity.isFinishing())
                        Log.i("wndApps Show", "s_Activity.isFinishing()");
                    else {
                        s_bMyDismiss = false;
                        show();
                    }

                }
                // Applied after show() so the window fills the full height at the bottom gravity
                // set above, with the decor padding removed.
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
     * The back key runs the same save path as the back image before the default key handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        if(keyCode == KeyEvent.KEYCODE_BACK)
        {   // 返回键
            OnBack();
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
        Log.i("wndApps:", "onStart");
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
            Log.i("wndApps:", "Dismiss:onStop");

            s_bShowed=false;
            s_bShowing = false;
        } else {
            Log.i("wndApps:", "MyDismiss:onStop");
        }
        // Reset so the next stop counts as external unless MyDismiss is called again.
        s_bMyDismiss = false;
    }

    /**
     * Dismisses while leaving s_bShowing and s_bShowed set, because onStop skips clearing them
     * when this flag is up.
     */
    public void MyDismiss()
    {
        s_bMyDismiss = true;
        dismiss();
    }
}
