/*
 * Times one supervised session of device use against daily limits held in UserManager, and saves
 * its progress to SharedPreferences. StartMonitorInner first runs a chain of gate checks: screen
 * state, the control switch, open windows, allowed hours, today's use count and the rest gap since
 * the last end. If every check passes, it sets s_dtStartTime and starts a one-second tick on a
 * shared static Handler. Each tick compares elapsed minutes with UserManager.m_nMinutesOnce and
 * hands over to the time-limit window when the session runs out. Pause stops the tick and records
 * when it stopped, so the next start can shift the start time past the pause. All state is static,
 * so every instance shares one timer.
 */
package com.example.gj_win8.ahcz;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public final class KidsMonitor {
    /**
     * Reason codes passed to _wndTimeLimit.OnMessage; this class itself sends only the
     * disable-time, interval, counts and time-limit codes.
     */
    final static public int M_MonitorPausedByParentsControl = 1;
    final static public int M_MonitorEndByDisableTime = 2;
    final static public int M_MonitorEndByInterval = 3;
    final static public int M_MonitorEndByCounts = 4;
    final static public int M_MonitorEndByTimeLimit = 5;
    final static public int M_UserLogonAgain = 6;
    final static public int M_PauseTimeByUser = 7;
    final static public int M_ShowStartUse=8;

    /**
     * M_UserAuthInfoReady is the what code of the one-second tick; M_Handler_ReshowMessage is only
     * cleared when it arrives.
     */
    final static public int M_UserAuthInfoReady = 0;
    final static public int M_Handler_ReshowMessage = 10;
    final static public int M_MsgTypeMax = 100;
    /**
     * True while the tick loop is running; StartMonitorInner refuses to start a second loop while
     * it is set.
     */
    static public boolean s_bTimerStarted = false;
    /**
     * Set by Pause so that StartMonitorInner resumes the old session instead of resetting its
     * start time.
     */
    static boolean _bPauseTime = false;
    static long s_dtStartTime = 0;
    static long s_dtPauseTime = 0;
    static public boolean s_bTimeLimitOccured = false;
    /**
     * Counts ticks and is never reset here; saving happens when it is a multiple of 10 (ticks 0,
     * 10, 20, ...), so about every ten seconds.
     */
    static public long s_nCounts_SaveTime = 0;
    /**
     * Built by the first constructor only, and shared by every instance created later.
     */
    static private Handler s_handler;
    static public Activity s_Activity;

    KidsMonitor(Activity act) {
        s_Activity = act;
        // s_Activity is replaced on every construction, but the handler keeps the anonymous class
        // made the first time.
        if (s_handler == null)
            s_handler = new Handler() {
                public void handleMessage(Message msg) {
                    if (msg.what == M_UserAuthInfoReady) {
                        // Dropping pending ticks before anything else keeps a single tick chain,
                        // even if the message was posted twice.
                        s_handler.removeMessages(M_UserAuthInfoReady);
                        // Pause time is excluded, because a resume moves s_dtStartTime forward by
                        // the paused span.
                        long tmSpan = System.currentTimeMillis() - s_dtStartTime;
                        long tmSpanMinutes = tmSpan / 1000 / 60;
                        // Integer minutes against one less than the session length: with
                        // m_nMinutesOnce 30, a span of 1,745,000 ms gives 29 minutes and ends the
                        // session.
                        if (tmSpanMinutes >= UserManager.m_nMinutesOnce - 1) {
                            Date dtNow = new Date();
                            Log.i("KidsMonitor:", "EndTime=" + dtNow.toString());
                            // Both flags are cleared and nothing is rescheduled, so the loop stops
                            // and the next start begins a fresh session rather than a resume.
                            s_bTimerStarted = false;
                            _bPauseTime = false;
                            ((MainActivity) s_Activity)._wndTimeLimit.OnMessage(M_MonitorEndByTimeLimit, s_Activity);
                            return;
                        }
                        s_bTimerStarted=true;
                        // persist the elapsed time every 10 ticks
                        if(s_nCounts_SaveTime%10 ==0)
                        {
                            // A failed write is ignored; the tick still reschedules below.
                            try {
                                SharedPreferences sp = s_Activity.getSharedPreferences("MonitorElapsedTime", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putLong("MonitorElapsedTime", tmSpan);
                                editor.commit();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                        s_nCounts_SaveTime++;
                        // The loop only lives by re-posting itself; if this post is skipped, the
                        // timer stops.
                        s_handler.sendEmptyMessageDelayed(M_UserAuthInfoReady, 1000);
                    } else if (msg.what == M_Handler_ReshowMessage) {
                        s_handler.removeMessages(M_Handler_ReshowMessage);
                    }
                }
            };
    }

    /**
     * Stamps the end time and the current day. With bSaveCount it also counts one session used
     * today, clears the saved elapsed time and sets s_bTimeLimitOccured, so a later ExitMonitor
     * saves again.
     */
    public void SaveMonitor(boolean bSaveCount) {
        // StartMonitorInner parses this string back to enforce the rest gap between sessions.
        UserManager.s_strLastEndTime = UserManager.getTimeStr();
        SharedPreferences sp = s_Activity.getSharedPreferences("LastEndTime1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("LastEndTime1", UserManager.s_strLastEndTime);
        editor.commit();
        if (bSaveCount) {
            s_bTimeLimitOccured = true;
            UserManager.m_nCountsUsedToday++;
            sp = s_Activity.getSharedPreferences("CountsUsedToday", Context.MODE_PRIVATE);
            editor = sp.edit();
            editor.putLong("CountsUsedToday", UserManager.m_nCountsUsedToday);
            editor.commit();
            // this use is over: its saved elapsed time must not carry into the next one
            UserManager.m_nMonitorElapsedTime = 0;
            s_Activity.getSharedPreferences("MonitorElapsedTime", Context.MODE_PRIVATE).edit().putLong("MonitorElapsedTime", 0).commit();
        }

        // StartMonitorInner compares this stored day with today to decide whether to reset the
        // daily count.
        UserManager.m_nCurrentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        sp = s_Activity.getSharedPreferences("CurrentDay", Context.MODE_PRIVATE);
        editor = sp.edit();
        editor.putInt("CurrentDay", UserManager.m_nCurrentDay);
        editor.commit();
        Log.i("SaveMonitor", "s_strLastEndTime=" + UserManager.s_strLastEndTime + ",m_nCountsUsedToday=" + UserManager.m_nCountsUsedToday);
    }

    /**
     * Always stops ticking, but writes the end time only when control is on and a counted save has
     * happened before; this file only ever sets s_bTimeLimitOccured to true.
     */
    public void ExitMonitor() {
        s_handler.removeMessages(M_UserAuthInfoReady);
        if ("Off".equals(UserManager.m_strControlOnOff))
            return;
        if (!s_bTimeLimitOccured)
            return;
        SaveMonitor(false);
    }

    /**
     * Stopping the tick comes first, so the session clock halts even when the early returns below
     * are taken.
     */
    public void Pause() {

        s_handler.removeMessages(M_UserAuthInfoReady);
        if (wndTimePrompt.IsRunning()) {
            wndTimePrompt.s_bPaused = true;
        }
        if (!s_bTimerStarted) {
            Log.i("Monitor:", "return by !s_bTimerStarted");
            return;
        }
        // A second Pause keeps the first pause moment, so the paused span is measured from when
        // the session first stopped.
        if (_bPauseTime) {
            s_bTimerStarted = false;
            Log.i("Monitor:", "return by have paused!");
            return;
        }
        // Resuming subtracts now minus this value from the elapsed time.
        s_dtPauseTime = System.currentTimeMillis();
        _bPauseTime = true;
        s_bTimerStarted = false;

    }
    /**
     * Runs MainActivity.processNotSameDay before the gate checks in StartMonitorInner.
     */
    public boolean StartMonitor(boolean bShowStartUse)
    {
        MainActivity act=(MainActivity)s_Activity;
        act.processNotSameDay();
        return StartMonitorInner(bShowStartUse);
    }
    /**
     * Starts a new day: clears the password error count and today's use count, then stores both
     * the count and the day.
     */
    public void OnNotSameDay()
    {
            //not same day.
        MainActivity.s_nPwdContinueErrorCount =0;
        UserManager.m_nCountsUsedToday = 0;
        UserManager.m_nCurrentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        SharedPreferences sp = s_Activity.getSharedPreferences("CountsUsedToday", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("CountsUsedToday", UserManager.m_nCountsUsedToday);
        editor.commit();
        sp = s_Activity.getSharedPreferences("CurrentDay", Context.MODE_PRIVATE);
        editor = sp.edit();
        editor.putInt("CurrentDay", UserManager.m_nCurrentDay);
        editor.commit();
    }
    /**
     * Returns true when a window has been shown or is already up (start-use, message, limit);
     * returns false both when the timer really starts and when the start is refused with nothing
     * shown.
     */
    public boolean StartMonitorInner(boolean bShowStartUse) {
        Log.i("KidsMonitor:", "StartMonitor entry");
        if (s_bTimerStarted) {
            Log.i("Monitor:", "Can not start monitor, have started!");
            return false;
        }
        if (MainActivity.IsScreenOn()==false) {
            Log.i("Monitor:", "Can not start monitor, !IsScreenOn");
            return false;
        }
        if (MainActivity.IsScreenLocked() == true) {
            Log.i("Monitor:", "Can not start monitor, IsScreenLocked!");
            return false;
        }
        if (UserManager.m_strControlOnOff.contentEquals("Off")) {
            return false;
        }
        // With a time prompt running, a start-use request still shows its dialog; otherwise the
        // prompt is unpaused and the timer is not started.
        if (wndTimePrompt.IsRunning()) {
            Log.i("Monitor:", "Can not start monitor,  wndTimePrompt.IsVisible!");
            if (bShowStartUse) {
                ((MainActivity) s_Activity)._wndStartUse.ShowDialog();
                return true;
            }
            wndTimePrompt.s_bPaused = false;
            return false;
        }
        if (wndStartUse.s_bShowed) {
            Log.i("Monitor:", "Can not start monitor,  wndStartUse.IsVisible");
            return true;
        }
        if (wndLock.s_bShowed) {
            Log.i("Monitor:", "Can not start monitor,  wndLock.IsVisible");
            return true;
        }

        Calendar mCalendar = UserManager.MyGetCalendar();
        int nDay = mCalendar.get(Calendar.DAY_OF_YEAR);
        // In java.util.Calendar, 1 is Sunday and 7 is Saturday, so weekends use the holiday count.
        int nWeekDay = mCalendar.get(Calendar.DAY_OF_WEEK);
        UserManager.m_nCountsOneDay = UserManager.m_nCountsStudyDay;
        if (nWeekDay == 1 || nWeekDay == 7)
            UserManager.m_nCountsOneDay = UserManager.m_nCountsHoliday;
        // On the same day an open message window is reloaded instead; on a new day the checks go
        // on with the password error count reset.
        if (WndMessage.s_bShowed) {
            if (UserManager.m_nCurrentDay == nDay)
            {
                Log.i("Monitor:", "Can not start monitor,  WndMessage.IsVisible and is same day!");
                ((MainActivity) s_Activity)._wndTimeLimit.OnMessageReload();
                return true;
            }
                //not same day.
            Log.i("Monitor:", "WndMessage.IsVisible but not same day!");
            MainActivity.s_nPwdContinueErrorCount =0;
        }
        // Each limit exit below clears _bPauseTime, so a suspended session is dropped rather than
        // resumed later.
        if (UserManager.NowIsAllowTime() == false) {
            _bPauseTime = false;
            ((MainActivity) s_Activity)._wndTimeLimit.OnMessage(M_MonitorEndByDisableTime, s_Activity);
            return true;
        }
        if(nDay != UserManager.m_nCurrentDay) //not same day.
        {
            MainActivity.s_nPwdContinueErrorCount =0;
            UserManager.m_nCountsUsedToday = 0;
            UserManager.m_nCurrentDay = nDay;
            SharedPreferences sp = s_Activity.getSharedPreferences("CountsUsedToday", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("CountsUsedToday", UserManager.m_nCountsUsedToday);
            editor.commit();
            sp = s_Activity.getSharedPreferences("CurrentDay", Context.MODE_PRIVATE);
            editor = sp.edit();
            editor.putInt("CurrentDay", UserManager.m_nCurrentDay);
            editor.commit();
        }
        // Example: m_nCountsOneDay 3 and 3 sessions used today blocks with the counts message.
        if (UserManager.m_nCountsUsedToday >= UserManager.m_nCountsOneDay) {
            _bPauseTime = false;
            ((MainActivity) s_Activity)._wndTimeLimit.OnMessage(M_MonitorEndByCounts, s_Activity);
            return true;
        }
        Date dtNow = new Date();
        Date dtEnd = UserManager.string2Date(UserManager.s_strLastEndTime);
        // Example: with m_nTimeIntervalMin 15 the gap must reach 900 s, so an end 600 s ago blocks
        // with the interval message.
        long nElapsedSeconds = (dtNow.getTime() - dtEnd.getTime()) / 1000;
        if (nElapsedSeconds < (UserManager.m_nTimeIntervalMin * 60)) {
            _bPauseTime = false;
            ((MainActivity) s_Activity)._wndTimeLimit.OnMessage(M_MonitorEndByInterval, s_Activity);
            return true;
        }

        if (bShowStartUse) {
            ((MainActivity) s_Activity)._wndStartUse.ShowDialog();
            return true;
        }

        if (_bPauseTime) {
            // resume: shift the start time by the paused duration
            if (s_dtPauseTime!=0) {
                // Example: a pause of 120,000 ms moves the start two minutes later, so the tick's
                // span leaves it out.
                long tmPaused = System.currentTimeMillis() - s_dtPauseTime;
                s_dtStartTime += tmPaused;
            }
            Log.i("KidsMonitor:", "reStartTime=" + dtNow.toString());
        } else {
            // The AutoStartApp flag is read and then cleared, so the saved time is restored only
            // once per restart.
            boolean bAutoStartApp=false;
            try {
                SharedPreferences pp = s_Activity.getSharedPreferences("AutoStartApp", Context.MODE_PRIVATE);
                bAutoStartApp=pp.getBoolean("AutoStartApp", false);
            } catch(Exception e)
            {
            }
            if(bAutoStartApp)
            {
                try
                {
                    SharedPreferences sp1 = s_Activity.getSharedPreferences("AutoStartApp", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor1 = sp1.edit();
                    editor1.putBoolean("AutoStartApp", false);
                    editor1.commit();
                }
                catch(Exception e)
                {
                }
                // continue from the elapsed time saved before the restart
                s_dtStartTime = System.currentTimeMillis();
                long tmSpan = UserManager.m_nMonitorElapsedTime / 1000;
                // Restores only a span under the limit. With m_nMinutesOnce 30, a saved 600,000 ms
                // is 600 s, under 1,740 s, so the start is moved back 10 minutes. A longer saved
                // span starts a full new session.
                if (tmSpan < (UserManager.m_nMinutesOnce - 1) * 60)
                    s_dtStartTime -= tmSpan * 1000;
            }
            else
                s_dtStartTime = System.currentTimeMillis();
            Log.i("KidsMonitor:", "StartTime=" + dtNow.toString());
        }
        // The first tick fires one second later, and the pause fields are reset so the next Pause
        // records a fresh moment.
        s_handler.sendEmptyMessageDelayed(M_UserAuthInfoReady, 1000);
        s_dtPauseTime = 0;
        _bPauseTime = false;
        s_bTimerStarted = true;
        WndMessage.s_bShowing = false;
        ((MainActivity) s_Activity).UpdateStat();
        return false;
    }


}
