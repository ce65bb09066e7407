/*
 * Receives incoming packet bytes and notice that a socket connected or closed.
 */
package com.jaltemex.common.Tunnel;

public interface DataReceiver {
    void dataReceived(byte pkt[], int n);
    void socketClosed();
    void socketConnected();
}
