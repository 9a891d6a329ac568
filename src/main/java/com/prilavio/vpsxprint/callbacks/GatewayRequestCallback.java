/*
 * Has a single abstract method, so a Java or Kotlin lambda can implement it and receive the reply
 * map.
 */
package com.prilavio.vpsxprint.callbacks;

import java.util.HashMap;

/** Receives the flattened JSON reply of a gateway (OAuth) call on the main thread; empty when nothing came back. */
public interface GatewayRequestCallback {
    void requestReturned(HashMap<String, String> response);
}
