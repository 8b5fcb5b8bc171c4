/*
 * Builds the list of installed apps that have a launcher activity, leaving out this app itself,
 * for the selection and home screens. Labels listed in UserManager.s_strApps (separated by ";")
 * are marked type 1 and also added to MainActivity.s_appInfos_home, so that list and
 * MainActivity.s_this must be ready before scanning. A phone entry with a made-up package name is
 * put first in both lists, and MainActivity.s_bCallAllowed is set when the phone label is allowed.
 * The second method turns a package name into its label.
 */
package com.example.gj_win8.ahcz;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApkTool {
	static String TAG="ApkTool";
	// 扫描手机内可从桌面启动的应用
	public static List<MyAppInfo> scanLocalInstallAppList(PackageManager packageManager) {
		List<MyAppInfo> myAppInfos = new ArrayList<MyAppInfo>();
		try {
			String[] strAllowedNames=null;
			// Allowed entries are matched against display labels, not package names, so a label
			// change on the device breaks the match.
			strAllowedNames=UserManager.s_strApps.split(";");

			// queryIntentActivities
			List<ApplicationInfo> packages = packageManager
					.getInstalledApplications(PackageManager.GET_META_DATA);
			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> resolveinfoList = packageManager
					.queryIntentActivities(resolveIntent, 0);

			// Package names that own a launcher activity; an app with several launcher activities
			// is still counted once.
			Set launcherPackages = new HashSet();
			for (ResolveInfo reInfo : resolveinfoList) {
				String pkgName = reInfo.activityInfo.packageName;
				launcherPackages.add(pkgName);
			}

			for (ApplicationInfo packageInfo : packages) {
				if (launcherPackages.contains(packageInfo.packageName)) {
					String appName=packageInfo.loadLabel(packageManager).toString();

					if(packageInfo.packageName.contentEquals(MainActivity.s_this.getPackageName()))
					{
						Log.i("ApkTool:","ignored:"+appName);
						continue;
					}

					MyAppInfo myAppInfo = new MyAppInfo();
					myAppInfo.setAppName(appName);
					myAppInfo.packageName=packageInfo.packageName;
					// 获取应用图标
					if (packageInfo.loadIcon(packageManager) != null)  // 部分应用获取，加判断
						myAppInfo.setImage(packageInfo.loadIcon(packageManager));
					// Each matching entry adds the app again, so a label listed twice in s_strApps
					// gives two home entries sharing one object.
					for(String name:strAllowedNames)
					{
						if(name.contentEquals(appName) )
						{
							myAppInfo.type=1;
							MainActivity.s_appInfos_home.add(myAppInfo);
						}
					}
					myAppInfos.add(myAppInfo);

				}
			}//end of for

			// 虚构出来的手机
			for(String strPhone:strAllowedNames) {
				if(strPhone.contentEquals("打电话"))
				{
					MyAppInfo myphone = new MyAppInfo();
					myphone.setAppName("打电话");
					myphone.packageName = "com.android.dialer.contacts.gj";
					Drawable drawable = MainActivity.s_this.getResources().getDrawable(R.drawable.call32);
					myphone.setImage(drawable);
					MainActivity.s_appInfos_home.add(0,myphone);
					MainActivity.s_bCallAllowed=true;
					break;
				}
			}//end of for


			if(myAppInfos.size()>0) {
				// The selection list gets the phone entry only when at least one real app was
				// found; its type follows s_bCallAllowed, so it shows as checked whenever calling
				// is allowed.
				MyAppInfo myphone = new MyAppInfo();//为了在清单里面有一个phone，通过MainActivity.s_bCallAllowed来判断 是否可以使用电话
				myphone.setAppName("打电话");
				myphone.packageName = "com.android.dialer.contacts.gj";
				Drawable drawable = MainActivity.s_this.getResources().getDrawable(R.drawable.call32);
				myphone.setImage(drawable);
				if(MainActivity.s_bCallAllowed)
				{
					myphone.type=1;
				}
				myAppInfos.add(0,myphone);
			}
		} catch (Exception e) {
			// On any exception the apps collected so far are still returned, and s_appInfos_home
			// may already hold part of them.
			Log.e(TAG,"===============获取应用包信息失败");
		}
		return myAppInfos;
	}

	/**
	 * @param packageName
	 *            应用程序对应的包名
	 * @return 应用程序对应的名字
	 */
	public static String getProgramNameByPackageName(PackageManager pm,
			String packageName) {
		// Stays "" when the package is not installed.
		String name = "";
		try {
			name = pm.getApplicationLabel(
					pm.getApplicationInfo(packageName,
							PackageManager.GET_META_DATA)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return name;
	}
}
