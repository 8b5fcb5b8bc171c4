/*
 * Binds a list of CustomUsageStats into RecyclerView rows. Each row's name comes from the package
 * manager, with the package name as fallback. The foreground time becomes minutes, or hours and
 * minutes, and the last-used instant is shown as month-day and time. The list is swapped in by
 * setCustomUsageStatsList, and the adapter does not notify the view by itself.
 */
package com.example.gj_win8.ahcz.UsageStat;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.gj_win8.ahcz.ApkTool;
import com.example.gj_win8.ahcz.MyUsage;
import com.example.gj_win8.ahcz.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One row a CustomUsageStats: icon, app name, foreground time and the last time used.
 */
public class UsageListAdapter extends RecyclerView.Adapter<UsageListAdapter.ViewHolder> {
    private List<CustomUsageStats> mCustomUsageStatsList = new ArrayList<>();
    /**
     * Formats in the default locale and time zone.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mAppIcon;
        TextView mAppName;
        TextView mUsageTime;
        TextView mLastTimeUsed;

        public ViewHolder(View v) {
            super(v);
            mAppIcon = (ImageView) v.findViewById(R.id.app_icon);
            mAppName = (TextView) v.findViewById(R.id.textview_app_name);
            mUsageTime = (TextView) v.findViewById(R.id.textview_usage_time);
            mLastTimeUsed = (TextView) v.findViewById(R.id.textview_last_time_used);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.usage_row, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CustomUsageStats stats = mCustomUsageStatsList.get(position);
        MyUsage usage = stats.usageStats;
        String strName = ApkTool.getProgramNameByPackageName(holder.itemView.getContext().getPackageManager(),
                usage.mPackageName);
        holder.mAppName.setText(strName.length() > 0 ? strName : usage.mPackageName);
        // The time is truncated to whole minutes: 125 min 59 s gives 125, shown as 2小时 5分钟.
        // Exactly 60 stays 60分钟, since the test is > 60.
        long totalTimeUsed = usage.mTotalTimeInForeground / (60 * 1000);
        String strTotal = totalTimeUsed + "分钟";
        if (totalTimeUsed > 60) {
            strTotal = totalTimeUsed / 60 + "小时 " + totalTimeUsed % 60 + "分钟";
        }
        holder.mUsageTime.setText(strTotal);
        holder.mLastTimeUsed.setText("最近使用：" + mDateFormat.format(new Date(usage.mLastTimeUsed)));
        holder.mAppIcon.setImageDrawable(stats.appIcon);
    }

    @Override
    public int getItemCount() {
        return mCustomUsageStatsList.size();
    }

    public void setCustomUsageStatsList(List<CustomUsageStats> customUsageStats) {
        // Keeps the caller's list object itself; notifyDataSetChanged must follow for the rows to
        // update.
        mCustomUsageStatsList = customUsageStats;
    }
}
