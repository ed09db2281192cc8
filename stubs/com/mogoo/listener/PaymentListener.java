// Mogoo SDK stand-in (not served).
package com.mogoo.listener;

public interface PaymentListener extends ServiceListener {
}
