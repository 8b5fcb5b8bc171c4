/*
 * Keeps this settings screen open until the user leaves it by Back or by the home key; the home
 * key is seen through the CLOSE_SYSTEM_DIALOGS broadcast with reason "homekey". Leaving takes two
 * steps through OnBackMain and the static s_bBackReload. The first call relaunches this activity,
 * excluded from recents, and sets the flag. That copy's onStart sees the flag, finishes and starts
 * the intent of MainActivity.s_this. onStart also relaunches the package's launch intent when the
 * "Running" preference is 0.
 */
package com.example.gj_win8.ahcz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

public class KillSettingActivity extends AppCompatActivity {
    /**
     * Static so that it carries over from the finishing instance to the relaunched one.
     */
    static boolean s_bBackReload=false;
    ImageView m_ivBack;
    InnerReceiver m_innerReceiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kill_setting);

        m_ivBack= (ImageView) findViewById(R.id.imageViewBack);
        m_ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnBackMain();
            }
        });

        // Registered here and unregistered in onDestroy, so it is active only while this activity
        // is alive.
        m_innerReceiver = new InnerReceiver();
        IntentFilter intentFilter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        try
        {
            this.registerReceiver(m_innerReceiver, intentFilter);
        }
        catch(Exception  ex)
        {
            ex.toString();
        }
    }

    class InnerReceiver extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        /**
         * Only the home-key reason acts; the recent-apps reason is matched but does nothing.
         */
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null) {
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        Log.i("onReceive", "HomeKey");
                        // Flag read by MainActivity; it is set before leaving so it is already in
                        // place when the main screen returns.
                        MainActivity.s_bPressedSystemKey_nonBack = true;
                        OnBackMain();
                    } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {

                    }
                }
            }
        }
    }

    void OnBackMain()
    {
        Log.i("KillSettingActivity","OnBackMain,s_bBackReload="+s_bBackReload);
        MainActivity.s_bRequestUser=false;
        MainActivity.s_bMyOtherActivity=false;
        try {
            // First call relaunches this screen with the flag set; any call while the flag is set
            // simply finishes.
            if(!s_bBackReload) {
                s_bBackReload=true;
                Intent i=getIntent();
                // setFlags replaces whatever flags the launching intent carried.
                i.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                this.finish();
                this.startActivity(i);
            }
            else {
                this.finish();
            }
        }
        catch (Exception e) {
        }
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        return super.dispatchKeyEvent(event);
    }
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
        // Back runs OnBackMain and is then still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("activity", "KEYCODE_BACK");
            OnBackMain();
        }
        // The Home and Menu branches only log.
        if ( keyCode == KeyEvent.KEYCODE_HOME) {
            Log.i("activity", "KEYCODE_HOME");
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Log.i("activity", "KEYCODE_MENU");
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onStart()
    {
        // Reads 0 when the preference was never written, which also triggers the relaunch of the
        // app.
        int nRunning=getApplicationContext().getSharedPreferences("Running", Context.MODE_PRIVATE)
                .getInt("Running",0);
        Log.i("KillSettingActivity","onStart,Main Running="+nRunning);
        if(nRunning ==0)
        {
            try {
                this.finish();
                Intent intent = getApplicationContext().getPackageManager()
                        .getLaunchIntentForPackage(
                                "com.example.gj_win8.ahcz");
                getApplicationContext().startActivity(intent);
            }
            catch (Exception e) {
            }

        }
        super.onStart();
        // Second step of OnBackMain: the relaunched copy closes at once, clears the flag and
        // brings up the main activity's intent.
        if(s_bBackReload) {
            Log.i("KillSettingActivity", "onStart :finish at once by s_bBackReload");
            this.finish();
            s_bBackReload=false;
            Intent i=MainActivity.s_this.getIntent();
            MainActivity.s_this.startActivity(i);
        }

    }
    @Override
    protected void onStop()
    {
        Log.i("KillSettingActivity","onStop");
        super.onStop();
    }
    @Override
    protected void onDestroy()
    {
        Log.i("KillSettingActivity","onDestroy");
        super.onDestroy();
        // Clears the same MainActivity flags as OnBackMain, so they reset even when this screen is
        // closed another way.
        this.unregisterReceiver(m_innerReceiver);
        MainActivity.s_bRequestUser=false;
        MainActivity.s_bMyOtherActivity=false;
    }
}
