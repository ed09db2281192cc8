// Mogoo SDK stand-in (not served).
package com.mogoo.appserver;

public interface MGCallbackListener {
    void callback(int errCode, String errInfo);
}
