/*
 * Hosts the Cocos2d-x game activity and bridges its native code to Android and SDK services. The
 * static methods that native code calls (login, logout, canStartGame, sdkPay, openUrl and others)
 * reach the UI thread through actInstance, so onCreate must run before any of them. Login is a
 * loop: login checks isInitSucceed, initSDK calls login again from its callback, and a successful
 * login sends the returned token to one of two verify hosts. The static mid and token hold the
 * login result, which canStartGame, enterMainScene and getUserPrimaryKey read. displayWebView
 * builds a webview overlay in rootLayout, updateURL loads it, and removeWebView or the overlay's
 * close button takes it down.
 */
package com.lorlera.mds;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.fiveone.sds.mogu.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mogoo.appserver.MGBaseAbstract;
import com.mogoo.appserver.MGCallbackListener;
import com.mogoo.common.PaymentTO;
import com.mogoo.error.DialogError;
import com.mogoo.error.MogooError;
import com.mogoo.listener.DialogListener;
import com.mogoo.listener.PaymentListener;
import com.mogoo.listener.ServiceListener;
import com.mogoo.mg.Mogoo;
import com.mogoo.utils.Util;
import com.tendcloud.tenddata.TCAgent;

import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MDS extends Cocos2dxActivity {
    static {
        // Runs once when the class is first loaded, before any native call, and loads the library
        // that implements postNotification and paySucceedFormJava.
        System.loadLibrary("game");
    }

    /**
     * Set in onCreate. Every static bridge method dereferences it, so any call made before
     * onCreate throws a NullPointerException.
     */
    public static MDS actInstance;
    public static String deviceUdid;
    /**
     * Created at the end of onCreate and shared by init, login, logout, payment and destroy. Init
     * itself only happens later, in initSDK.
     */
    private static MGBaseAbstract baseAbstract = null;

    /**
     * Set by the login listener and cleared on login errors and on logout. A null mid means "not
     * logged in" to canStartGame.
     */
    private static String token = null;
    private static String mid = null;

    /**
     * isInitSucceed is written only by the init callback and read by login. retryCount counts
     * automatic init retries, is capped at 3, and is reset once login finds init succeeded.
     */
    private boolean isInitSucceed = false;
    private int retryCount = 0;
    private ProgressDialog progressDialog = null;
    private AsyncHttpResponseHandler verifyHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actInstance = this;

        JPushInterface.setDebugMode(false);
        JPushInterface.init(getApplicationContext());

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        TelephonyManager tm = (TelephonyManager) getBaseContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Read once here and returned by getDeviceIdString, so it stays null until onCreate has
        // run.
        deviceUdid = tm.getDeviceId();

        actInstance = this;
        // Chains to the handler that was installed before, so crashes still reach it. If there was
        // none, the stack trace is only printed.
        final Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                if (crashHandler != null) {
                    crashHandler.uncaughtException(thread, ex);
                } else {
                    ex.printStackTrace();
                }
            }
        });

        // An empty full-screen layout added over the game view. It is the parent that the webview
        // overlay is attached to.
        rootLayout = new LinearLayout(this);
        addContentView(rootLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        baseAbstract = MGBaseAbstract.getInstance(Mogoo.class, this, "Mg_APP_Id", "Mg_APP_Key");
    }

    public static Object getJavaActivity() {
        return actInstance;
    }
    LinearLayout dialoglayout;
    LinearLayout rootLayout;

    /**
     * Inflates a new overlay on every call, styles it through initDialogLayoutParameter, then
     * centers it in rootLayout. updateURL and removeWebView always act on the most recently
     * inflated dialoglayout.
     */
    public void displayWebView(int x, int y, int width, int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("sds", "load webview");
                rootLayout.setGravity(Gravity.CENTER);

                LayoutInflater inflater = actInstance.getLayoutInflater();
                dialoglayout = (LinearLayout) inflater.inflate(R.layout.sswebview, null);
                actInstance.initDialogLayoutParameter();
                actInstance.rootLayout.addView(dialoglayout);
            }
        });
    }

    /**
     * Hands the URL to whatever activity handles ACTION_VIEW. It is static so native code can call
     * it directly.
     */
    public static void openUrl(final String url) {
        actInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                actInstance.startActivity(it);
            }
        });
    }

    /**
     * Looks up the webview inside dialoglayout, so displayWebView must come first. Runnables
     * posted from the same non-UI thread run in order, so the inflate queued earlier runs before
     * this lookup.
     */
    public void updateURL(final String url) {
        Log.d("load url", url);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final WebView webview = (WebView) dialoglayout.findViewById(R.id.webview);
                webview.loadUrl(url);
                webview.requestFocus();
            }
        });
    }

    /**
     * Implemented in the native library. The close button uses it to tell native code that the
     * overlay was closed.
     */
    private native static void postNotification(String msg);

    /**
     * Destroys the webview first, then empties the overlay and detaches it from rootLayout.
     */
    public void removeWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webview = (WebView) dialoglayout.findViewById(R.id.webview);
                webview.destroy();
                dialoglayout.removeAllViews();
                rootLayout.removeView(dialoglayout);
            }
        });
    }

    public static String mmChannelId() {
        return "";
    }

    /**
     * Runs the SDK init on the UI thread. The callback treats errCode 200 as success and, when
     * asked, calls login again, which either proceeds or retries. Example: login with init not
     * done and retryCount 0 sets retryCount to 1 and calls initSDK(true). If the callback fails,
     * login runs again and repeats this. After the third failed retry, retryCount is 3 and the
     * error dialog appears.
     */
    private void initSDK(final boolean doLoginWhenCallback) {
        actInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                baseAbstract.mgInit(actInstance, false, new MGCallbackListener() {
                    @Override
                    public void callback(int errCode, String errInfo) {
                        if (errCode == 200) {
                            isInitSucceed = true;
                        } else {
                            isInitSucceed = false;
                        }
                        if (doLoginWhenCallback) {
                            login();
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads three backgrounds from assets and applies them to the title, the body and the button,
     * closing each stream right after it is decoded. It also wires up the close button and the
     * webview client.
     */
    private void initDialogLayoutParameter() {
        AssetManager asm = getAssets();

        String dialogTitlebgPath = "cardImage/title_bg.png";
        InputStream is = null;
        try {
            is = asm.open(dialogTitlebgPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        TextView textView = (TextView) dialoglayout.findViewById(R.id.headTextView);  //取得id
        Drawable drawable = Drawable.createFromStream(is, null);
        closeAsset(is);
        is = null;
        textView.setBackgroundDrawable(drawable);


        String centerbgPath = "cardImage/card_bg2.png";
        LinearLayout bglayout = (LinearLayout) dialoglayout.findViewById(R.id.centerbg);
        try {
            is = asm.open(centerbgPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        drawable = Drawable.createFromStream(is, null);
        closeAsset(is);
        is = null;
        bglayout.setBackgroundDrawable(drawable);

        Button button = (Button) dialoglayout.findViewById(R.id.buttonButton);
        String buttonbgPath = "cardImage/button.png";
        try {
            is = asm.open(buttonbgPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        drawable = Drawable.createFromStream(is, null);
        closeAsset(is);
        button.setBackgroundDrawable(drawable);
        // Tells native code the overlay is closing, then removes it.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postNotification("closeSystemGGNotification");
                removeWebView();
            }
        });

        WebView webview = (WebView) dialoglayout.findViewById(R.id.webview);
        webview.setBackgroundColor(Color.TRANSPARENT);
        // Returning false makes the webview follow every link itself instead of passing it to
        // another app.
        webview.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
    }

    /**
     * Accepts null. Errors from closing are only printed.
     */
    private static void closeAsset(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns "" instead of null when nobody is logged in, so native callers always get a string.
     */
    public static String getUserPrimaryKey() {
        return null == mid ? "" : mid;
    }

    public static String getTokenString() {
        return "";
    }

    public static String getUrlEncodeExtraString() {
        return "";
    }

    /**
     * Entry point from native code. Without a finished init it goes through the retry path; with
     * one, it opens the SDK login and keeps mid and token from the result.
     */
    public static void login() {
        Log.d("jni", "login");
        actInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!actInstance.isInitSucceed) {
                    if (actInstance.retryCount < 3) {
                        actInstance.retryCount++;
                        actInstance.initSDK(true);
                    } else {
                        // Reached after three automatic retries. The dialog cannot be dismissed
                        // any other way, and its retry button calls initSDK(true) without changing
                        // retryCount. Each tap is therefore one more init attempt, and a failure
                        // shows this dialog again.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                        alertDialog.setTitle("错误");
                        alertDialog.setMessage("游戏初始化失败，请检查网络连接是否正常");
                        alertDialog.setCancelable(false);
                        alertDialog.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                actInstance.initSDK(true);
                            }
                        });
                        alertDialog.show();
                    }
                } else {
                    // Reset here so that a later init failure gets three fresh automatic retries.
                    actInstance.retryCount = 0;
                    baseAbstract.mgLogin(actInstance, new DialogListener() {

                        @Override
                        public void onComplete(Bundle values) {
                            // mid and token come from the SDK's prefixed keys. Server verification
                            // only runs when the bundle has no "state" value.
                            mid = values.getString("mg_prefix_mid");
                            token = values.getString("mg_prefix_token");
                            String state = values.getString("state");
                            Log.i("mdslog", "state=" + state);
                            if (state == null) {
                                actInstance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        actInstance.requestVerify();
                                    }
                                });

                                // only the keys are logged, the bundle carries the login token
                                Log.i("mdslog", values.keySet().toString());
                            }
                        }

                        @Override
                        public void onMogooError(MogooError e) {
                            // Clears the credentials on any error, so the next canStartGame call
                            // starts login again.
                            Util.alert(actInstance, "登录失败");
                            mid = null;
                            token = null;
                        }

                        @Override
                        public void onError(DialogError e) {
                            Util.alert(actInstance, "登录失败");
                            mid = null;
                            token = null;
                        }

                        // Cancelling leaves mid and token exactly as they were.
                        @Override
                        public void onCannel() {

                        }
                    });
                }
            }
        });
    }

    /**
     * Clears the credentials before the SDK logout, so canStartGame returns false even if the
     * logout callbacks never fire. All logout results are ignored.
     */
    public static void logout() {
        Log.d("jni", "logout");
        mid = null;
        token = null;
        actInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                baseAbstract.mgLogout(actInstance, new ServiceListener() {

                    @Override
                    public void onComplete(Bundle values) {
                    }

                    @Override
                    public void onMogooError(MogooError e) {
                    }

                    @Override
                    public void onError(Error e) {
                    }
                });
            }
        });
    }

    public static void openBBS() {
        Log.d("jni", "openBBS");
    }

    /**
     * Returns false and starts login while mid is null. The caller keeps getting false until a
     * login has set mid.
     */
    public static boolean canStartGame() {
        Log.d("jni", "canStartGame");
        if (mid == null) {
            login();
            return false;
        }
        return true;
    }

    /**
     * Removes every 's' from sid, so "s12" is sent as "12", together with the current mid.
     */
    public static void enterMainScene(String sid) {
        Log.i("mdslog", "enterMainScene " + sid);
        baseAbstract.mgSendCpSid(actInstance, mid, sid.replace("s", ""));
    }


    public static void exit() {}

    private native void paySucceedFormJava();

    /**
     * serverId must have exactly two parts separated by '|', otherwise the method returns without
     * paying. Example: "Hero|s3" gives nickname "Hero", eif "s3" and sid "3". An amount of 60 is
     * sent as "60". Success calls the native paySucceedFormJava, and errors are ignored.
     */
    public static void sdkPay(final int amount, final String serverId) {
        actInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String[] infos = serverId.split("\\|");
                if (null == infos || infos.length != 2)
                    return;

                PaymentTO payTO = new PaymentTO();
                // The user fields are read from shared preferences through Util under the SDK's
                // prefixed keys, not taken from the static mid.
                payTO.uid = Util.getValueFromSharedPreferencesSave("mg_prefix_mid", actInstance);
                payTO.usn = Util.getValueFromSharedPreferencesSave("mg_prefix_username", actInstance);
                payTO.gid = Util.getValueFromSharedPreferencesSave("mg_prefix_gameid", actInstance);

                payTO.sid = infos[1].replace("s", "");
                payTO.eif = infos[1];
                payTO.nickname = infos[0];

                payTO.fixedmoney = "1";
                payTO.paymoney = amount + "";
                baseAbstract.mgPayment(actInstance, payTO, new PaymentListener() {
                    @Override
                    public void onComplete(Bundle values) {
                        actInstance.paySucceedFormJava();
                    }

                    @Override
                    public void onMogooError(MogooError e) {
                    }

                    @Override
                    public void onError(Error e) {
                    }
                });
            }
        });
    }

    public static String getDeviceIdString() {
        return deviceUdid;
    }

    public static void startPayProduct(int product_id , String product_name , String product_des, String product_count, String eventId) { }

    /**
     * Keeps the TCAgent session tracking in step with the activity lifecycle.
     */
    public void onResume() {
        super.onResume();
        TCAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        TCAgent.onPause(this);
    }

    public void onDestroy() {
        super.onDestroy();
        // Releases the SDK handle once the activity is being destroyed.
        baseAbstract.mgDestroy(actInstance);
    }

    /**
     * Shows a progress dialog that cannot be cancelled, then sends a GET with the token to the
     * host chosen by isAPIUrl, with a 30 second timeout. On success, err_no 0 only logs. A nonzero
     * err_no shows the server's err_msg, and bad JSON or a network failure shows a generic
     * message. Every failure ends in showTryDialog.
     */
    private void requestVerify() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("登录中···");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        String uriAPI = "https://api.sds.example/cmogu/loginverify?token=" + token;
        String uriAPI2 = "https://gw.sds.example/cmogu/loginverify?token=" + token;

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(30000);
        // loopj holds the handler weakly: keep it for the answer
        client.get(isAPIUrl ? uriAPI : uriAPI2, verifyHandler = new AsyncHttpResponseHandler() {
            public void onSuccess(String response) {
                // Both callbacks dismiss the progress dialog before any retry dialog can appear.
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                    progressDialog = null;
                }
                try {
                    JSONObject responseJsonObj = new JSONObject(response);
                    int errorNo = responseJsonObj.getInt("err_no");
                    String tempErrorMsg = responseJsonObj.getString("err_msg");
                    if (errorNo == 0) {
                        Log.d("mdslog","提交成功！");
                    } else {
                        showTryDialog(tempErrorMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showTryDialog("账号登录验证失败，请检查网络连接或者稍后重试！");
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Log.d("mdslog", "Throwable=" + e.getMessage());
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                    progressDialog = null;
                }
                showTryDialog("账号登录验证失败，请检查网络连接或者稍后重试！");
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so the user's only choice is retry. Each retry flips
     * isAPIUrl, so the attempts alternate between the two hosts.
     */
    private void showTryDialog(String msg){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle("错误");
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                    progressDialog = null;
                }
                // switch to the other verify host before retrying
                isAPIUrl = !isAPIUrl;
                requestVerify();
            }
        });
        alertDialog.show();
    }

    /**
     * true selects the first verify host. Only showTryDialog changes it.
     */
    private boolean isAPIUrl = true;



    /**
     * Launches the installed app with the hard-coded package name. If that app is not installed,
     * it falls back to openUrl, which posts one more runnable to the UI thread.
     */
    public static void openWXinApp() {
        actInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent LaunchIntent = actInstance.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                if (LaunchIntent == null) {
                    openUrl("http://weixin.qq.com/d");
                } else {
                    actInstance.startActivity(LaunchIntent);
                }
            }
        });
    }


}
