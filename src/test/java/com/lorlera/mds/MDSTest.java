/*
 * Robolectric tests that drive the MDS activity through its static calls and check what it does
 * with the SDK, the verify server, dialogs and the announcement view. start() resets MDS's static
 * sign-in fields by reflection and builds a fresh activity, so no sign-in carries over from one
 * test to the next. A test that needs the SDK's calls recorded swaps in a Spy through the static
 * baseAbstract field. Verify requests go to a LoginVerifyServer on port 443 that the test starts
 * first, and awaitVerify polls until MDS has handled the answer. The system property game.told is
 * where the tests read what MDS told the game.
 */
package com.lorlera.mds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.webkit.WebView;

import com.fiveone.sds.mogu.R;
import com.mogoo.common.PaymentTO;
import com.mogoo.listener.DialogListener;
import com.mogoo.listener.PaymentListener;
import com.mogoo.mg.Mogoo;
import com.mogoo.utils.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;

import verify.LoginVerifyServer;

@RunWith(RobolectricTestRunner.class)
public class MDSTest {
    /**
     * Kept so a test can drive the rest of the lifecycle after setup().
     */
    private ActivityController<MDS> controller;
    private MDS mds;
    private LoginVerifyServer server;

    /** The SDK stand-in with a record of what MDS hands it; only here may it pay. */
    public static class Spy extends Mogoo {
        /**
         * Member and server id joined by one space, e.g. member 123456 entering "s12" gives
         * "123456 12".
         */
        String cpSid;
        /**
         * Null until mgPayment runs, so a test can tell that MDS refused a call before reaching
         * the SDK.
         */
        PaymentTO order;
        /**
         * False by default: the payment then goes to Mogoo's, which answers onMogooError, so
         * nothing is paid.
         */
        boolean pays;
        /**
         * When set, sign-in skips Mogoo's network check and completes with exactly this bundle,
         * e.g. one with an empty token.
         */
        Bundle signIn;

        @Override
        public void mgLogin(Activity activity, DialogListener listener) {
            if (signIn == null) {
                super.mgLogin(activity, listener);
            } else {
                listener.onComplete(signIn);
            }
        }

        @Override
        public void mgSendCpSid(Activity activity, String mid, String sid) {
            cpSid = mid + " " + sid;
        }

        @Override
        public void mgPayment(Activity activity, PaymentTO order, PaymentListener listener) {
            this.order = order;
            if (pays) {
                listener.onComplete(new Bundle());
            } else {
                super.mgPayment(activity, order, listener);
            }
        }
    }

    /**
     * Opens a private MDS field by name; static fields are then read and written with a null
     * receiver, instance fields with MDS.actInstance.
     */
    static Field field(String name) throws Exception {
        Field f = MDS.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Puts a new Spy into MDS's static SDK field, replacing the object the activity set up, so
     * every later SDK call from MDS lands in the Spy.
     */
    private Spy spy() throws Exception {
        Spy spy = new Spy();
        field("baseAbstract").set(null, spy);
        return spy;
    }

    /**
     * With no active network, Mogoo's online check fails: mgInit answers 503 and mgLogin calls
     * onError.
     */
    private void offline() {
        shadowOf((ConnectivityManager) mds.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Idling the main looper runs whatever the click posted, such as the next sign-in attempt,
     * before the test looks again.
     */
    private static void click(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the verify request's answer has taken MDS's progress dialog away. */
    static AlertDialog awaitVerify(LoginVerifyServer server) throws Exception {
        Field progress = field("progressDialog");
        // At most 300 rounds of 50 ms, about 15 seconds; each round lets the main looper deliver
        // what the request thread posted.
        for (int i = 0; i < 300 && progress.get(MDS.actInstance) != null; i++) {
            Thread.sleep(50);
            System.gc();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // server may be null when the test expects the first request to find no server; the
        // message then says none.
        assertNull("no answer; the verify server saw " + (server == null ? "none" : server.seen), progress.get(MDS.actInstance));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Starts the server before login() so the verify request can be answered, then returns the
     * member key MDS saved.
     */
    private String signIn() throws Exception {
        server = new LoginVerifyServer(443);
        MDS.login();
        awaitVerify(server);
        return MDS.getUserPrimaryKey();
    }

    @Before
    public void start() throws Exception {
        // mid and token are static in MDS and outlive the activity, so they are cleared before
        // each test.
        field("mid").set(null, null);
        field("token").set(null, null);
        System.clearProperty("game.told");
        controller = Robolectric.buildActivity(MDS.class);
        // Set before setup() so the id is in place for the whole lifecycle;
        // answersDeviceIdAndActivity reads it back.
        shadowOf((TelephonyManager) controller.get().getBaseContext().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("356938035643809");
        mds = controller.setup().get();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startsTheGameActivity() throws Exception {
        assertNotEquals(0, mds.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertSame(mds.findViewById(android.R.id.content), mds.rootLayout.getParent());
        assertTrue(field("baseAbstract").get(null) instanceof Mogoo);
        // setup() resumes once and this pauses once, giving the two TCAgent logs; mgDestroy must
        // be the first Mogoo call that logs.
        controller.pause().stop().destroy();
        assertEquals(2, ShadowLog.getLogsForTag("TCAgent").size());
        assertEquals("destroyed", ShadowLog.getLogsForTag("Mogoo").get(0).msg);
    }

    @Test
    public void uncaughtErrorsReachTheRuntimesCrashHandler() throws Exception {
        Throwable[] crash = new Throwable[1];
        // The previous default is put back before the assertion, so a failure cannot leave the
        // capturing handler installed for later tests.
        Thread.UncaughtExceptionHandler runtime = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> crash[0] = ex);
        // The handler installed above must still get the crash after setup(), so any handler MDS
        // sets has to pass errors on to the one it found.
        Robolectric.buildActivity(MDS.class).setup();
        Thread game = new Thread(() -> { throw new IllegalStateException("crash"); });
        game.start();
        game.join();
        Thread.setDefaultUncaughtExceptionHandler(runtime);
        assertEquals("crash", crash[0].getMessage());
    }

    @Test
    public void opensALink() {
        MDS.openUrl("http://bbs.sds.example/t/1");
        Intent it = shadowOf(mds).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("http://bbs.sds.example/t/1", it.getDataString());
    }

    @Test
    public void opensWeChatOrItsDownloadPage() {
        // Nothing resolves the WeChat launcher yet, so MDS must open the download page; once the
        // resolve info is added it must start that launcher activity by component instead.
        MDS.openWXinApp();
        assertEquals("http://weixin.qq.com/d", shadowOf(mds).getNextStartedActivity().getDataString());
        ResolveInfo wechat = new ResolveInfo();
        wechat.activityInfo = new ActivityInfo();
        wechat.activityInfo.packageName = "com.tencent.mm";
        wechat.activityInfo.name = "com.tencent.mm.ui.LauncherUI";
        shadowOf(mds.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.tencent.mm"), wechat);
        MDS.openWXinApp();
        assertEquals(wechat.activityInfo.name, shadowOf(mds).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void answersDeviceIdAndActivity() {
        assertEquals("356938035643809", MDS.getDeviceIdString());
        assertSame(mds, MDS.getJavaActivity());
    }

    @Test
    public void logsInThroughTheVerifyServerBeforeTheGameMayStart() throws Exception {
        // setup() in start() already began sign-in; until the answer is handled the key stays
        // empty and the game may not start.
        server = new LoginVerifyServer(443);
        assertEquals("", MDS.getUserPrimaryKey());
        assertFalse(MDS.canStartGame());
        awaitVerify(server);
        // Exactly one request, on the api host, carrying the token MDS holds in its static field.
        assertEquals(List.of("api.sds.example/cmogu/loginverify?token=" + field("token").get(null)), server.seen);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(MDS.canStartGame());
        // The member key is the mid Mogoo saved under mg_prefix_mid.
        assertEquals(Util.getValueFromSharedPreferencesSave("mg_prefix_mid", mds), MDS.getUserPrimaryKey());
    }

    @Test
    public void initTriesThreeTimesThenItsDialogTriesAgain() throws Exception {
        // Offline, every init attempt fails; the test expects MDS to stop after three tries and
        // show its dialog.
        offline();
        MDS.login();
        assertEquals(3, field("retryCount").get(mds));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("游戏初始化失败，请检查网络连接是否正常", message(dialog));
        // Clicking retries; that round fails offline too, so a new dialog replaces the first.
        click(dialog);
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void verifyFailuresShowTheRetryDialogWhichSwitchesHosts() throws Exception {
        // An empty token makes the server answer err_no 1, since it accepts only a query longer
        // than token=.
        Bundle signIn = new Bundle();
        signIn.putString("mg_prefix_token", "");
        spy().signIn = signIn;
        // No server is listening yet, so this first verify fails with the network message.
        MDS.login();
        AlertDialog retry = awaitVerify(server);
        assertEquals("账号登录验证失败，请检查网络连接或者稍后重试！", message(retry));
        server = new LoginVerifyServer(443);
        // The retry goes to the gw host, and the server's own err_msg for the empty token comes
        // back as the dialog's message.
        click(retry);
        retry = awaitVerify(server);
        assertEquals("token missing", message(retry));
        // The next retry switches back to the api host; seen holds only the two requests made
        // after the server started.
        click(retry);
        awaitVerify(server);
        assertEquals(List.of("gw.sds.example/cmogu/loginverify?token=", "api.sds.example/cmogu/loginverify?token="),
                server.seen);
    }

    @Test
    public void failedSignInAlertsAndKeepsNoMember() throws Exception {
        // A good sign-in first, so the test can show that a failed one clears the kept member.
        signIn();
        offline();
        MDS.login();
        assertEquals("登录失败", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("", MDS.getUserPrimaryKey());
    }

    @Test
    public void logsOut() throws Exception {
        signIn();
        MDS.logout();
        assertEquals("", MDS.getUserPrimaryKey());
        assertEquals("", Util.getValueFromSharedPreferencesSave("mg_prefix_mid", mds));
        assertFalse(MDS.canStartGame());
        // Waits until MDS's progress dialog is gone, so no verify is left in flight when @After
        // stops the server.
        awaitVerify(server);
    }

    @Test
    public void entersAServer() throws Exception {
        String mid = signIn();
        Spy spy = spy();
        // The s prefix is dropped: "s12" reaches the SDK as server id 12.
        MDS.enterMainScene("s12");
        assertEquals(mid + " 12", spy.cpSid);
    }

    @Test
    public void paysWithTheSavedSignIn() throws Exception {
        String mid = signIn();
        Spy spy = spy();
        // A tag with no separator and one with three parts are both refused before the SDK is
        // called.
        MDS.sdkPay(6, "s12");
        MDS.sdkPay(6, "hero|s12|x");
        assertNull(spy.order);
        // nickname|server: "hero|s12" gives nickname hero, sid 12, eif s12, paymoney 6 and
        // fixedmoney 1, with uid and usn taken from the saved sign-in.
        MDS.sdkPay(6, "hero|s12");
        PaymentTO o = spy.order;
        assertEquals(String.join(",", mid, Util.getValueFromSharedPreferencesSave("mg_prefix_username", mds),
                "Mg_APP_Id", "12", "s12", "hero", "6", "1"),
                String.join(",", o.uid, o.usn, o.gid, o.sid, o.eif, o.nickname, o.paymoney, o.fixedmoney));
        // Unpaid, Mogoo reports an error and the game is told nothing.
        assertNull(System.getProperty("game.told"));
        spy.pays = true;
        MDS.sdkPay(6, "hero|s12");
        assertEquals("paySucceed", System.getProperty("game.told"));
    }

    @Test
    public void showsTheAnnouncementUntilItsCloseButton() {
        // The announcement becomes rootLayout's first child; each of the three backgrounds must be
        // a bitmap that is opaque at pixel (8, 8).
        mds.displayWebView(0, 0, 480, 320);
        assertSame(mds.dialoglayout, mds.rootLayout.getChildAt(0));
        for (int id : new int[] {R.id.headTextView, R.id.centerbg, R.id.buttonButton}) {
            BitmapDrawable shown = (BitmapDrawable) mds.dialoglayout.findViewById(id).getBackground();
            assertEquals(0xFF, Color.alpha(shown.getBitmap().getPixel(8, 8)));
        }
        mds.updateURL("http://notice.sds.example/1");
        WebView web = mds.dialoglayout.findViewById(R.id.webview);
        assertEquals("http://notice.sds.example/1", shadowOf(web).getLastLoadedUrl());
        // Closing tells the game, empties rootLayout and destroys the web view.
        mds.dialoglayout.findViewById(R.id.buttonButton).performClick();
        assertEquals("closeSystemGGNotification", System.getProperty("game.told"));
        assertEquals(0, mds.rootLayout.getChildCount());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void removeWebViewTakesTheAnnouncementAwayQuietly() {
        mds.displayWebView(0, 0, 480, 320);
        WebView web = mds.dialoglayout.findViewById(R.id.webview);
        // Same removal as the close button, but game.told stays unset.
        mds.removeWebView();
        assertEquals(0, mds.rootLayout.getChildCount());
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(System.getProperty("game.told"));
    }
}
