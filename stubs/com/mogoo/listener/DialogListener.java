// Mogoo SDK stand-in (not served).
package com.mogoo.listener;

import android.os.Bundle;

import com.mogoo.error.DialogError;
import com.mogoo.error.MogooError;

public interface DialogListener {
    void onComplete(Bundle values);

    void onMogooError(MogooError e);

    void onError(DialogError e);

    void onCannel();
}
