/*
 * Callbacks through which TunnelHandeler hands tunnel events to the app; in the code here they run
 * on the timer thread or on a socket-receiving thread.
 */
package com.jaltemex.common.Tunnel;

public interface TunnelReceiver {

	public void onVpnConnected(String sessionToken);

	public void onTunnelStatusChanged(boolean connected);

	public void onCallBye(int callId);

	public void onRtpReceived(byte data[], int len);

	public void onShowRegStatus(int type, String msg);

	public void onSipResponseReceived(int callID, int method, int respCode);

	public void onNetworkStrengthChanged(int strength);

	public void onDataRecieved(byte[] data, int len);
}
