/*
 * Checks the usage statistics window, the main menu, sharing through the WeChat SDK, the pay page
 * and the HTTP post helper. Most tests start from the home screen reached during a use. Usage
 * figures are fed through Robolectric's UsageStatsManager shadow. Network calls go to a loopback
 * echo server, either directly or through the JVM's http.proxyHost and http.proxyPort properties,
 * so the requests the app sends are recorded. Work on background threads is awaited by waitFor,
 * which polls UserManager's static s_bChecking and s_nCheckType until the check has ended.
 */
package com.example.gj_win8.ahcz;

import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.example.gj_win8.ahcz.UsageStat.wndUsage;
import com.example.gj_win8.ahcz.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Usage statistics, main menu, share, subscription. */
public class StatsShareSubscriptionTest extends AppTestBase {

    /** The home screen as the app shows it when it is opened again during a use. */
    MainActivity homeDuringAUse() {
        // The use is started and the app left, so the second start shows the home screen instead
        // of the start-use dialog.
        parentSetUp();
        start();
        click(top(), R.id.button_login);
        leave();
        return start();
    }

    Dialog menu(MainActivity act) {
        // idle lets the menu dialog show before it is taken as the top.
        act.findViewById(R.id.button_menu).performClick();
        idle();
        return top();
    }

    static void usage(String strPackage, long nLastUsed, int nMinutes) {
        UsageStatsManager usm = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        // Each call adds one daily record whose first timestamp is one minute before the last use;
        // minutes are stored as milliseconds, so 40 becomes 2,400,000.
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
                .setPackageName(strPackage).setFirstTimeStamp(nLastUsed - 60000).setLastTimeStamp(nLastUsed)
                .setLastTimeUsed(nLastUsed).setTotalTimeInForeground(nMinutes * 60000L).build());
    }

    /** A loopback server that answers every request with its own body and keeps the request lines. */
    static HttpServer echoServer(List<String> requests) throws Exception {
        // Port 0 lets the system pick a free port, which callers read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Paths ending in /fail answer 500, so the caller's failure path can be tested; all
            // others answer 200 with the request body echoed, which shows exactly what was posted.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/fail") ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 seconds, and then asserts, so a condition that
        // never holds fails the test instead of hanging it.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void usageStatisticsListTheLongestFirstWithTheTotals() {
        installApp("com.example.english", "英语");
        installApp("com.example.math", "数学");
        Calendar cal = Calendar.getInstance();
        // The clock is set to 00:30 today, so both of today's records fall inside today whatever
        // hour the test runs.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 30);
        long nToday = cal.getTimeInMillis();
        // Today, math 10 and English 40 give 50 minutes, English first. Over the last 7 days,
        // English 40 + 20 = 60, plus math 10, gives 70 minutes, that is 1 hour 10. The year-old 30
        // minutes count in neither.
        usage("com.example.math", nToday, 10);
        usage("com.example.english", nToday + 1000, 40);
        usage("com.example.english", nToday - 3 * 24 * 3600 * 1000L, 20);
        // today's date a year ago: in the fetched range, but neither today nor in the last 7 days
        cal.add(Calendar.YEAR, -1);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        usage("com.example.math", cal.getTimeInMillis(), 30);
        MainActivity act = homeDuringAUse();
        click(menu(act), R.id.layout_menu_stat);
        Dialog dlg = top();
        assertTrue(dlg instanceof wndUsage);
        assertTrue(texts(dlg).contains("今日总计使用: 0小时50分钟"));
        RecyclerView rv = (RecyclerView) dlg.findViewById(R.id.recyclerview_app_usage);
        // Rows are read from the RecyclerView's children in order, so the first child is the
        // longest use.
        String strFirst = texts(rv.getChildAt(0));
        assertTrue(strFirst, strFirst.contains("英语") && strFirst.contains("40分钟"));
        assertTrue(texts(rv.getChildAt(1)).contains("数学"));

        click(dlg, R.id.button_week);
        assertTrue(texts(dlg).contains("最近7天总计使用: 1小时10分钟"));
        assertTrue(texts(rv.getChildAt(0)).contains("60分钟"));
    }

    @Test
    public void usageStatisticsAskForAccessWithoutIt() {
        MainActivity act = homeDuringAUse();
        // Access is withdrawn after the home screen is reached, so only the statistics request
        // meets it; its positive button opens the usage access settings for a result and sets
        // s_bRequestUser.
        usageAccess(false);
        click(menu(act), R.id.layout_menu_stat);
        assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog()).contains("查看使用统计需要您的授权"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(act).getNextStartedActivityForResult().intent.getAction());
        assertTrue(MainActivity.s_bRequestUser);
    }

    @Test
    public void mainMenuRatesUpdatesAndOpensMoreApps() {
        MainActivity act = homeDuringAUse();
        Dialog dlg = menu(act);
        assertTrue(dlg instanceof dlgMenuMain);
        // The update row stays hidden until UserManager.s_nNewVerCode is set; after it is set to
        // 9, the row is expected to show.
        assertEquals(View.GONE, dlg.findViewById(R.id.layout_menu_update).getVisibility());
        click(dlg, R.id.layout_menu_score);
        // Rating opens the market page for the app's own package and closes the menu.
        assertEquals(Uri.parse("market://details?id=com.example.gj_win8.ahcz"), shadowOf(app()).getNextStartedActivity().getData());
        assertFalse(dlg.isShowing());

        UserManager.s_nNewVerCode = 9;
        dlg = menu(act);
        assertEquals(View.VISIBLE, dlg.findViewById(R.id.layout_menu_update).getVisibility());
        click(dlg, R.id.layout_menu_more);
        // More apps opens an ordinary http page through ACTION_VIEW.
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http", browser.getData().getScheme());
    }

    @Test
    public void shareSendsThroughWeChatAndReportsOnlySuccess() throws Exception {
        MainActivity act = homeDuringAUse();
        click(menu(act), R.id.layout_menu_share);
        Dialog dlg = top();
        String str = texts(dlg);
        assertTrue(str, str.contains("微信朋友圈") && str.contains("微信好友"));
        ListView lv = (ListView) dlg.findViewById(R.id.lv_share_list);
        // The second item of the share list is clicked together with its row view.
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        // the SDK refuses here (no WeChat app), but the share is under way until WeChat answers
        assertTrue(MainActivity.s_bWXSharing);
        assertEquals(1, WXEntryActivity.s_nWhere);

        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer proxy = echoServer(requests);
        // The proxy properties route the app's plain HTTP calls to the echo server, so the report
        // sent after a share shows up as a request line; they are cleared in finally so later
        // tests are not routed.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        try {
            // A cancelled share finishes the entry activity and clears s_bWXSharing without
            // sending anything; only ERR_OK leads to a report.
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
            wx.onResp(resp);
            assertTrue(wx.isFinishing());
            assertFalse(MainActivity.s_bWXSharing);

            resp.errCode = BaseResp.ErrCode.ERR_OK;
            wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
            wx.onResp(resp);
            assertTrue(wx.isFinishing());
            // The report goes out on another thread; waiting until s_bChecking also drops makes
            // sure no second request is still coming when the count is checked.
            waitFor(() -> requests.size() > 0 && !UserManager.s_bChecking);
            assertEquals(1, requests.size());
            assertTrue(requests.get(0), requests.get(0).contains("OPType=ShareOK1"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            proxy.stop(0);
        }
    }

    @Test
    public void expiredUseOpensThePayPage() throws Exception {
        parentSetUp();
        // With RemainDays at 0, the login leads to the pay page and the timer does not start.
        pref("RemainDays", 0);
        MainActivity act = start();
        click(top(), R.id.button_login);
        assertFalse(KidsMonitor.s_bTimerStarted);
        Dialog pay = top();
        String str = texts(pay);
        assertTrue(str, pay instanceof wndPay && str.contains("购买信息") && str.contains("30.00"));
        click(pay, R.id.go_wx);
        assertTrue(act._wndWXPay.isShowing());
        WebView web = (WebView) act._wndWXPay.findViewById(R.id.webpay);
        // The pay page's URL carries this device's hardware ID as code.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("code=" + UserManager.GetHardwareID()));
        // the pay site's own pages load in the page; the pay app is opened; a URL without a host is no crash
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false lets the WebView load the page itself; true means the client handled it, here by
        // starting an activity with the weixin URL. about:blank has no host and is also handled,
        // without an exception.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.paysite.example/ahcz/wxpay.aspx"));
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1"));
        assertEquals(Uri.parse("weixin://wap/pay?prepayid=1"), shadowOf(app()).getNextStartedActivity().getData());
        assertTrue(client.shouldOverrideUrlLoading(web, "about:blank"));
        // the licence server can't be reached: the check ends as a network failure
        waitFor(() -> UserManager.s_nCheckType == UserManager.M_Check_NetFailed && !UserManager.s_bChecking);
    }

    @Test
    public void dailyCheckWithoutTheServerLeavesTheAppUsable() throws Exception {
        parentSetUp();
        // With UserCheckDay at 0, start runs the licence check; it fails with no server, and the
        // login still starts the timer.
        pref("UserCheckDay", 0);
        start();
        waitFor(() -> UserManager.s_nCheckType == UserManager.M_Check_NetFailed && !UserManager.s_bChecking);
        click(top(), R.id.button_login);
        assertTrue(KidsMonitor.s_bTimerStarted);
    }

    @Test
    public void postReturnsTheBodyOrFailure() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = echoServer(requests);
        String strBase = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Map<String, String> params = new HashMap<>();
            params.put("t1", "爱护");
            // The echoed body is the form-encoded parameter with both characters percent-encoded
            // in UTF-8, which shows the helper encodes in the given charset and returns the
            // response body.
            assertEquals("t1=%E7%88%B1%E6%8A%A4", HttpUtils.submitPostData(strBase + "/ahcz", params, "utf-8"));
            // A 500 answer gives -1, and so does a connection to the server after it has stopped.
            assertEquals("-1", HttpUtils.submitPostData(strBase + "/fail", params, "utf-8"));
        } finally {
            server.stop(0);
        }
        assertEquals("-1", HttpUtils.submitPostData(strBase + "/ahcz", new HashMap<>(), "utf-8"));
    }
}
