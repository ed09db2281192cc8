// Stand-in for the TalkingData analytics agent (not served): logs each report.
package com.tendcloud.tenddata;

import android.app.Activity;
import android.util.Log;

/**
 * Only logs; TalkingData records session time here.
 */
public class TCAgent {
    public static void onResume(Activity activity) {
        Log.i("TCAgent", "onResume " + activity.getLocalClassName());
    }

    public static void onPause(Activity activity) {
        Log.i("TCAgent", "onPause " + activity.getLocalClassName());
    }
}
