// Mogoo SDK stand-in (not served).
package com.mogoo.error;

public class MogooError extends Exception {
    public MogooError(String message) {
        super(message);
    }
}
