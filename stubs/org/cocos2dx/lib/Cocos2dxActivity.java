// Stand-in for the cocos2d-x engine's activity (the engine is not rebuilt): a plain Activity
// that answers the running activity as the engine's context.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Context sContext;

    /**
     * Only keeps the context; cocos2d-x's onCreate also builds the engine's GL view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }
}
