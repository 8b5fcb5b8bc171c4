/*
 * Keeps one process-wide set of static settings for usage-time control: the allowed daily windows
 * for weekdays and weekends, usage counts, the rest interval between sessions, and account values
 * sent by a server. The constructor stores the activity that every static method later uses for
 * preferences and dialogs, so it must run first. Start then calls LoadUserData to fill the statics
 * from preferences, and either shows registration or runs the daily UserCheck. UserCheck asks the
 * server on a background thread, copies the tagged reply fields into the statics and preferences,
 * and sets s_nCheckType. CanUse later reads s_nCheckType to allow use, prompt for payment or check
 * again.
 */
package com.example.gj_win8.ahcz;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * All fields are static, so every instance and caller shares one copy, and an instance carries no
 * state of its own beyond setting s_Activity.
 */
public final class UserManager
{
    /**
     * LoadUserData overwrites this with the stored value and uses an empty string, not "On", when
     * nothing is stored.
     */
    static public String m_strControlOnOff = "On";

    /**
     * An empty password means first use: IsFirstUse and Start both test for a length below 1.
     */
    static public String m_strPassword = "";

    /**
     * Used for every preferences file, for dialogs and the content resolver, and cast to
     * MainActivity in GetIntervalRemain, so it must be a MainActivity before that method runs.
     */
    static public Activity s_Activity;
    
    static public String s_strApps = "";
    static public String s_strAppPlan = "";

    static public boolean s_bEnableAppMan = false;

    static public String s_strSettingWhiteApp = "";

    /**
     * Replaced by server field 3 on a successful check; until then it holds the stored text or the
     * built-in default text.
     */
    static public String s_strExpiredPrompt = "";

    static public String s_strShareMSG = "";
    static public String s_strShareURL = "";
    
    /**
     * Comes from server field 4 and is saved under UserCheckInterval.
     */
    static public int s_nUserCheckInterval = 0;
    /**
     * Day of year of the last successful check that still had days left; 0 never equals a real day
     * of year (1 to 366), so it forces a new check.
     */
    static public int s_nUserCheckDay = 0;

    /**
     * Comes from server field 1; CanUse asks for payment while it is below 1, and UserCheck treats
     * 0 or less as expired.
     */
    static public int m_nRemainDays = 10;
    /**
     * Server fields 5, 8 and 9 set this value and the next two, and each is saved under its own
     * preferences key.
     */
    static public int s_nLoginOff = 1;
    static public int s_nPrice = 30;

    static public int s_nNewVerCode = 8;

    /**
     * Refreshed by GetHardwareID at the start of every UserCheck and sent as the ID parameter.
     */
    static public String m_strHardwareID = "";
    
    static public final int M_PwdDlg_FirstSet = 0;
    static public final int M_PwdDlg_Check = 1;
    static public final int M_PwdDlg_Change = 2;

    /**
     * Values for s_nCheckType; CanUse matches the literals 0, 1 and 2 to NotDo, Expired and
     * NetFailed, while OK (3) and AfterNetFailedPrompt (4) fall to its default and allow use.
     */
    static public final int M_Check_NotDo = 0;
    static public final int M_Check_Expired = 1;
    static public final int M_Check_NetFailed = 2;
    static public final int M_Check_OK = 3;
    static public final int M_Check_AfterNetFailedPrompt = 4;
    static public int s_nCheckType = 0;

    /**
     * Each time is kept both as "HH:mm" text and as minutes since midnight, computed as
     * hours*60+minutes, so "08:00" is 480 and "22:00" is 1320; NowIsAllowTime compares the minutes
     * and GetRecentAllowTime returns the text.
     */
    static public String m_strStartTime = "08:00";
    static public String m_strEndTime = "22:00";
    static public String m_strStartTimeWeekend = "08:00";
    static public String m_strEndTimeWeekend = "22:00";

    static public int m_nStartTimeMinutes = 8*60;
    static public int m_nEndTimeMinutes = 22*60;
    static public int m_nStartTimeMinutesWeekend = 8*60;
    static public int m_nEndTimeMinutesWeekend = 22*60;
    
    /**
     * Day of year; LoadUserData replaces a stored 0 with today.
     */
    static public int m_nCurrentDay = 0;
    static public long m_nCountsUsedToday = 0;
    static public int m_nCountsStudyDay = 0;
    static public int m_nCountsHoliday = 0;
    
    static public long m_nMonitorElapsedTime = 0;
    
    /**
     * Minimum rest in minutes after a session ends, measured from s_strLastEndTime in
     * GetIntervalRemain.
     */
    static public int m_nTimeIntervalMin = 0;
    static public int m_nMinutesOnce = 25;
    
    static public int m_nCountsOneDay = 0;
    /**
     * Must use the yyyy-MM-dd HH:mm:ss pattern that string2Date parses; it is loaded from the key
     * LastEndTime1.
     */
    static public String s_strLastEndTime = "2000-01-01 01:00:00";

    static public boolean s_bEnableCall = false;
    static public boolean s_bEnableSMS = false;

    /**
     * Keeps UserCheck from starting a second request; the worker thread sets it when it begins and
     * clears it at the end.
     */
    static public boolean s_bChecking= false;

    /**
     * Only the space character is removed, not tabs or other whitespace; UserCheck uses this on
     * the request URL, so a model such as "Pixel 4" is sent as "Pixel4".
     */
    static public String removeAllSpace(String str)
    {
        String tmpstr = str.replace( " ", "" );
        return tmpstr;
    }
    
    /**
     * Uses the same pattern as string2Date, so the text it returns can be parsed back.
     */
    public static String getTimeStr()
    {
        Date date=new Date();//取时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }
    
    /**
     * The parse exception is printed, not thrown, so this returns null for text that does not
     * match the pattern.
     */
    public static Date string2Date(String strtime)
    {
        DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dtTime = null;
        try
        {
            dtTime = dateformat.parse(strtime);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return dtTime;
    }

    UserManager(Activity activity)
    {
        s_Activity =activity;
    }

    /**
     * Each value lives in its own preferences file named after its key. An exception anywhere
     * stops the remaining loads and shows an error dialog on s_Activity, so fields after the
     * failing one keep their earlier values. The method returns true even then.
     */
    boolean LoadUserData()
    {
        try
        {
            SharedPreferences sharedPre = s_Activity.getSharedPreferences("Password", Context.MODE_PRIVATE);
            m_strPassword = sharedPre.getString("Password", "");

            sharedPre = s_Activity.getSharedPreferences("HardwareID", Context.MODE_PRIVATE);
            m_strHardwareID = sharedPre.getString("HardwareID", "");

            sharedPre = s_Activity.getSharedPreferences("ControlOnOff", Context.MODE_PRIVATE);
            m_strControlOnOff = sharedPre.getString("ControlOnOff", "");

            sharedPre = s_Activity.getSharedPreferences("StartTime", Context.MODE_PRIVATE);
            m_strStartTime = sharedPre.getString("StartTime", "");
            // Exactly one colon is needed: "" or "0800" gives one part and falls back to 08:00,
            // while "7:30" gives 7*60+30 = 450. A part that is not a number throws
            // NumberFormatException, which ends the whole load in the catch below.
            String[] strTimeAry = m_strStartTime.split(":");
            if (strTimeAry.length == 2)
            {
                int nH = Integer.valueOf(strTimeAry[0].trim());
                int nM = Integer.valueOf(strTimeAry[1].trim());
                m_nStartTimeMinutes = nH*60+nM;
            }
            else
            {
                m_strStartTime = "08:00";
                m_nStartTimeMinutes = 8*60;
            }

            // The end time is parsed the same way, and its fallback is 22:00, which is 1320
            // minutes.
            sharedPre = s_Activity.getSharedPreferences("EndTime", Context.MODE_PRIVATE);
            m_strEndTime = sharedPre.getString("EndTime", "");
            strTimeAry = m_strEndTime.split(":");
            if (strTimeAry.length == 2)
            {
                int nH = Integer.valueOf(strTimeAry[0].trim());
                int nM = Integer.valueOf(strTimeAry[1].trim());
                m_nEndTimeMinutes = nH*60+nM;
            }
            else
            {
                m_strEndTime = "22:00";
                m_nEndTimeMinutes = 22*60;
            }

            // The weekend pair uses the same parsing and the same 08:00 and 22:00 fallbacks.
            sharedPre = s_Activity.getSharedPreferences("StartTimeWeekend", Context.MODE_PRIVATE);
            m_strStartTimeWeekend = sharedPre.getString("StartTimeWeekend", "");
            strTimeAry = m_strStartTimeWeekend.split(":");
            if (strTimeAry.length == 2)
            {
                int nH = Integer.valueOf(strTimeAry[0].trim());
                int nM = Integer.valueOf(strTimeAry[1].trim());
                m_nStartTimeMinutesWeekend = nH*60+nM;
            }
            else
            {
                m_strStartTimeWeekend = "08:00";
                m_nStartTimeMinutesWeekend = 8*60;
            }

            sharedPre = s_Activity.getSharedPreferences("EndTimeWeekend", Context.MODE_PRIVATE);
            m_strEndTimeWeekend = sharedPre.getString("EndTimeWeekend", "");
            strTimeAry = m_strEndTimeWeekend.split(":");
            if (strTimeAry.length == 2)
            {
                int nH = Integer.valueOf(strTimeAry[0].trim());
                int nM = Integer.valueOf(strTimeAry[1].trim());
                m_nEndTimeMinutesWeekend = nH*60+nM;
            }
            else
            {
                m_strEndTimeWeekend = "22:00";
                m_nEndTimeMinutesWeekend = 22*60;
            }

            sharedPre = s_Activity.getSharedPreferences("CurrentDay", Context.MODE_PRIVATE);
            m_nCurrentDay = sharedPre.getInt("CurrentDay", 0);
            // A stored 0 means no day was saved yet, so today's day of year is used.
            if (m_nCurrentDay == 0)
            {
                Calendar mCalendar = Calendar.getInstance();
                m_nCurrentDay = mCalendar.get(Calendar.DAY_OF_YEAR);
            }

            sharedPre = s_Activity.getSharedPreferences("CountsUsedToday", Context.MODE_PRIVATE);
            m_nCountsUsedToday = sharedPre.getLong("CountsUsedToday", 0);

            sharedPre = s_Activity.getSharedPreferences("CountsStudyDay", Context.MODE_PRIVATE);
            m_nCountsStudyDay = sharedPre.getInt("CountsStudyDay", 2);

            sharedPre = s_Activity.getSharedPreferences("CountsHoliday", Context.MODE_PRIVATE);
            m_nCountsHoliday = sharedPre.getInt("CountsHoliday", 2);

            sharedPre = s_Activity.getSharedPreferences("LastEndTime1", Context.MODE_PRIVATE);
            s_strLastEndTime = sharedPre.getString("LastEndTime1", "2000-01-01 00:00:00");

            sharedPre = s_Activity.getSharedPreferences("MonitorElapsedTime", Context.MODE_PRIVATE);
            m_nMonitorElapsedTime = sharedPre.getLong("MonitorElapsedTime", 0);

            sharedPre = s_Activity.getSharedPreferences("TimeInterval", Context.MODE_PRIVATE);
            m_nTimeIntervalMin = sharedPre.getInt("TimeInterval", 2);

            sharedPre = s_Activity.getSharedPreferences("MinutesOnce", Context.MODE_PRIVATE);
            m_nMinutesOnce = sharedPre.getInt("MinutesOnce", 2);

            sharedPre = s_Activity.getSharedPreferences("RemainDays", Context.MODE_PRIVATE);
            // When nothing is stored this default of 8 applies, so the initializer value of 10
            // only lasts until the first load.
            m_nRemainDays = sharedPre.getInt("RemainDays", 8);

            sharedPre = s_Activity.getSharedPreferences("SettingWhiteApp", Context.MODE_PRIVATE);
            s_strSettingWhiteApp = sharedPre.getString("SettingWhiteApp", "");

            sharedPre = s_Activity.getSharedPreferences("ExpiredPrompt", Context.MODE_PRIVATE);
            // The built-in prompt text is used until a server reply supplies field 3.
            s_strExpiredPrompt = sharedPre.getString("ExpiredPrompt",
                    "使用已到期，请按提示以延续使用，谢谢！");

            sharedPre = s_Activity.getSharedPreferences("UserCheckInterval", Context.MODE_PRIVATE);
            s_nUserCheckInterval = sharedPre.getInt("UserCheckInterval", 0);

            sharedPre = s_Activity.getSharedPreferences("UserCheckDay", Context.MODE_PRIVATE);
            s_nUserCheckDay = sharedPre.getInt("UserCheckDay", 0);

            sharedPre = s_Activity.getSharedPreferences("EnableLoginOff", Context.MODE_PRIVATE);
            s_nLoginOff = sharedPre.getInt("EnableLoginOff", 1);

            sharedPre = s_Activity.getSharedPreferences("PriceOneYear", Context.MODE_PRIVATE);
            s_nPrice = sharedPre.getInt("PriceOneYear", 30);

            sharedPre = s_Activity.getSharedPreferences("NewVerCode", Context.MODE_PRIVATE);
            s_nNewVerCode = sharedPre.getInt("NewVerCode", 8);

            sharedPre = s_Activity.getSharedPreferences("AllowedApps", Context.MODE_PRIVATE);
            s_strApps = sharedPre.getString("AllowedApps", "");

            sharedPre = s_Activity.getSharedPreferences("AppPlan", Context.MODE_PRIVATE);
            s_strAppPlan = sharedPre.getString("AppPlan", "");

            sharedPre = s_Activity.getSharedPreferences("EnableAppMan", Context.MODE_PRIVATE);
            s_bEnableAppMan = sharedPre.getBoolean("EnableAppMan", false);

            sharedPre = s_Activity.getSharedPreferences("EnableCall", Context.MODE_PRIVATE);
            s_bEnableCall = sharedPre.getBoolean("EnableCall", false);

            sharedPre = s_Activity.getSharedPreferences("EnableSMS", Context.MODE_PRIVATE);
            s_bEnableSMS = sharedPre.getBoolean("EnableSMS", false);

            sharedPre = s_Activity.getSharedPreferences("ShareMSG", Context.MODE_PRIVATE);
            s_strShareMSG = sharedPre.getString("ShareMSG", "");

            sharedPre = s_Activity.getSharedPreferences("ShareURL", Context.MODE_PRIVATE);
            s_strShareURL = sharedPre.getString("ShareURL", "");
        }
        catch (Exception ex)
        {
            new AlertDialog.Builder(s_Activity)
                    .setTitle("信息").setMessage("加载数据错误!")
                    .setPositiveButton("确定", null).show();
            ex.toString();
        }
        return true;
    }

    /**
     * Both bounds count as allowed, to the minute: on a weekday with an end of 1320, 22:00 (1320)
     * passes and 22:01 (1321) fails. A window that crosses midnight, with its start after its end,
     * lets no minute pass both tests. Saturday and Sunday use the weekend pair.
     */
    public static boolean NowIsAllowTime()
    {
        Calendar mCalendar = MyGetCalendar();
        int nDayOfYear = mCalendar.get(Calendar.DAY_OF_YEAR);
        int nHour = mCalendar.get(Calendar.HOUR_OF_DAY);
        int nMinute = mCalendar.get(Calendar.MINUTE);
        int nTotalM = nHour*60+nMinute;

        int nDayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
        if (    (nDayOfWeek == Calendar.SATURDAY)   //周末
            ||  (nDayOfWeek == Calendar.SUNDAY))   //周末
        {
            if (   (nTotalM >= m_nStartTimeMinutesWeekend)
                && (nTotalM <= m_nEndTimeMinutesWeekend))
            {
                return true;
            }
        }
        else if (   (nTotalM >= m_nStartTimeMinutes)
                && (nTotalM <= m_nEndTimeMinutes))
        {
            return true;
        }
        return false;
    }

    /**
     * Gives the current moment in the default time zone and locale.
     */
    public static Calendar MyGetCalendar()
    {
        long nNowMillis = System.currentTimeMillis();
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(nNowMillis);

        return mCalendar;
    }
    
    /**
     * Returns the seconds left of the rest interval. With a 2-minute interval and a session that
     * ended 90 s ago, this gives 120-90 = 30; after 200 s it gives -80, so a value of 0 or less
     * means the rest is over. An end time in the future is treated as 0 s elapsed, so the full
     * interval is returned, and SaveMonitor(false) is called first.
     */
    public static long GetIntervalRemain()
    {
        Date dtNow = new Date();//取时间
        Date dtEnd = string2Date(s_strLastEndTime);
        long nElapsedSeconds = (dtNow.getTime()-dtEnd.getTime())/1000;
        if (nElapsedSeconds < 0)
        {
            nElapsedSeconds = 0;
            ((MainActivity)s_Activity).m_TimeMonitor.SaveMonitor(false);
        }

        long nRemainSecond = m_nTimeIntervalMin*60-nElapsedSeconds;
        return nRemainSecond;
    }

    /**
     * Gives the start time as text only while the current time is before today's window. During or
     * after the window it returns the fixed text for the next day, even on a Friday, when the next
     * day uses the weekend window.
     */
    public static String GetRecentAllowTime()
    {
        Calendar mCalendar = MyGetCalendar();
        int nHour = mCalendar.get(Calendar.HOUR_OF_DAY);
        int nMinute = mCalendar.get(Calendar.MINUTE);
        int nDayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
        int nTotalM = nHour*60+nMinute;
        
        if (    (nDayOfWeek == Calendar.SATURDAY)   //周末
                ||  (nDayOfWeek == Calendar.SUNDAY))   //周末
        {
            if (   (nTotalM < m_nStartTimeMinutesWeekend))
            {
                return m_strStartTimeWeekend;
            }
        }
        else if (   (nTotalM < m_nStartTimeMinutes))
        {
            return m_strStartTime;
        }
        return "明日";
    }

    public boolean IsFirstUse()
    {
        return (m_strPassword.length()<1);
    }

    /**
     * LoadUserData must run first, because the password and s_nUserCheckDay tested below come from
     * it.
     */
    public void Start()
    {
        LoadUserData();

        if (m_strPassword.length()<1)
        {
            wndRegister wndReg = new wndRegister(s_Activity);
            wndReg.ShowDialog();
        }
        else
        {
            Calendar mCalendar = Calendar.getInstance();
            int nDay = mCalendar.get(Calendar.DAY_OF_YEAR);
            
            // The check compares day-of-year numbers only, so the same date in a later year counts
            // as already checked.
            if (nDay != s_nUserCheckDay)
            {//每天首次进入界面要验证用户
                UserCheck("Login");
            }
        }
    }

    /**
     * Tries the serial first, then ANDROID_ID, then the IMEI from SystemUtil, and moves on
     * whenever the current value is shorter than 3 characters.
     */
    public static String GetHardwareID()
    {
        String strID = Build.SERIAL;
        if (strID.length()<3)
        {
            strID = Settings.Secure.getString(s_Activity.getContentResolver(),Settings.Secure.ANDROID_ID);
        }
        if (strID.length()<3)
        {
            strID = SystemUtil.getIMEI(s_Activity);
        }
        return strID;
    }

    /**
     * Reads the s_nCheckType left by the last UserCheck thread. That thread runs on its own, so
     * this call acts on the state of the previous check, not on any check it starts itself.
     * Expired (1) always denies use: it checks again if _wndPay.m_bGoWX is set and clears that
     * flag, and otherwise asks for payment. A failed check (2) checks again but allows use. Not
     * yet checked (0) denies use and checks again when fewer than 1 day is left, and otherwise
     * allows use with the daily check.
     */
    public static boolean CanUse()
    {
        switch (s_nCheckType)
        {
            case 1:
                {
                    if (MainActivity.s_this._wndPay.m_bGoWX)
                    {//从微信支付返回，直接验证
                        UserManager m_UserManager = MainActivity.s_this.m_UserManager;
                        UserCheck("Login1");
                        MainActivity.s_this._wndPay.m_bGoWX = false;
                    }
                    else
                    {//支付
                        MainActivity.s_this.PayPrompt();
                    }
                    return false;
                }
            case 2:
                {
                    UserCheck("Login");
                    return true;
                }
            case 0:
                {
                    if (m_nRemainDays < 1)
                    {
                        MainActivity.s_this.PayPrompt();
                        UserCheck("Login1");
                        return false;
                    }
                    else
                    {
                        Calendar mCalendar = Calendar.getInstance();
                        int nDay = mCalendar.get(Calendar.DAY_OF_YEAR);
                        if (nDay != s_nUserCheckDay)
                        {//每天首次进入界面要验证用户
                            UserCheck("Login");
                        }
                        return true;
                    }
                }
            default:
                break;
        }
        return true;
    }

    /**
     * Returns at once while a check is running. The hardware ID is read on the calling thread, and
     * the request and its parsing run on a new thread. The caller never waits for the result and
     * sees it only through the static fields.
     */
    public static void UserCheck(String strType)
    {
        if (s_bChecking)
        {
            Log.i("UserCheck", "return by s_bChecking");
            return;
        }

        m_strHardwareID = GetHardwareID();

        Thread strChecktThread = new Thread()
        {
            public void run()
            {
                s_bChecking = true;
                boolean bLoginOK = false;
                try
                {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("t1", "v1");

                    // Values are joined into the query as they are, and removeAllSpace then
                    // removes every space from the whole URL before it is posted with the single
                    // placeholder parameter.
                    String strUrlPath = "http://www.app-server.example/ahcz/App.aspx?OPType="+strType
                                        +"&PWD="+m_strPassword+"&ID="+m_strHardwareID
                                        +"&Model="+Build.MODEL+"&OSVer="+SystemUtil.getSystemVersion()
                                        +"&IsPad="+SystemUtil.isPad(s_Activity)+"&Manu="+Build.MANUFACTURER
                                        +"&AppVer="+ "3.5";

                    String strResult = HttpUtils.submitPostData(removeAllSpace(strUrlPath), params, "utf-8");

                    // Reply fields are framed as nB{value}nE for n from 1 to 9. For
                    // "e_LoginOK1B{30}1E", nBegin is the index of "1B{" plus 3, nEnd is the index
                    // of "}1E", and the substring is "30". Field 1 has no guard: if it is missing
                    // or not a number, the exception ends parsing, but bLoginOK is already true,
                    // so the check type then comes from the old m_nRemainDays.
                    if (strResult.contains("e_LoginOK"))
                    {//正常登录
                        bLoginOK = true;
                        SharedPreferences.Editor editor;
                        int nBegin = strResult.indexOf("1B{") + "1B{".length();
                        int nEnd = strResult.indexOf("}1E");
                        String strRemainDays = strResult.substring(nBegin, nEnd);
                        m_nRemainDays = Integer.parseInt(strRemainDays);
                        editor = s_Activity.getSharedPreferences("RemainDays", Context.MODE_PRIVATE).edit();
                        editor.putInt("RemainDays", m_nRemainDays);
                        editor.commit();

                        nBegin = strResult.indexOf("2B{") + "2B{".length();
                        nEnd = strResult.indexOf("}2E");
                        // A missing tag makes indexOf return -1, so nBegin becomes 2 and nEnd -1,
                        // and the field is skipped. An empty value such as 2B{}2E gives nEnd equal
                        // to nBegin and is skipped too. In both cases the earlier value is kept.
                        if (nEnd > nBegin)
                        {
                            s_strSettingWhiteApp = strResult.substring(nBegin, nEnd);
                            editor = s_Activity.getSharedPreferences("SettingWhiteApp", Context.MODE_PRIVATE).edit();
                            editor.putString("SettingWhiteApp", s_strSettingWhiteApp);
                            editor.commit();
                        }
                        
                        nBegin = strResult.indexOf("3B{")+"3B{".length();
                        nEnd = strResult.indexOf("}3E");
                        if (nEnd > nBegin)
                        {
                            s_strExpiredPrompt = strResult.substring(nBegin, nEnd);
                            editor = s_Activity.getSharedPreferences("ExpiredPrompt", Context.MODE_PRIVATE).edit();
                            editor.putString("ExpiredPrompt", s_strExpiredPrompt);
                            editor.commit();
                        }

                        nBegin = strResult.indexOf("4B{")+"4B{".length();
                        nEnd = strResult.indexOf("}4E");
                        if (nEnd > nBegin)
                        {
                            String strInterval = strResult.substring(nBegin, nEnd);
                            // A value that is not a number throws here and skips every later
                            // field, including the check-day update.
                            s_nUserCheckInterval = Integer.parseInt(strInterval);
                            editor = s_Activity.getSharedPreferences("UserCheckInterval", Context.MODE_PRIVATE).edit();
                            editor.putInt("UserCheckInterval", s_nUserCheckInterval);
                            editor.commit();
                        }

                        nBegin = strResult.indexOf("5B{")+"5B{".length();
                        nEnd = strResult.indexOf("}5E");
                        if (nEnd > nBegin)
                        {
                            String strLoginOff = strResult.substring(nBegin, nEnd);
                            s_nLoginOff = Integer.parseInt(strLoginOff);
                            editor = s_Activity.getSharedPreferences("EnableLoginOff", Context.MODE_PRIVATE).edit();
                            editor.putInt("EnableLoginOff", s_nLoginOff);
                            editor.commit();
                        }
                        
                        nBegin = strResult.indexOf("6B{")+"6B{".length();
                        nEnd = strResult.indexOf("}6E");
                        if (nEnd > nBegin)
                        {
                            s_strShareMSG = strResult.substring(nBegin, nEnd);
                            editor = s_Activity.getSharedPreferences("ShareMSG", Context.MODE_PRIVATE).edit();
                            editor.putString("ShareMSG", s_strShareMSG);
                            editor.commit();
                        }
                        
                        nBegin = strResult.indexOf("7B{")+"7B{".length();
                        nEnd = strResult.indexOf("}7E");
                        if (nEnd > nBegin)
                        {
                            s_strShareURL = strResult.substring(nBegin, nEnd);
                            editor = s_Activity.getSharedPreferences("ShareURL", Context.MODE_PRIVATE).edit();
                            editor.putString("ShareURL", s_strShareURL);
                            editor.commit();
                        }
                        
                        nBegin = strResult.indexOf("8B{")+"8B{".length();
                        nEnd = strResult.indexOf("}8E");
                        if (nEnd > nBegin)
                        {
                            String strPrice = strResult.substring(nBegin, nEnd);
                            s_nPrice = Integer.parseInt(strPrice);
                            editor = s_Activity.getSharedPreferences("PriceOneYear", Context.MODE_PRIVATE).edit();
                            editor.putInt("PriceOneYear", s_nPrice);
                            editor.commit();
                        }

                        nBegin = strResult.indexOf("9B{")+"9B{".length();
                        nEnd = strResult.indexOf("}9E");
                        if (nEnd > nBegin)
                        {
                            String strCode = strResult.substring(nBegin, nEnd);
                            s_nNewVerCode = Integer.parseInt(strCode);
                            editor = s_Activity.getSharedPreferences("NewVerCode", Context.MODE_PRIVATE).edit();
                            editor.putInt("NewVerCode", s_nNewVerCode);
                            editor.commit();
                        }

                        Calendar mCalendar = Calendar.getInstance();
                        int nDay = mCalendar.get(Calendar.DAY_OF_YEAR);
                        
                        // Only a day with time left is recorded; saving 0 makes the next Start or
                        // CanUse check again.
                        if (m_nRemainDays>0)
                        {
                            s_nUserCheckDay = nDay;//只有使用未到期才记录，否则下次进入重新验证
                        }
                        else
                        {
                            s_nUserCheckDay = 0;
                        }
                        editor = s_Activity.getSharedPreferences("UserCheckDay", Context.MODE_PRIVATE).edit();
                        editor.putInt("UserCheckDay", s_nUserCheckDay);
                        editor.commit();

                        Log.i("UserCheck", "return OK");
                    }
                }
                catch (Exception ex)
                {
                   
                }

                // A reply without e_LoginOK, or a request that failed, counts as a failure here.
                // Both "Login" and "Login1" contain "Login", so either type sets NetFailed. Other
                // types leave s_nCheckType unchanged.
                if (bLoginOK)
                {
                    if (m_nRemainDays<=0)
                    {//到期了
                        s_nCheckType = M_Check_Expired;
                    }
                    else
                    {//正常
                        s_nCheckType = M_Check_OK;
                    }
                }
                else
                {
                    if (strType.contains("Login"))
                    {//登录失败
                        s_nCheckType = M_Check_NetFailed;
                    }
                }
                // Cleared only after s_nCheckType is set, so a later check cannot begin before
                // this result is in place.
                s_bChecking = false;
            }
        };
        // The method returns before the request finishes.
        strChecktThread.start();
    }
}
