/*
 * Counts down the current session once a second on a shared Handler and shows the remaining
 * minutes and seconds in a red toast at the top of the screen. StartShow sets the count and ReShow
 * posts the first tick; each tick re-posts itself while time remains and waits while paused. At
 * zero it saves the monitor state and shows the lock dialog, or reloads MainActivity if it is not
 * on top. All state is static apart from the message and toast of the instance last passed to
 * ReShow.
 */
package com.example.gj_win8.ahcz;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 时间计时器
 */
public final class wndTimePrompt {
    public static int s_nCountDown = 0;
    public String m_strMsg;
    static wndTimePrompt s_this;
    private static Handler s_handler;
    private Toast m_toast;
    public static boolean s_bShowing = false;
    public static boolean s_bPaused = false;
    public static Activity s_Activity;
    static boolean bShowToastTimer = false;


    public static boolean IsRunning(){
        // True only while a countdown was started and still has seconds left; EndShow and the zero
        // tick make it false.
        return s_bShowing&&(s_nCountDown>0);
    }


    public wndTimePrompt(Activity act) {
        s_this = this;
        s_Activity = act;
        //初始化定时器
        if (s_handler == null) {

            // Only the first instance creates the handler; later instances reuse it, and it
            // reaches the current instance through s_this.
            s_handler = new Handler() {
                public void handleMessage(Message msg) {

                    switch (msg.what) {
                        case 0:
                            s_handler.removeMessages(0);

                            //不控制里直接返回，也不启动监控管
                            if (!"Off".equals(UserManager.m_strControlOnOff)) {
                                if(s_bPaused){
                                    //如果是暂停状态就轮询等待
                                    s_handler.sendEmptyMessageDelayed(0, 1000);
                                    break;
                                }

                                // Example: 61 becomes 60, which reads 1分0秒.
                                --s_nCountDown;

                                s_this.m_strMsg = (s_nCountDown / 60) + "分" + (s_nCountDown) % 60 + "秒";

                                if(s_nCountDown<=0){
                                    s_handler.removeMessages(1);
                                    ((MainActivity) s_Activity).m_TimeMonitor.SaveMonitor(false);

                                    s_bShowing = false;
                                    s_bPaused = false;

                                    if(MainActivity.s_bCreated && MainActivity.IamTopActivity()) {

                                        ((MainActivity) s_Activity)._wndLock.ShowDialog();
                                    }else{
                                        MainActivity.s_bReloadActivityAsWndLock=true;
                                        Log.i("TimePrompt-wndLock","reLoadActivity");
                                        ((MainActivity) s_Activity).reLoadActivity(3000);
                                    }
                                }else{
                                    s_this.m_toast.setText(s_this.m_strMsg);
                                    s_handler.sendEmptyMessageDelayed(0, 1000);
                                }
                            }

                            break;

                        default:
                            break;

                    }
                }
            };
        }
    }

    public void ReShow(){
        s_this = this;
        // Removing pending ticks first keeps repeated calls to a single one-second tick chain.
        s_handler.removeMessages(0);
        s_handler.removeMessages(1);

        if (m_toast == null) {
            m_toast = Toast.makeText(s_Activity, this.m_strMsg, Toast.LENGTH_LONG);
        } else {
            m_toast.setText(this.m_strMsg);
        }

        LinearLayout layout=(LinearLayout)m_toast.getView();
        layout.setBackgroundColor(Color.parseColor("#50FFFFFF"));

        TextView v = (TextView) m_toast.getView().findViewById(android.R.id.message);
        v.setTextColor(Color.RED);//字体颜色设置
        v.setTextSize(24);//字体大小设置
        m_toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);//位置y轴距离原来的距离的偏移量


        m_toast.show();

        // The first tick comes one second after the toast appears.
        s_handler.sendEmptyMessageDelayed(0, 1000);
    }
    
    public void StartShow(int nSeconds){
        s_bShowing = true;
        s_nCountDown = nSeconds;
        // Example: 125 seconds gives 2分5秒.
        m_strMsg =s_nCountDown / 60 + "分" + s_nCountDown % 60 + "秒";
        ReShow();
    }

    void EndShow(){
        // Stops the ticks; the toast already shown is not cancelled here.
        s_handler.removeMessages(0);
        s_bShowing = false;
        s_nCountDown = 0;
    }

}
