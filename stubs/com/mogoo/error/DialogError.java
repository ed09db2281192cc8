// Mogoo SDK stand-in (not served).
package com.mogoo.error;

public class DialogError extends Exception {
    public DialogError(String message) {
        super(message);
    }
}
