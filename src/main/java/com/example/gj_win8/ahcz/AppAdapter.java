/*
 * Adapter for the app selection list: each row shows an icon, a label and a checkbox bound to the
 * item's type field, 1 for selected and 0 for not. Tapping the checkbox or the row flips that
 * field in place, so the caller reads the choices back through getData, which returns the same
 * list given to setData. Rows are inflated through MainActivity.s_this, and the constructor's
 * context is not kept.
 */
package com.example.gj_win8.ahcz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class AppAdapter extends BaseAdapter {

	public List<MyAppInfo> myAppInfos = new ArrayList<MyAppInfo>();
	//context 在设置将adapter的时候有设置
	public AppAdapter(Context context) {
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
		// A null or empty list shows no rows.
		return (myAppInfos != null && myAppInfos.size() > 0) ? myAppInfos.size() : 0;
	}

	@Override
	public Object getItem(int index) {
		return (myAppInfos != null && myAppInfos.size() > 0) ? myAppInfos.get(index) : null;
	}

	@Override
	public long getItemId(int index) {
		// Every row gets id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup viewgroup) {
		MyAppInfo myAppInfo = myAppInfos.get(index);
		ViewHolder mViewHolder;
		if(convertView == null){
			mViewHolder = new ViewHolder();
			 convertView = LayoutInflater.from(MainActivity.s_this.getBaseContext()).inflate(R.layout.item_app_info, null);
			 mViewHolder.iv_app_icon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
			 mViewHolder.tx_app_name = (TextView) convertView.findViewById(R.id.tv_app_name);
			 mViewHolder.check_selapp = (CheckBox) convertView.findViewById(R.id.check_selapp);
			 mViewHolder.layout = (LinearLayout) convertView.findViewById(R.id.layout_item_app);
			 convertView.setTag(mViewHolder);
		}else{
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		// Listeners are set again on each bind because a recycled view may have held another row,
		// and the captured index must be this one.
		mViewHolder.check_selapp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The click has already changed the checkbox's own checked state, so only the
				// model needs updating here.
				if( myAppInfos.get(index).type==1 ){ //true 表示之前选过 再点一次就表示取消 ，取消就是将type改为0
					myAppInfos.get(index).type=0;
				}else{
					myAppInfos.get(index).type=1;
				}
			}
		});
		final ViewHolder finalViewHolder=mViewHolder;
		
		mViewHolder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if( myAppInfos.get(index).type==1 ){ //true 表示之前选过 再点一次就表示取消 ，取消就是将type改为0
					myAppInfos.get(index).type=0;
					// A row click does not reach the checkbox, so its state is set by hand to
					// match the new type.
					finalViewHolder.check_selapp.setChecked(false);
				}else{
					myAppInfos.get(index).type=1;
					finalViewHolder.check_selapp.setChecked(true);
				}
			}
		});

		// Resets the checkbox from the model; otherwise a recycled view would keep the previous
		// row's tick.
		if(myAppInfos.get(index).type==1){
			mViewHolder.check_selapp.setChecked(true);
		}else{
			mViewHolder.check_selapp.setChecked(false);
		}
		
		mViewHolder.iv_app_icon.setImageDrawable(myAppInfo.getImage());
		mViewHolder.tx_app_name.setText(myAppInfo.getAppName());
		return convertView;
	}

	class ViewHolder{
		LinearLayout layout;
		ImageView iv_app_icon;
		TextView tx_app_name;
		CheckBox check_selapp;
	}
}
