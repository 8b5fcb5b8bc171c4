/*
 * Adapter for the home screen: each row shows an app and opens it when tapped. Before launching,
 * it checks the parent plan in UserManager.s_strAppPlan, a ";" list naming which app must be used
 * for each launch of the day. The phone entry opens the dialer; other entries start the package's
 * launch intent. MainActivity.s_nMayNeedReloadDelay is set to 4000 before a launch and to 1000
 * when a launch throws.
 */
package com.example.gj_win8.ahcz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

class AppAdapterHome extends BaseAdapter {

	public List<MyAppInfo> myAppInfos = new ArrayList<MyAppInfo>();
	Activity m_act;
	//context 在设置将adapter的时候有设置
	public AppAdapterHome(Context context) {
		// The context must be an Activity, or this cast throws.
		m_act=(Activity)context;
	}
	
	public void setData(List<MyAppInfo> pPackageInfos){
		this.myAppInfos = pPackageInfos;
		notifyDataSetChanged();
	}
	
	public List<MyAppInfo> getData(){
		return this.myAppInfos;
	}
	
	@Override
	public int getCount() {
		return (myAppInfos != null && myAppInfos.size() > 0) ? myAppInfos.size() : 0;
	}

	@Override
	public Object getItem(int index) {
		return (myAppInfos != null && myAppInfos.size() > 0) ? myAppInfos.get(index) : null;
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup viewgroup) {
		MyAppInfo myAppInfo = myAppInfos.get(index);
		ViewHolder mViewHolder;
		if(convertView == null){
			mViewHolder = new ViewHolder();
			convertView = LayoutInflater.from(MainActivity.s_this.getBaseContext()).inflate(R.layout.app_item_home, null);
			mViewHolder.iv_app_icon = (ImageView) convertView.findViewById(R.id.iv_app_icon_home);
			mViewHolder.tx_app_name = (TextView) convertView.findViewById(R.id.tv_app_name_home);

			mViewHolder.layout = (LinearLayout) convertView.findViewById(R.id.layout_item_home);
			convertView.setTag(mViewHolder);
		}else{
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		mViewHolder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MyAppInfo app=myAppInfos.get(index);
				// Example: plan "A;B;C", two launches used today and no timer window running gives
				// nCounts 3, so only "C" may start; tapping "A" shows the plan message and
				// returns. From the fourth launch on, the plan no longer limits anything.
				if(UserManager.s_strAppPlan.length()>0) {
					String[] strs = UserManager.s_strAppPlan.split(";");
					int nCounts=(int)UserManager.m_nCountsUsedToday+1;
					// While the time prompt window is running, the current launch is checked
					// instead of the next one.
					if(wndTimePrompt.IsRunning())		nCounts=(int)UserManager.m_nCountsUsedToday;
					if(nCounts<=strs.length )
					{
						if( strs[nCounts-1].contentEquals(app.getAppName()) )
						{
							// ok
						}else {
							String strMsg="亲，按照你的家长计划，第"+nCounts+"次须使用：\n\n"+strs[nCounts-1];
							MainActivity.ShowDlgMsg("学会计划是一种好习惯",strMsg);
							return;
						}
					}
				}

				try {
				// The made-up package name marks the phone entry, which has no real package to
				// start.
				if(app.packageName.contentEquals("com.android.dialer.contacts.gj") )
				{//打电话功能
					try {
					Intent intent = new Intent();
					// ACTION_DIAL only opens the dialer, so no call is placed without the user.
					intent.setAction(Intent.ACTION_DIAL);
					AppAdapterHome.this.m_act.startActivity(intent);
					}
					catch(Exception ex)
					{
						ex.toString();
						Toast.makeText(AppAdapterHome.this.m_act,"启动拨号功能失败", Toast.LENGTH_LONG).show();
					}
				}
				else {
					// Null when the package is gone or has no launcher activity, and then a toast
					// is shown instead.
					Intent intent = AppAdapterHome.this.m_act.getPackageManager().getLaunchIntentForPackage(app.packageName);
					if (intent != null) {
						MainActivity.s_nMayNeedReloadDelay=4000;
						AppAdapterHome.this.m_act.startActivity(intent);
					} else {
						Toast.makeText(AppAdapterHome.this.m_act, "启动APP失败", Toast.LENGTH_LONG).show();
					}
				}
			}catch(Exception ex){
				MainActivity.s_nMayNeedReloadDelay=1000;
				Toast.makeText(AppAdapterHome.this.m_act, "启动APP失败", Toast.LENGTH_LONG).show();
			}
			}
		});
		
		mViewHolder.iv_app_icon.setImageDrawable(myAppInfo.getImage());
		mViewHolder.tx_app_name.setText(myAppInfo.getAppName());
		return convertView;
	}

	class ViewHolder{
		LinearLayout layout;
		ImageView iv_app_icon;
		TextView tx_app_name;
	}
}
