// Stand-in for the JPush push client (not served): logs what the app asks of it.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    public static void setDebugMode(boolean debug) {
        Log.i("JPush", "debug " + debug);
    }

    /**
     * Only logs; the real JPush init starts its push service.
     */
    public static void init(Context context) {
        Log.i("JPush", "init " + context.getPackageName());
    }
}
