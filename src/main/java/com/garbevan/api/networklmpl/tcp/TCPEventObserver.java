/*
 * Fans out TCP back-channel events to listeners registered under handle names. Disconnect, error
 * and receive events are logged first and then forwarded to each registered listener. Connect
 * events are not forwarded.
 */
package com.garbevan.api.networklmpl.tcp;

import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.HashMap;
import java.util.Map;

public class TCPEventObserver implements TCPBackChannelListener {
	
	private Map<String, TCPBackChannelListener> listeners;
	
	public TCPEventObserver(String session) {
		super();
		this.listeners = new HashMap<String, TCPBackChannelListener>();
	}
	
	/**
	 * A handle name already in use gets the new listener in place of the earlier one, so each name
	 * holds at most one listener.
	 */
	public void registerListener(String handleName, TCPBackChannelListener listener) {
		listeners.put(handleName, listener);
	}
	
	public void removeAllListeners() {
		listeners.clear();
	}
	
	public void removeListener(String handleName) {
		listeners.remove(handleName);
	}
	
	public void onConnect(TCPConnection connection) {
		// Stub
	}

	public void onDisconnect(String s) {
		PNLog.w(LogFilter.TCP, "onDisconnect has been called. " + s );
		// HashMap iteration order is unspecified, so listeners cannot rely on being called in
		// registration order.
		for( TCPBackChannelListener listener : listeners.values() ) {
			listener.onDisconnect( s );
		}
	}

	public void onError(String s) {
		PNLog.e(LogFilter.TCP, s );
		for( TCPBackChannelListener listener : listeners.values() ) {
			listener.onError( s );
		}
	}

	public void onReceive(String message, TCPConnection con) {
		PNLog.i(LogFilter.TCP, "Receive message : " + message );
		for( TCPBackChannelListener listener : listeners.values() ) {
			listener.onReceive(message, con );
		}
	}
}
