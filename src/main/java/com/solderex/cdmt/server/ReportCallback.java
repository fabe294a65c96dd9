/*
 * Callback through which measurement handlers report new connections, bit rates, delays and client
 * exits back to the control side.
 */
package com.solderex.cdmt.server;

import java.net.Socket;

public interface ReportCallback {
	
	public void reportNewClient(Socket s);
	public void reportBitRate(String ip, String info, double bitrate);
	public void reportDelay(String ip, double delay);
	public void reportClientExit(String ip);

}
