// Mogoo SDK stand-in (not served): the SDK object; Mogoo does its calls.
package com.mogoo.appserver;

import android.app.Activity;

import com.mogoo.common.PaymentTO;
import com.mogoo.listener.DialogListener;
import com.mogoo.listener.PaymentListener;
import com.mogoo.listener.ServiceListener;

public abstract class MGBaseAbstract {
    protected String appId;

    public static MGBaseAbstract getInstance(Class<? extends MGBaseAbstract> cls, Activity activity,
            String appId, String appKey) {
        try {
            MGBaseAbstract sdk = cls.getDeclaredConstructor().newInstance();
            sdk.appId = appId;
            return sdk;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(cls.getName(), e);
        }
    }

    public abstract void mgInit(Activity activity, boolean debug, MGCallbackListener listener);
    public abstract void mgLogin(Activity activity, DialogListener listener);
    public abstract void mgLogout(Activity activity, ServiceListener listener);
    public abstract void mgSendCpSid(Activity activity, String mid, String sid);
    public abstract void mgPayment(Activity activity, PaymentTO order, PaymentListener listener);
    public abstract void mgDestroy(Activity activity);
}
