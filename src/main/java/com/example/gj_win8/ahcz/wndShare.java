/*
 * Shows a dialog listing two share targets and, when one is tapped, sends the app link as a
 * webpage message through the opensdk SendMessageToWX request. The constructor inflates the
 * layout, attaches ItemAdapter to the list and routes each row click to SendAppLink with the row
 * position. ShowDialog refills the static s_list through setValues before showing. SendAppLink and
 * OnBack set and clear MainActivity's sharing flag and counter. The static show flags are set in
 * ShowDialog and onStart and cleared in onStop unless MyDismiss closed the dialog.
 */
package com.example.gj_win8.ahcz;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.gj_win8.ahcz.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.util.ArrayList;
import java.util.List;

public class wndShare extends AlertDialog
{
    /**
     * Set when ShowDialog starts, even if show() is skipped; cleared only by an onStop that did
     * not follow MyDismiss.
     */
    public static boolean s_bShowing = false;
    public static boolean s_bShowed = false;
    /**
     * Refers to the instance last built with the one-argument constructor; OnBack dismisses
     * through it.
     */
    static wndShare s_this;
    public static boolean s_bMyDismiss = false;
    public static Activity s_Activity;

    public Handler mHandler = new Handler();

    private TextView midTitle;
    private ImageView m_ivBack;
    private ListView lv_share_list;

    private View m_rootView;

    private ItemAdapter mItemAdapter;

    public wndShare(Context context)
    {
        super(context, R.style.MyDialog);
        s_this = this;
        s_Activity = (Activity) context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 加载Dialog页面
        m_rootView = LayoutInflater.from(context).inflate(R.layout.wndshare_dlgview, null, false);

        midTitle = (TextView) m_rootView.findViewById(R.id.midTitle);

        lv_share_list = (ListView)m_rootView.findViewById(R.id.lv_share_list);
        mItemAdapter = new ItemAdapter(s_Activity);
        lv_share_list.setAdapter(mItemAdapter);
        lv_share_list.setItemsCanFocus(true);
        lv_share_list.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        // The row position is passed straight to SendAppLink, so the row order built in setValues
        // decides the target: position 0 goes to the timeline and position 1 to a single chat.
        lv_share_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                SendAppLink(pos);
            }
        });

        m_ivBack = (ImageView) m_rootView.findViewById(R.id.imageViewBack);
        m_ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnBack();
            }
        });

    }

    public wndShare(Context context, int theme) {
        super(context, theme);
    }

    public void setTitle(String title){
        midTitle.setText(title);
    }

    /******************* QuestionDialogInterface *****************************/
    public interface QuestionDialogInterface
    {
        void onItemClick(int nOper);
        void dismisss();
    }

    public QuestionDialogInterface mListener;

    /**
     * Besides closing the dialog, this clears the sharing flag and counter that SendAppLink sets,
     * so closing by arrow or back key leaves MainActivity's sharing state reset.
     */
    void OnBack(){

        wndShare.s_this.dismiss();
        MainActivity.s_bWXSharing = false;
        MainActivity.s_nCancelReloadCountBySharing = 0;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置Dialog的内容视图
        setContentView(m_rootView);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Static and shared by every instance; the adapter keeps this same list reference after
     * setData, so changes to s_list also change what the adapter reports.
     */
    public static List<ItemAdapter.ItemInfo> s_list = new ArrayList<ItemAdapter.ItemInfo>();
    /**
     * Clearing before adding means repeated ShowDialog calls always leave exactly two rows rather
     * than piling up duplicates.
     */
    public void setValues()
    {
        s_list.clear();
        s_list.add(new ItemAdapter.ItemInfo(R.drawable.pyq32, "微信朋友圈"));
        s_list.add(new ItemAdapter.ItemInfo(R.drawable.wx32, "微信好友"));
        mItemAdapter.setData(s_list);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void ShowDialog() {
        s_bShowing = true;

        // Exceptions here are swallowed, so a failure leaves s_bShowing true without a visible
        // dialog.
        try {
            setValues();
            setCancelable(false);
            setTitle("喜欢就分享给朋友吧");
            if (!isShowing()) {

                // Activity.isDestroyed exists only from API 17, so older devices check isFinishing
                // alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if(s_Activity.isDestroyed() || s_Activity.isFinishing())
                    {
                        Log.i("wndShare Show", "s_Activity.isFinishing()");
                    }
                    else
                    {
                        s_bMyDismiss = false;
                        show();
                    }

                } else {
                    if(s_Activity.isFinishing())
                    {
                        Log.i("wndShare Show", "s_Activity.isFinishing()");
                    }
                    else
                    {
                        s_bMyDismiss = false;
                        show();
                    }
                }
            }
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * The back key runs OnBack, so the sharing state is reset, and the event is still passed to
     * the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            OnBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("wndShare:","onStart");
        s_bShowed = true;
    }

    /**
     * A close that did not come through MyDismiss clears both show flags; s_bMyDismiss is then
     * reset for the next close.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(!s_bMyDismiss)
        {
            Log.i("wndShare:","Dismiss:onStop");
            s_bShowed = false;
            s_bShowing = false;
        }
        else
        {
            Log.i("wndShare:","MyDismiss:onStop");
        }
        s_bMyDismiss = false;
    }

    /**
     * Closes the dialog but keeps the show flags set, because onStop sees s_bMyDismiss and skips
     * clearing them.
     */
    public void MyDismiss() {
        s_bMyDismiss = true;
        dismiss();
    }

    /**
     * Supplies the share rows from a list of ItemInfo entries, each holding a drawable resource id
     * and a label; the context argument is not stored.
     */
    public static class ItemAdapter extends BaseAdapter {
        public List<ItemInfo> ItemInfos = new ArrayList<ItemInfo>();

        public static class ItemInfo
        {
            public ItemInfo(int nImage, String strT)
            {
                image=nImage;
                text = strT;
            }
            public ItemInfo(){}

            public int image;
            public String text;
        }

        public static class ViewHolder
        {
            ImageView imageview;
            TextView textview;
            LinearLayout layout;
        }

        public ItemAdapter(Context context)
        {
        }

        /**
         * Stores the given list reference as is and asks the ListView to redraw.
         */
        public void setData(List<ItemInfo> ItemInfos) {
            this.ItemInfos = ItemInfos;
            this.notifyDataSetChanged();
        }

        public List<ItemInfo> getData() {
            return ItemInfos;
        }

        @Override
        public int getCount() {
            // A null or empty list gives zero rows.
            return (ItemInfos != null && ItemInfos.size()>0)?ItemInfos.size():0;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for a null or empty list; a position outside a non-empty list throws.
            return (ItemInfos != null && ItemInfos.size()>0)?ItemInfos.get(position):null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the id passed to item clicks cannot tell rows apart; the
            // click handler uses the position instead.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ItemInfo myItemInfo =ItemInfos.get(position);
            final wndShare.ItemAdapter.ViewHolder mViewHolder;

            if (convertView == null) {
                mViewHolder = new wndShare.ItemAdapter.ViewHolder();
                convertView = LayoutInflater.from(MainActivity.s_this.getBaseContext()).inflate(R.layout.share_item_layout, null);
                mViewHolder.imageview = (ImageView) convertView.findViewById(R.id.imageview);
                mViewHolder.textview = (TextView) convertView.findViewById(R.id.textview);
                mViewHolder.layout = (LinearLayout)convertView.findViewById(R.id.layout_item_share);
                convertView.setTag(mViewHolder);
            }else{
                mViewHolder = (wndShare.ItemAdapter.ViewHolder) convertView.getTag();
            }

            mViewHolder.imageview.setImageResource(myItemInfo.image);
            mViewHolder.textview.setText(myItemInfo.text);
            return convertView;
        }
    }

    /**
     * Builds the message and hands it to MainActivity.s_wx_api. A share URL shorter than 10
     * characters, say one of 9, falls back to the built-in address. A where of 0 sends to the
     * timeline with the title replaced by the description; any other value sends to a single chat
     * with the original title.
     */
    public static void SendAppLink(int where){

        try {
            WXWebpageObject webpage = new WXWebpageObject();

            if (UserManager.s_strShareURL.length() < 10) {
                webpage.webpageUrl = "http://share.example/app/main.aspx";
            } else {
                webpage.webpageUrl = UserManager.s_strShareURL;
            }

            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = "爱护成长";
            msg.description = "管时间，管间隔，管次数，管应用，使用统计......护眼防沉迷.预防近视必备！";

            Bitmap bmpThumb = BitmapFactory.decodeResource(s_Activity.getResources(), R.drawable.app_launcher48);
            msg.setThumbImage(bmpThumb);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction id is "img" followed by the current time in milliseconds, so two
            // sends within the same millisecond get the same id.
            req.transaction = "img" + String.valueOf(System.currentTimeMillis());
            req.message = msg;

            if (where == 0) {//朋友圈
                msg.title = msg.description;
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            } else//微信好友
                req.scene = SendMessageToWX.Req.WXSceneSession;

            // The target and sharing flag are recorded before sendReq so that code reading them
            // sees them set during the share; the catch resets the flag and counter if building or
            // sending throws.
            WXEntryActivity.s_nWhere = where;
            MainActivity.s_bWXSharing = true;
            MainActivity.s_nCancelReloadCountBySharing = 0;
            MainActivity.s_wx_api.sendReq(req);
        }
        catch(Exception ex)
        {
            MainActivity.s_bWXSharing = false;
            MainActivity.s_nCancelReloadCountBySharing = 0;
        }
    }


    /**
     * With a null type the id is the current millisecond count alone; otherwise the type is
     * prefixed to it.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
