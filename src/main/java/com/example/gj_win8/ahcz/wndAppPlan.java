/*
 * Presents a full-height, bottom-anchored dialog where a parent picks which apps a child may use,
 * builds an ordered per-use app plan, and switches app control on or off. All state lives in
 * UserManager static fields. Each edit writes the changed field to its own SharedPreferences file,
 * and setValues redraws the texts from those fields. ShowDialog pauses MainActivity's time monitor
 * and syncs the switch. Leaving through the back image or the Back key restarts the monitor and
 * returns to the app list. The context passed in must be a MainActivity, since the handlers cast
 * s_Activity to it.
 */
package com.example.gj_win8.ahcz;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class wndAppPlan extends AlertDialog {
    /**
     * Set by ShowDialog, and cleared in onStop only when the dialog closed some way other than
     * MyDismiss.
     */
    public static boolean s_bShowing=false;
    /**
     * Set in onStart and cleared together with s_bShowing in onStop.
     */
    public static boolean s_bShowed=false;//是否显示过该窗口。
    /**
     * Static so the anonymous listeners can reach it; the handlers cast it to MainActivity, so any
     * other Activity makes those casts throw ClassCastException.
     */
    public static Activity s_Activity;
    /**
     * True only between MyDismiss and the next onStop, telling onStop to keep s_bShowing and
     * s_bShowed set.
     */
    public static boolean s_bMyDismiss=false;
    private TextView midTitle;
    private ImageView m_ivBack;
    private Button m_btSelApps;
    public wndApps _wndApps;

    ImageView m_ivAddPlan;
    ImageView m_ivSubPlan;

    private TextView m_tvSelApps;
    private TextView m_tvAppPlan;
    public Switch m_switchEnable;
    private Button m_btSetMore;

    /**
     * Last instance built by the one-argument constructor; the Back handlers dismiss through it.
     */
    static wndAppPlan s_this;
    // 弹出框里的Item被点击之后的事件监听
    public QuestionDialogInterface mListener;
    /**
     * One-shot flag: code that changes the switch with setChecked raises it first, so the next
     * onCheckedChanged returns at once instead of treating the change as a user action and saving
     * it.
     */
    static boolean s_bSwitchIgnored=false;

    public void setTitle(String str)
    {
        midTitle.setText(str);
    }

    /**
     * Builds the whole view tree once and wires every handler; the content is attached to the
     * dialog later, in onCreate.
     */
    public wndAppPlan(Context context) {
        super(context,R.style.MyDialog);
        s_this = this;
        s_Activity = (Activity) context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        // 加载布局文件
        m_rootView = inflater.inflate(R.layout.wndplan_dlgview, null, false);

        midTitle = (TextView) m_rootView.findViewById(R.id.midTitle);
        //设置头部
        m_ivBack = (ImageView) m_rootView.findViewById(R.id.imageViewBack);
        m_ivBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismiss first, then warn. With control off, a non-empty app list gets a dialog
                // and an empty one a toast. With control on but an allowed-app string under two
                // characters, a dialog says nothing is restricted. Either way the app list is
                // shown and the time monitor restarted, as in onKeyDown.
                wndAppPlan.s_this.dismiss();
                if(!UserManager.s_bEnableAppMan) {
                    if (UserManager.s_strApps.length() > 1) {
                        MainActivity.ShowDlgMsg("应用计划未使能！", "亲，虽设置了允许应用，但未使能！\n(孩子仍可返回使用任意应用)");
                    } else {
                        Toast.makeText(s_Activity, "应用计划未使能，可返回使用任意应用\n（仅管控时间）。", Toast.LENGTH_LONG).show();
                    }
                }else{
                    if(UserManager.s_strApps.length()<2)
                    {
                        MainActivity.ShowDlgMsg("未设置允许应用！","亲，虽使能了应用计划，但您没有设置任何允许应用！\n(孩子仍可返回使用任意应用喔！)");
                    }
                }
                ((MainActivity)s_Activity).showAppList();
                ((MainActivity)s_Activity).m_TimeMonitor.StartMonitor(false);
            }
        });

        //设置允许应用
        m_btSelApps = (Button) m_rootView.findViewById(R.id.button_selApps);
        m_btSelApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The read-app-list notice appears until the user taps OK, which stores the flag
                // in AppListRequestPrompt; after that the picker opens directly.
                SharedPreferences share = s_Activity.getSharedPreferences("AppListRequestPrompt", MainActivity.MODE_PRIVATE);//私有数据
                //这里读取 private    取出保存的值
                boolean bSaved = share.getBoolean("AppListRequestPrompt", false);
                if(!bSaved)
                {
                   //提示需要读取应用列表权限，否则不能正常使用本功能。
                   android.support.v7.app.AlertDialog.Builder builder  = new  android.support.v7.app.AlertDialog.Builder(s_Activity);
                   builder.setTitle("特别提示" ) ;

                   builder.setMessage("亲，后续可能需要您同意(读取应用列表的请求)，才能正常使用该功能！\n\n（如已启用请忽略）");
                   builder.setCancelable(false);
                   builder.setPositiveButton("OK" , new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           dialog.dismiss();
                           SharedPreferences share = s_Activity.getSharedPreferences("AppListRequestPrompt", MainActivity.MODE_PRIVATE);//私有数据
                           SharedPreferences.Editor editor = share.edit();//编辑SharedPreferences
                           editor.putBoolean("AppListRequestPrompt",true);
                           editor.commit();//提交数据存入.xml 文件
                           // Only this first-time path rescans installed apps into
                           // MainActivity.s_appInfos before opening the picker; the other path
                           // reuses whatever list is already there.
                           MainActivity.s_appInfos = ApkTool
                                   .scanLocalInstallAppList(s_Activity.getPackageManager());
                           _wndApps = new wndApps(s_Activity);
                           _wndApps.ShowDialog();
                       }
                   }) ;
                    builder.show() ;
                }else{
                    _wndApps = new wndApps(s_Activity);
                    _wndApps.ShowDialog();
                }
            }
        });

        //增加
        m_ivAddPlan = (ImageView) m_rootView.findViewById(R.id.imageView_addPlan);
        m_ivAddPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An allowed-app string shorter than two characters counts as no allowed apps, so
                // there is nothing to pick from.
                if(UserManager.s_strApps.length()<2){
                    Toast.makeText(s_Activity,"亲，请先设置孩子可以用的应用！",Toast.LENGTH_LONG).show();
                    return;
                }
                final String strs[] = UserManager.s_strApps.split(";");
                // s_strAppPlan keeps each entry followed by ';', e.g. "A;B;". split drops trailing
                // empty strings, giving two entries. An empty plan still yields one empty string,
                // which is why nCount is forced to 1 when the plan is empty or a single character.
                String strsPlan[] = UserManager.s_strAppPlan.split(";");
                // Five or more entries block adding; with "A;B;" the next pick is titled as number
                // 3.
                if(strsPlan.length>=5){
                    Toast.makeText(s_Activity,"亲，计划不能超过5！",Toast.LENGTH_LONG).show();
                    return;
                }
                int nCount=strsPlan.length+1;
                if(UserManager.s_strAppPlan.length()<=1)nCount=1;

                String strTitle="请选择第 "+nCount+" 次的应用";
                new android.support.v7.app.AlertDialog.Builder(s_Activity)
                        .setTitle(strTitle)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setSingleChoiceItems(strs, -1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Log.i("AppPlan:", strs[which]);
                                // Appending the chosen app plus ';' keeps the trailing-separator
                                // format that the remove handler and setValues rely on.
                                UserManager.s_strAppPlan+=strs[which];
                                UserManager.s_strAppPlan+=";";
                                m_ivSubPlan.setEnabled(true);

                                SharedPreferences share = s_Activity.getSharedPreferences("AppPlan", MainActivity.MODE_PRIVATE);//私有数据
                                SharedPreferences.Editor editor = share.edit();//编辑SharedPreferences
                                editor.putString("AppPlan", UserManager.s_strAppPlan);
                                editor.commit();//提交数据存入.xml 文件
                                // setValues also re-enables or disables the remove button to match
                                // the new plan.
                                setValues();
                            }

                        })
                        .setNegativeButton("取消", null).show();
            }
        });

        //减少
        m_ivSubPlan = (ImageView) m_rootView.findViewById(R.id.imageView_subPlan);
        m_ivSubPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the last entry by rebuilding all but the final split piece: "A;B;"
                // becomes "A;", and "A;" becomes "".
                if(UserManager.s_strAppPlan.length()<1)return;
                String strs[] = UserManager.s_strAppPlan.split(";");
                String strAll="";
                for(int i=0;i<strs.length-1;i++)
                {
                    strAll+=strs[i];
                    strAll+=";";
                }
                UserManager.s_strAppPlan=strAll;
                SharedPreferences share = s_Activity.getSharedPreferences("AppPlan", MainActivity.MODE_PRIVATE);//私有数据
                SharedPreferences.Editor editor = share.edit();//编辑SharedPreferences
                editor.putString("AppPlan", UserManager.s_strAppPlan);
                editor.commit();//提交数据存入.xml 文件
                setValues();
            }

        });

        m_tvSelApps=(TextView) m_rootView.findViewById(R.id.tv_SelApps);
        m_tvAppPlan=(TextView) m_rootView.findViewById(R.id.textView_AppPlan);

        m_switchEnable=(Switch)m_rootView.findViewById(R.id.switch_enable);
        m_switchEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(s_bSwitchIgnored){
                    // Reset before returning, so only the one programmatic change is skipped.
                    s_bSwitchIgnored=false;
                    return;
                }
                // The choice is applied to UserManager at once, before any permission check.
                UserManager.s_bEnableAppMan=isChecked;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MainActivity theAct = (MainActivity) s_Activity;
                    // Turning control on without usage-access permission asks the user to grant
                    // it. show() does not block, so the code below saves true right away, and only
                    // the Cancel path later reverts it.
                    if (isChecked && !theAct.hasUsagePermission()) {
                        AlertDialog.Builder dlg1 = new AlertDialog.Builder(s_Activity);
                        dlg1.setIcon(android.R.drawable.ic_dialog_info);
                        dlg1.setTitle("该功能需要您的授权");
                        dlg1.setCancelable(false);
                        dlg1.setMessage("亲，须启用 爱护成长 （允许访问App使用记录）\n\n现在授权？");
                        dlg1.setPositiveButton("确定"
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Marks that Settings was opened for this request, whose
                                        // result reaches MainActivity under request code 1101. The
                                        // mark is cleared again if starting the settings screen
                                        // throws.
                                        MainActivity.s_bRequestUser = true;
                                        try {
                                            ((MainActivity) s_Activity).startActivityForResult(new Intent(
                                                    Settings.ACTION_USAGE_ACCESS_SETTINGS), 1101);
                                        } catch (Exception e) {
                                            MainActivity.s_bRequestUser = false;
                                        }
                                    }
                                });
                        dlg1.setNegativeButton("取消"
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // While control is still on, the flag is raised so the
                                        // setChecked(false) callback skips itself; the false value
                                        // is then stored directly here.
                                        if(UserManager.s_bEnableAppMan)s_bSwitchIgnored = true;//m_switchEnable.setChecked会重新执行此函数。
                                        m_switchEnable.setChecked(false);
                                        UserManager.s_bEnableAppMan=false;
                                        s_Activity.getSharedPreferences("EnableAppMan", MainActivity.MODE_PRIVATE).edit().putBoolean("EnableAppMan", false).commit();
                                    }
                                });
                        dlg1.show();
                    }
                }
                SharedPreferences share = s_Activity.getSharedPreferences("EnableAppMan", MainActivity.MODE_PRIVATE);//私有数据
                SharedPreferences.Editor editor = share.edit();//编辑SharedPreferences
                editor.putBoolean("EnableAppMan", UserManager.s_bEnableAppMan);
                editor.commit();//提交数据存入.xml 文件
            }
        });

        m_btSetMore = (Button) m_rootView.findViewById(R.id.button_setMore);
        m_btSetMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity act=(MainActivity)s_Activity;
                // Opens the further-settings dialog that MainActivity already holds.
                act._wndSettingMore.ShowDialog();
            }
        });
    }

    /**
     * Leaves m_rootView and every view field null and sets no listeners; only the one-argument
     * constructor builds the content that onCreate and setValues use.
     */
    public wndAppPlan(Context context, int themeResId) {
        super(context, themeResId);
    }

    private View m_rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A minimum width far larger than any screen makes the root take the dialog's full width.
        m_rootView.setMinimumWidth(10000);
        setContentView(m_rootView);
        // onCreate runs inside the first show(), after ShowDialog's setCancelable(false), so on
        // its first showing the dialog ends up cancelable.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Redraws both text areas from UserManager. With no allowed apps, the plan is also cleared and
     * saved as empty, so a plan is dropped whenever the app list is empty.
     */
    public void setValues(){
        if(UserManager.s_strApps.length()>0){
            m_tvSelApps.setText(UserManager.s_strApps);
        }else{
            m_tvSelApps.setText("目前，\n因您没有为孩子设置允许的应用，\n在您设定的时间和次数内，\n孩子可以使用本机安装的所有应用。");
            UserManager.s_strAppPlan="";
            SharedPreferences share = s_Activity.getSharedPreferences("AppPlan", MainActivity.MODE_PRIVATE);//私有数据
            SharedPreferences.Editor editor = share.edit();//编辑SharedPreferences
            editor.putString("AppPlan", UserManager.s_strAppPlan);
            editor.commit();//提交数据存入.xml 文件
        }

        if(UserManager.s_strAppPlan.length()>0) {
            m_ivSubPlan.setEnabled(true);
            String str1="";
            // For "A;B;" this prints "第1次使用：A" and "第2次使用：B" on separate lines, then the closing
            // note about other permitted times.
            String strs[] = UserManager.s_strAppPlan.split(";");
            for(int i=0;i<strs.length;i++){
                str1+="第"+(i+1)+"次使用："+strs[i];
                str1+="\n";
            }
            str1+="其它允许时间可使用允许的任意应用";
            m_tvAppPlan.setText(str1);
        }else{
            m_ivSubPlan.setEnabled(false);
            if(UserManager.s_strApps.length()>0){
                m_tvAppPlan.setText("目前，\n因您没有为孩子添加应用计划，\n在您设定的时间和次数内，\n孩子可以随意使用下列应用:\n"+UserManager.s_strApps);
            }else{
                m_tvAppPlan.setText("目前，\n因您没有为孩子添加应用计划，\n在您设定的时间和次数内，\n孩子可以随意使用自己喜欢的应用。");
            }
        }
    }

    // 调用ShowDialog函数之后，完成属性设置，显示出来
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void ShowDialog() {
        // Marks the dialog as showing and pauses the time monitor first, so timing stays paused
        // while the parent edits. Exceptions thrown later in the sequence end it without any
        // message.
        s_bShowing = true;
        try{
            ((MainActivity)s_Activity).m_TimeMonitor.Pause();
            setValues();
            setIcon(android.R.drawable.ic_dialog_info);
            setCancelable(false);
            setTitle("应用计划");
            // When the dialog is already visible, only the texts and the switch are refreshed; the
            // window layout and show() run only when it is hidden.
            if(isShowing()){
                s_bSwitchIgnored = false;
                if(UserManager.s_bEnableAppMan!=m_switchEnable.isChecked()){
                    s_bSwitchIgnored = true;//忽略setChecked触发的回调
                    m_switchEnable.setChecked(UserManager.s_bEnableAppMan);
                }
            }else{
                Window window = getWindow();
                // 设置显示位置
                window.setGravity(Gravity.BOTTOM);
                // 设置对话框大小
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.x = 0;
                lp.gravity = Gravity.BOTTOM;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // show() is skipped for a destroyed or finishing activity. isDestroyed needs
                    // API 17, so older systems check isFinishing only.
                    if (!s_Activity.isDestroyed() && !s_Activity.isFinishing()) {
                        s_bMyDismiss = false;
                        show();
                    } else {
                        Log.i("wndAppPlan Show", "s_Activity.isFinishing()");
                    }
                } else if (!s_Activity.isFinishing()) {
                    s_bMyDismiss = false;
                    show();
                } else {
                    Log.i("wndAppPlan Show", "s_Activity.isFinishing()");
                }
                // The full parent height and zero decor padding are applied after show(), so the
                // bottom-anchored window covers the screen.
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;//父窗口的高度
                window.setAttributes(lp);
                window.getDecorView().setPadding(0, 0, 0, 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MainActivity theAct = (MainActivity) s_Activity;
                    // Without usage-access permission, control is forced off, and the switch is
                    // brought in line below.
                    if (!theAct.hasUsagePermission()) {
                        UserManager.s_bEnableAppMan = false;
                    }
                }
                s_bSwitchIgnored = false;
                // setChecked only calls the listener when the value changes, so the ignore flag is
                // raised just when the two differ. Otherwise it would stay set and swallow the
                // user's next toggle.
                if(UserManager.s_bEnableAppMan!=m_switchEnable.isChecked()){
                    s_bSwitchIgnored = true;//忽略setChecked触发的回调
                    m_switchEnable.setChecked(UserManager.s_bEnableAppMan);
                }
            }
        }catch(Exception e){

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles Back like the back image: dismiss, warn about inactive control or missing apps,
        // show the app list and restart the monitor. super still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //对应用做处理
            s_this.dismiss();
            if(!UserManager.s_bEnableAppMan){
                if(UserManager.s_strApps.length()>1){
                    MainActivity.ShowDlgMsg("应用计划未使能！","亲，虽设置了允许应用，但您未使能！\n(孩子仍可返回使用任意应用喔！)");
                }else{
                    Toast.makeText(s_Activity,"应用计划未使能，可返回使用任意应用\n（仅管控时间）。",Toast.LENGTH_LONG).show();
                }
            }else{
                if(UserManager.s_strApps.length()<2)
                {
                    MainActivity.ShowDlgMsg("未设置允许应用！","亲，虽使能了应用计划，但您没有设置任何允许应用！\n(孩子仍可返回使用任意应用喔！)");
                }
            }
            ((MainActivity) s_Activity).showAppList();
            ((MainActivity)s_Activity).m_TimeMonitor.StartMonitor(false);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("wndAppPlan:", "onStart");
        s_bShowed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A dismiss that did not go through MyDismiss clears both flags, while MyDismiss keeps
        // them set. The flag is reset each time, so it applies to one stop only.
        if(!s_bMyDismiss)
        {
            Log.i("wndAppPlan:", "Dismiss:onStop");
            s_bShowed = false;
            s_bShowing = false;
        }else{
            Log.i("wndAppPlan:", "MyDismiss:onStop");
        }
        s_bMyDismiss = false;
    }

    /**
     * Closes the dialog while keeping s_bShowing and s_bShowed set, by flagging the next onStop.
     */
    public void MyDismiss() {
        s_bMyDismiss = true;
        dismiss();
    }

    // 弹出框的点击事件回调函数
    public interface QuestionDialogInterface {
        // 点击 第几个 item
        void onItemClick(int position);

        void dismisss();
    }



}
