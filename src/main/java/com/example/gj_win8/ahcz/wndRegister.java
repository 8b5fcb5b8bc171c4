/*
 * Asks the user to set a password by typing it twice. On a match it stores the password under the
 * key "Password" in the private preferences file "Password", closes, and opens MainActivity's
 * _wndSetting dialog. Cancel closes the dialog and calls MainActivity.ExitApp. Back, home and menu
 * keys are swallowed, so the buttons are the intended exits. s_bShowing is set by ShowDialog and
 * s_bShowed by onStart, and onStop clears both.
 */
package com.example.gj_win8.ahcz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.TextView;

import java.lang.reflect.Field;

public class wndRegister extends AlertDialog {
	public static Activity s_Activity = null;
	static wndRegister s_this = null;
    public static boolean s_bShowing = false;
    public static boolean s_bShowed = false;
    public QuestionDialogInterface mListener;
    private View m_rootView = null;
    private TextView midTitle;
    private Button m_btOk;
    private Button m_btCancel;
    private EditText m_editPwd,m_editPwdAck;
    /**
     * Only this constructor inflates the layout and records s_this and s_Activity; the themed
     * constructor leaves them unset.
     */
    public wndRegister(Context context) {
        super(context);
        s_this = this;
        s_Activity = (Activity) context;
        m_rootView = LayoutInflater.from(context).inflate(R.layout.layout_register, null, false);
        midTitle = (TextView) m_rootView.findViewById(R.id.midTitle);
        m_btOk = (Button)m_rootView.findViewById(R.id.button_ok);
        m_btCancel = (Button)m_rootView.findViewById(R.id.button_cancel);

        m_editPwd = (EditText)m_rootView.findViewById(R.id.edit_pwd);
        m_editPwdAck = (EditText)m_rootView.findViewById(R.id.edit_pwdAck);

        m_btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean b = true;
                String strPwd;
                String strPwdAck;
                strPwd = m_editPwd.getText().toString();
                strPwdAck = m_editPwdAck.getText().toString();
                // The checks run in order and stop at the first failure, each showing its own
                // toast. For example, "abc" and "abd" are both non-empty, so they reach the
                // mismatch message.
                if(m_editPwd.length()<1) {
                    MainActivity.showToast(s_Activity,"密码不能为空");
                    b = false;
                }
                else if(m_editPwdAck.length()<1) {
                    MainActivity.showToast(s_Activity,"确认密码不能为空");
                    b = false;
                }else if(!strPwd.contentEquals(strPwdAck)) {
                    MainActivity.showToast(s_Activity,"两次密码不一致，请重新输入");
                    b = false;
                }
                if(!b)
                    try {
                        Field field = getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        // 将mShowing变量设为false，表示对话框已关闭
                        field.set(this, false);
                        s_this.dismiss();
                    }catch (Exception e)
                    {}
                else
                {
                    SharedPreferences sp = s_Activity.getSharedPreferences("Password",Activity.MODE_PRIVATE);
                    SharedPreferences.Editor ed = sp.edit();   //获取编辑器
                    // The confirmation text is stored; the mismatch check has already made it
                    // equal to the first entry.
                    ed.putString("Password",m_editPwdAck.getText().toString());   //记录下刚才输入的内容
                    // commit writes synchronously, so the password is saved before the settings
                    // dialog opens.
                    ed.commit();   //提交修改
                    s_this.dismiss();
                    ((MainActivity) s_Activity)._wndSetting.ShowDialog();
                }

            }
        });
        m_btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining to set a password ends the app instead of returning to it.
                s_this.dismiss();
                ((MainActivity)s_Activity).ExitApp();
            }
        });
    }

    public wndRegister(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(m_rootView);
        setCancelable(true);
        // 点击外部不可dismiss
        setCanceledOnTouchOutside(false);
    }

    public void setTitle(String title) {
        midTitle.setText(title);
    }

    public void ShowDialog()
    {
        s_bShowing = true;
        setIcon(android.R.drawable.ic_dialog_info);
        setTitle("爱护成长");
        // The dialog cannot be cancelled, so the user must pass through the OK or Cancel button.
        setCancelable(false);
        if (!isShowing()) {
            Window window = getWindow();
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.x = 0;
            lp.gravity = Gravity.CENTER;
            // Unlike wndPay, only isFinishing is checked here before calling show.
            if( !s_Activity.isFinishing() )
                show();
            else
                Log.i("WndRegister Show", "s_Activity.isFinishing()");
            // AlertDialog can block the soft keyboard for its content, so this flag is cleared
            // after show to let the password fields receive input.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            // 始终显示软键盘
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    protected void onStart() {
        super.onStart();
        Log.i("wndRegister:", "onStart");
        s_bShowed = true;
    }

    protected void onStop() {
        super.onStop();
        Log.i("wndRegister:", "onStop");
        s_bShowed = false;
        s_bShowing = false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super stops the default back-key handling, so these keys
        // neither cancel nor dismiss the dialog.
        if(keyCode ==KeyEvent.KEYCODE_BACK|| keyCode==KeyEvent.KEYCODE_HOME  || keyCode==KeyEvent.KEYCODE_MENU)
        {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public interface QuestionDialogInterface {
        void dismisss();

        void onItemClick(int p0);
    }
}
