// Mogoo SDK stand-in (sign-in and billing, not served): no login screen; while there is a network
// it signs in the device's stand-in account; as a billing stand-in it never pays.
package com.mogoo.mg;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.mogoo.appserver.MGBaseAbstract;
import com.mogoo.appserver.MGCallbackListener;
import com.mogoo.common.PaymentTO;
import com.mogoo.error.DialogError;
import com.mogoo.error.MogooError;
import com.mogoo.listener.DialogListener;
import com.mogoo.listener.PaymentListener;
import com.mogoo.listener.ServiceListener;
import com.mogoo.utils.Util;

import java.util.Random;
import java.util.UUID;

public class Mogoo extends MGBaseAbstract {
    private static boolean online(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void mgInit(Activity activity, boolean debug, MGCallbackListener listener) {
        boolean online = online(activity);
        listener.callback(online ? 200 : 503, online ? "ok" : "no network");
    }

    @Override
    public void mgLogin(Activity activity, DialogListener listener) {
        if (!online(activity)) {
            listener.onError(new DialogError("no network"));
            return;
        }
        SharedPreferences saved = Util.saved(activity);
        String mid = saved.getString("account_mid", String.valueOf(100000 + new Random().nextInt(900000)));
        saved.edit().putString("account_mid", mid).putString("mg_prefix_mid", mid)
                .putString("mg_prefix_username", "mg" + mid).putString("mg_prefix_gameid", appId).apply();
        Bundle values = new Bundle();
        values.putString("mg_prefix_mid", mid);
        values.putString("mg_prefix_token", UUID.randomUUID().toString());
        listener.onComplete(values);
    }

    @Override
    public void mgLogout(Activity activity, ServiceListener listener) {
        Util.saved(activity).edit().remove("mg_prefix_mid").remove("mg_prefix_username")
                .remove("mg_prefix_gameid").apply();
        listener.onComplete(new Bundle());
    }

    @Override
    public void mgSendCpSid(Activity activity, String mid, String sid) {
        Log.i("Mogoo", "member " + mid + " entered server " + sid);
    }

    @Override
    public void mgPayment(Activity activity, PaymentTO order, PaymentListener listener) {
        listener.onMogooError(new MogooError("unpaid: no billing here"));
    }

    @Override
    public void mgDestroy(Activity activity) {
        Log.i("Mogoo", "destroyed");
    }
}
