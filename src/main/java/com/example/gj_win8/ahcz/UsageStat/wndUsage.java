/*
 * Shows a bottom-anchored, full-height dialog that ranks apps by foreground time. ShowDialog
 * pauses the host activity's time monitor and shows the window. It then fetches a year of daily
 * buckets through getUsageStatistics and keeps them in m_usageStatsList. GetTodayStats or
 * Get7DayStats merge those buckets per package into MyUsage entries and set m_nTotalMinutes. The
 * entries are sorted longest first and handed to updateAppsList, which adds icons and refreshes
 * the RecyclerView adapter. The Today and 7-day buttons rerun the merge on the stored buckets
 * without querying again.
 */
package com.example.gj_win8.ahcz.UsageStat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.gj_win8.ahcz.MainActivity;
import com.example.gj_win8.ahcz.MyUsage;
import com.example.gj_win8.ahcz.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Dialog listing per-app foreground time for today or for the last 7 days. The static fields
 * track show state across instances, and the back paths resume the time monitor.
 */
public class wndUsage extends AlertDialog {
    /**
     * Three minutes in milliseconds. Buckets with less foreground time than this are dropped
     * before any merging.
     */
    static final long M_StatMinimumMillis = 3 * 60 * 1000;
    private View m_rootView;
    /**
     * Stays null below Lollipop or when the service lookup throws, and getUsageStatistics then
     * returns an empty list.
     */
    UsageStatsManager mUsageStatsManager;
    UsageListAdapter mUsageListAdapter;
    RecyclerView mRecyclerView;
    RecyclerView.LayoutManager mLayoutManager;
    private TextView m_tvHelpStudy;
    private TextView m_tvAvoidBadInfo;

    private TextView m_tvUninstallInfo;
    private TextView m_tvBuyInfo;
    private TextView m_tvTimeNote;
    private TextView m_tvMore;
    private Button m_btSetMore;


    private TextView midTitle;
    private ImageView m_ivBack;
    Button m_btToday;
    Button m_bt7Day;
    TextView m_tvTotal;

    /**
     * Minutes shown for the current view, rebuilt on each merge as the sum of each package's
     * floored minutes. For example, 5.5 and 4.5 minutes count as 5 + 4 = 9, not 10.
     */
    long m_nTotalMinutes = 0;
    /**
     * Filtered daily buckets from the last ShowDialog; both buttons reread this list rather than
     * querying the service again.
     */
    List<UsageStats> m_usageStatsList = null;
    public QuestionDialogInterface mListener;
    public static Activity s_Activity;
    /**
     * Set by ShowDialog before showing; onStop clears it on a dismissal that did not come through
     * MyDismiss.
     */
    public static boolean s_bShowing = false;
    /**
     * Set each time the dialog starts, and cleared together with s_bShowing in onStop.
     */
    public static boolean s_bShowed = false;
    /**
     * Tells onStop that MyDismiss caused the stop, so both show flags are kept; onStop resets it
     * afterwards.
     */
    public static boolean s_bMyDismiss = false;
    static final int M_ShowToday = 0;
    static final int M_ShowWeek = 1;
    /**
     * Latest instance built by the one-argument constructor; the back handlers dismiss this
     * instance, not necessarily the one receiving the event.
     */
    static wndUsage s_this;

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public wndUsage(Context context) {
        super(context, R.style.MyDialog);
        s_this = this;
        // The context must be an Activity or this cast throws; the back paths further cast it to
        // MainActivity to reach its time monitor.
        s_Activity = (Activity) context;


        // Window features must be requested before content is set, and content is only set later
        // in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        m_rootView = inflater.inflate(R.layout.wndusage_dlgview, null);
        midTitle = (TextView) (m_rootView.findViewById(R.id.midTitle));
        m_tvTotal = (TextView) (m_rootView.findViewById(R.id.textView_total));
        m_ivBack = (ImageView) m_rootView.findViewById(R.id.imageViewBack);

        m_ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses and then restarts the time monitor that ShowDialog paused.
                s_this.dismiss();
                ((MainActivity)s_Activity).m_TimeMonitor.StartMonitor(false);
            }
        });
        m_btToday = (Button) m_rootView.findViewById(R.id.button_today);

        try {
            // Usage statistics exist only from Lollipop on; on older systems or a failed lookup
            // the manager stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mUsageStatsManager = (UsageStatsManager) s_Activity.getSystemService(Context.USAGE_STATS_SERVICE);
            } else {
                mUsageStatsManager = null;
            }
        } catch (Exception e) {
            mUsageStatsManager = null;
        }

        mUsageListAdapter = new UsageListAdapter();

        mRecyclerView = (RecyclerView) m_rootView.findViewById(R.id.recyclerview_app_usage);
        // Taken from the inflated layout, so the RecyclerView must have a layout manager declared
        // there.
        mLayoutManager = mRecyclerView.getLayoutManager();
        mRecyclerView.scrollToPosition(0);
        mRecyclerView.setAdapter(mUsageListAdapter);
        m_btToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strTotal = "亲，这里是本机[所有人]使用的统计(不含爱护成长)。";
                // Merges today's buckets, sorts them longest first and shows them, then appends
                // the total. For example, 135 minutes reads as 2 hours and 15 minutes.
                if (m_usageStatsList != null) {
                    List<MyUsage> usageStatsList = GetTodayStats();
                    Collections.sort(usageStatsList, new wndUsage.TotalTimeComparatorDesc());
                    updateAppsList(usageStatsList);

                    if (m_nTotalMinutes > 0) {
                        long nHour = m_nTotalMinutes / 60;
                        long nMin = m_nTotalMinutes % 60;
                        strTotal += "\n今日总计使用: " + nHour + "小时" + nMin + "分钟";
                    }
                } else {
                    MainActivity.ShowSpecialToast(s_Activity, "由于未知原因，无法统计！");
                }
                m_tvTotal.setText(strTotal);
                // The chosen button turns opaque white and the other gets a mostly transparent
                // black, marking which view is active.
                m_btToday.setBackgroundColor(Color.parseColor("#ffffffff"));
                m_bt7Day.setBackgroundColor(Color.parseColor("#30000000"));
            }
        });

        // Looked up after the Today listener is attached; that listener reads m_bt7Day only on
        // click, when it is already set.
        m_bt7Day = (Button) m_rootView.findViewById(R.id.button_week);
        m_bt7Day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strTotal = "亲，这里是本机[所有人]使用的统计(不含爱护成长)。";
                if (m_usageStatsList != null) {
                    // Same steps as the Today button, but over the last seven days.
                    List<MyUsage> usageStatsList = Get7DayStats();
                    Collections.sort(usageStatsList, new wndUsage.TotalTimeComparatorDesc());
                    updateAppsList(usageStatsList);
                    if (m_nTotalMinutes > 0) {
                        long nHour = m_nTotalMinutes / 60;
                        long nMin = m_nTotalMinutes % 60;
                        strTotal += "\n最近7天总计使用: " + nHour + "小时" + nMin + "分钟";
                    }
                } else {
                    MainActivity.ShowSpecialToast(s_Activity, "由于未知原因，无法统计！");
                }
                m_tvTotal.setText(strTotal);
                m_bt7Day.setBackgroundColor(Color.parseColor("#ffffffff"));
                m_btToday.setBackgroundColor(Color.parseColor("#30000000"));
            }
        });
        // Today is the initially selected view.
        m_btToday.setBackgroundColor(Color.parseColor("#ffffffff"));
        m_bt7Day.setBackgroundColor(Color.parseColor("#30000000"));
    }

    /**
     * 构造函数
     *
     * @param context  上下文
     * @param themeId  样式
     */
    public wndUsage(Context context, int themeId) {
        // Builds no views and sets no static fields; only the one-argument constructor prepares
        // the layout and handlers.
        super(context, themeId);
    }

    public void setTitle(String s) {
        // A String argument selects this overload over AlertDialog's CharSequence one, so
        // ShowDialog's title goes to the custom title view.
        midTitle.setText(s);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A minimum width far beyond any screen makes the content take the full width the window
        // allows.
        m_rootView.setMinimumWidth(10000);
        setContentView(m_rootView);
        //点击屏幕空白区域不会dismiss dialog
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void ShowDialog() {

        // Does nothing below Lollipop, where the usage stats service does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Set before any step that may throw, and not reset by the empty catch below.
            s_bShowing = true;
            try{
                ((MainActivity) s_Activity).m_TimeMonitor.Pause();
                String strTotal = "亲，这里是本机[所有人]使用的统计(不含爱护成长)。";
                setIcon(android.R.drawable.ic_dialog_info);
                setCancelable(false);
                setTitle("应用使用统计");
                // When already visible, all window setup and data loading are skipped.
                if (!isShowing()) {
                    Window window = getWindow();
                    window.setGravity(Gravity.BOTTOM);
                    // 获得窗口的LayoutParams 来改变窗口的大小
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.x = 0;
                    lp.gravity = Gravity.BOTTOM;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // show() is skipped for a destroyed or finishing activity, but the layout
                        // and data steps below still run.
                        if (s_Activity.isDestroyed() || s_Activity.isFinishing()) {
                            Log.i("wndUsage Show", "s_Activity.isFinishing()");
                        } else {
                            // Cleared before showing so that a later plain dismissal resets the
                            // show flags in onStop.
                            s_bMyDismiss = false;
                            show();
                        }
                    } else {
                        if (s_Activity.isFinishing()) {
                            Log.i("wndUsage Show", "s_Activity.isFinishing()");
                        } else {
                            s_bMyDismiss = false;
                            show();
                        }
                    }
                    // Applied after show(): the window fills the height, sits at the bottom, and
                    // loses the decor padding.
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                    window.setAttributes(lp);
                    window.getDecorView().setPadding(0, 0, 0, 0);

                    //数据
                    try {
                        // Loads daily buckets from the past year; the Today view is the default on
                        // opening.
                        m_usageStatsList = getUsageStatistics(UsageStatsManager.INTERVAL_DAILY);
                        if (m_usageStatsList != null) {
                            List<MyUsage> usageStatsList = GetTodayStats();
                            Collections.sort(usageStatsList, new wndUsage.TotalTimeComparatorDesc());
                            if (m_nTotalMinutes > 0) {
                                long nHour = m_nTotalMinutes / 60;
                                long nMin = m_nTotalMinutes % 60;
                                strTotal += "\n今日总计使用: " + nHour + "小时" + nMin + "分钟";
                            }
                            updateAppsList(usageStatsList);
                        }else{
                            MainActivity.ShowSpecialToast(s_Activity, "由于未知原因，无法统计！");
                        }
                    }
                    catch (Exception ee){
                    }
                    m_tvTotal.setText(strTotal);
                    m_btToday.setBackgroundColor(Color.parseColor("#ffffffff"));
                    m_bt7Day.setBackgroundColor(Color.parseColor("#30000000"));
                }
            }catch (Exception e){}
        }
    }
    /**
     * Merges today's buckets per package and sums m_nTotalMinutes. The day of year and the year
     * are compared.
     */
    List<MyUsage> GetTodayStats(){
        // Reset so the total covers only this view.
        m_nTotalMinutes = 0;
        List<MyUsage> list = new ArrayList<>();
        // Packages already merged. A later bucket of the same package is skipped at the outer
        // level because the inner loop has already added it.
        List<String> strLists = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        // Days match only when both day of year and year agree, so day 45 of last year is not
        // today.
        int nToday = cal.get(Calendar.DAY_OF_YEAR);
        int nYear = cal.get(Calendar.YEAR);
        for(UsageStats st : m_usageStatsList){
            String name = st.getPackageName();
            if (strLists.contains(name))
            {
            }
            else {
                long lastTimeUsed = st.getLastTimeUsed();
                cal.setTimeInMillis(lastTimeUsed);
                int nDay = cal.get(Calendar.DAY_OF_YEAR);
                if (nDay != nToday || cal.get(Calendar.YEAR) != nYear){
                }
                else {
                    // Buckets whose last use falls in the morning 7 o'clock hour are skipped. The
                    // package is not marked as seen, so another of its buckets may still start the
                    // entry.
                    int Hour = cal.get(Calendar.HOUR);
                    int Am_Pm = cal.get(Calendar.AM_PM);
                    int HourOfDay = cal.get(Calendar.HOUR_OF_DAY);
                    if (Am_Pm == Calendar.AM && 7 == Hour && Hour == HourOfDay){
                        continue;
                    }
                    strLists.add(name);

                    MyUsage usage = new MyUsage();
                    usage.mPackageName = st.getPackageName();
                    usage.mLastTimeUsed = st.getLastTimeUsed();
                    usage.mTotalTimeInForeground = st.getTotalTimeInForeground();

                    // These minutes are used only for logging. Above 60 they log as hours and
                    // minutes, so 125 gives 2 and 5, while exactly 60 stays as minutes.
                    long totalTimeUsed = st.getTotalTimeInForeground()/(60*1000);
                    String strTotal = totalTimeUsed + "分钟";
                    if (totalTimeUsed > 60) {
                        strTotal = totalTimeUsed / 60 + "小时 " + totalTimeUsed % 60 + "分钟";
                    }
                    Log.i("GetTodayStats:", st.getPackageName()+"; "+strTotal+"; "+cal.toString());
                    // Adds every other bucket of this package last used today. A bucket is skipped
                    // when its last-used time equals the starting bucket's, which excludes the
                    // starting bucket itself.
                    for (UsageStats st1 : m_usageStatsList) {
                        long lastTimeUsed1 = st1.getLastTimeUsed();
                        if (lastTimeUsed1 == lastTimeUsed){
                            continue;
                        }
                        // Reuses cal, so after this loop it holds the last inner bucket's time,
                        // not the starting bucket's.
                        cal.setTimeInMillis(lastTimeUsed1);
                        int nDay1 = cal.get(Calendar.DAY_OF_YEAR);
                        if (name.contentEquals(st1.getPackageName()) && nDay1 == nToday && cal.get(Calendar.YEAR) == nYear) {

                            Hour = cal.get(Calendar.HOUR);
                            Am_Pm = cal.get(Calendar.AM_PM);
                            HourOfDay = cal.get(Calendar.HOUR_OF_DAY);
                            if (Am_Pm == Calendar.AM && 7 == Hour && Hour == HourOfDay){
                                continue;
                            }
                            totalTimeUsed = st1.getTotalTimeInForeground()/(60*1000);
                            strTotal = totalTimeUsed + "分钟";
                            if (totalTimeUsed > 60) {
                                strTotal = totalTimeUsed / 60 + "小时 " + totalTimeUsed % 60 + "分钟";
                            }
                            Log.i("same day:", st1.getPackageName()+"; "+strTotal+"; "+cal.toString());

                            usage.mTotalTimeInForeground += st1.getTotalTimeInForeground();
                        }
                    }
                    list.add(usage);
                    // Minutes are floored per package before summing.
                    m_nTotalMinutes += usage.mTotalTimeInForeground/(60*1000);
                }
            }
        }
        return list;
    }
    /**
     * Sums each package's fetched buckets last used in the past 7 days.
     */
    List<MyUsage> Get7DayStats(){
        m_nTotalMinutes = 0;
        List<MyUsage> list = new ArrayList<>();
        List<String> strLists = new ArrayList<>();
        // The window is the last 7 × 24 hours from now (604,800,000 ms), not seven calendar days.
        long lFrom = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;

        for(UsageStats st : m_usageStatsList){
            Log.i("usage:", st.getPackageName()+": "+st.getTotalTimeInForeground());
            String name = st.getPackageName();
            // Skips packages already merged and buckets last used before the window.
            if (strLists.contains(name) || st.getLastTimeUsed() < lFrom)
            {
            }
            else {
                // The first qualifying bucket of a package starts its entry, and the inner loop
                // adds the rest.
                strLists.add(name);
                MyUsage usage = new MyUsage();
                usage.mPackageName = st.getPackageName();
                usage.mLastTimeUsed = st.getLastTimeUsed();

                usage.mTotalTimeInForeground = st.getTotalTimeInForeground();
                long lastTimeUsed = st.getLastTimeUsed();

                for (UsageStats st1 : m_usageStatsList) {
                    long lastTimeUsed1 = st1.getLastTimeUsed();
                    // Excludes the starting bucket and any other bucket with the identical
                    // last-used time.
                    if (lastTimeUsed1 == lastTimeUsed){
                        continue;
                    }

                    if (name.contentEquals(st1.getPackageName()) && lastTimeUsed1 >= lFrom){
                        usage.mTotalTimeInForeground += st1.getTotalTimeInForeground();
                    }
                }
                list.add(usage);
                // Minutes are floored per package before summing, as in GetTodayStats.
                m_nTotalMinutes += usage.mTotalTimeInForeground/(60*1000);
            }
        }
        return list;
    }
    public List<UsageStats> getUsageStatistics(int intervalType) {
        List<UsageStats> myUsageStats = new ArrayList<>();
        if (mUsageStatsManager != null) {
            Calendar cal = Calendar.getInstance();
            // The query covers one year back from now with the requested interval type.
            cal.add(Calendar.YEAR, -1);
            List<UsageStats> usageStats = mUsageStatsManager.queryUsageStats(intervalType, cal.getTimeInMillis(),
                    System.currentTimeMillis());
            // An empty result is only logged; the method still returns an empty list, never null.
            if (usageStats.size() == 0) {
                Log.i("wndUsage", "The user may not allow the access to apps usage. ");
            }
            for (UsageStats st : usageStats) {
                // Names containing the launcher fragment anywhere are dropped, as is this app's
                // own package.
                if (st.getPackageName().contains("android.launcher"))
                {
                    Log.i("Usage ignored:", st.getPackageName());
                }
                else if (st.getPackageName().contentEquals(s_Activity.getPackageName()))
                {
                    Log.i("Usage ignored:", st.getPackageName());
                }
                else if (st.getTotalTimeInForeground() >= M_StatMinimumMillis) // at least 3 mins in foreground
                {
                    myUsageStats.add(st);
                }
            }
        }
        return myUsageStats;
    }

    void updateAppsList(List<MyUsage> usageStatsList) {
        List<CustomUsageStats> customUsageStatsList = new ArrayList<>();
        // Each input entry yields exactly one row, in the given order, with or without its real
        // icon.
        for (int i = 0; i < usageStatsList.size(); i++) {
            CustomUsageStats customUsageStats = new CustomUsageStats();
            customUsageStats.usageStats = usageStatsList.get(i);
            try {
                Drawable appIcon = s_Activity.getPackageManager()
                        .getApplicationIcon(customUsageStats.usageStats.mPackageName);
                customUsageStats.appIcon = appIcon;
                customUsageStatsList.add(customUsageStats);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("wndUsage", String.format("App Icon is not found for %s",
                        customUsageStats.usageStats.mPackageName));
                // A package that is no longer installed gets the bundled launcher drawable instead
                // of its icon.
                customUsageStats.appIcon = s_Activity.getDrawable(R.drawable.app_launcher);
                customUsageStatsList.add(customUsageStats);
            }
        }
        // Replaces the adapter's whole list and refreshes it, then scrolls back to the first row.
        mUsageListAdapter.setCustomUsageStatsList(customUsageStatsList);
        mUsageListAdapter.notifyDataSetChanged();
        mRecyclerView.scrollToPosition(0);
    }


    /**
     * 实现这个接口的主要目的是对 dialog 中的 item 监听，然后根据不同的 item 设置不同的点击事件！
     */
    public interface QuestionDialogInterface {
        /**
         * Not called anywhere in this class.
         */
        void dismisss();
        /**
         * dialog 其中的一个子条目的监听
         *
         * @param index 监听到的位置
         */
        public void onItemClick(int index);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key dismisses and restarts the time monitor, and the event still goes on to the
        // default handling below.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            s_this.dismiss();
            ((MainActivity)s_Activity).m_TimeMonitor.StartMonitor(false);
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onStart(){
        super.onStart();
        Log.i("wndUsage:", "onStart");
        // onStart runs on every show, so this flag is set even when ShowDialog did not set
        // s_bShowing.
        s_bShowed = true;
    }
    @Override
    protected void onStop(){
        super.onStop();
        // A plain dismissal clears both show flags; a dismissal through MyDismiss keeps them.
        if (!s_bMyDismiss){
            Log.i("wndUsage:", "Dismiss:onStop");
            s_bShowed = false;
            s_bShowing = false;
        }else{
            Log.i("wndUsage:", "MyDismiss:onStop");
        }
        // Reset on every stop, so the MyDismiss marker affects only the next stop.
        s_bMyDismiss = false;
    }
    public void MyDismiss(){
        // Must be set before dismiss() so that onStop sees it.
        s_bMyDismiss = true;
        dismiss();
    }
    /**
     * Sorts by total time in foreground, longest first.
     */
    private static class TotalTimeComparatorDesc implements Comparator<MyUsage> {

        @Override
        public int compare(MyUsage left, MyUsage right) {
            // The reversed arguments give descending order. Collections.sort is stable, so equal
            // totals keep their merge order.
            return Long.compare(right.mTotalTimeInForeground, left.mTotalTimeInForeground);
        }
    }

}
