/*
 * Handles the result of a WeChat share: the activity passes its launching intent to the SDK object
 * held by MainActivity, which calls back onReq or onResp here. onResp clears MainActivity's
 * sharing flag, reports a successful share to UserManager with a tag chosen by s_nWhere, logs a
 * status message and closes the activity. s_nWhere is read only when the response arrives.
 */
package com.example.gj_win8.ahcz.wxapi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.example.gj_win8.ahcz.MainActivity;
import com.example.gj_win8.ahcz.R;
import com.example.gj_win8.ahcz.UserManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    public static IWXAPI api;
    public static int s_nWhere = 0; // 0 reports "ShareOK0" on success, any other value "ShareOK1"
    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        // The SDK dispatches the intent to onReq or onResp with this activity as handler.
        MainActivity.s_wx_api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.i("Share", "onReq");
        Toast.makeText(this, "onReq", Toast.LENGTH_LONG).show();
    }
    @Override
    public void onResp(BaseResp baseResp) {
        // Cleared before the switch, so the flag resets for every response, including failures and
        // exceptions.
        MainActivity.s_bWXSharing = false;
        try
        {
            String str;
            // Only ERR_OK calls UserManager.UserCheck; the other codes just pick a message.
            switch (baseResp.errCode)
            {
                case BaseResp.ErrCode.ERR_OK:
                {
                    if (s_nWhere == 0)
                    {
                        UserManager.UserCheck("ShareOK0");
                    }
                    else {
                        UserManager.UserCheck("ShareOK1");
                    }
                    str = "分享成功，谢谢！";
                }
                break;

                case BaseResp.ErrCode.ERR_USER_CANCEL:
                {
                    str = "分享取消";
                }
                break;

                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                {
                    str = "分享拒绝";
                }
                break;

                default:
                {
                    str = "分享失败";
                }
                break;
            }

            // The message is only logged, never shown.
            Log.i("Share", str);

            this.finish();
        }
        catch (Exception e)
        {
            // An exception, such as one from UserCheck, still closes the activity.
            this.finish();
        }
    }
}
