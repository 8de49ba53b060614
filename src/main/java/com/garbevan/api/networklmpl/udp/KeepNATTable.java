package com.garbevan.api.networklmpl.udp;

import android.os.Handler;
import android.os.Looper;

import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

/**
 * Class for tracking NAT router conversion table.
 * 
 * <p>
 * Normally most routers erase its NAT table
 * which does not send and receive packets among 
 * some limited period. And this period time is not
 * same for each other.
 * In this case have to periodical polling to UDP port;
 * it is called heartbeat.
 * 
 * @see UDPConnection
 *
 */
public class KeepNATTable implements UDPConnectionServiceListener {
	
	private boolean available = true;
	
	private static final int HEARTBEAT_TIME = 30;
	
	private UDPConnection connection;
	private Handler handler;
	/**
	 * Re-posts itself before sending, so a failing send does not end the heartbeat. The delay is
	 * 1000*30 = 30000 ms.
	 */
	private final Runnable run = new Runnable() {
		public void run() {
			// Once stop() clears the flag, the next tick neither sends nor reschedules. Nothing
			// sets it back, so a stopped instance cannot restart.
			if( available ) {
				handler.postDelayed( this, 1000*HEARTBEAT_TIME );
				connection.sendMessageToServer("noop");
				PNLog.i( LogFilter.HEARTBEAT, "Heartbeart : noop" );
			}
		}
	};

	public void onAvailable(UDPConnection connection) {
		this.connection = connection;
		// Later heartbeats run on the main thread, whichever thread called onAvailable.
		this.handler = new Handler( Looper.getMainLooper() );
		// The first noop goes out at once on the caller's thread. Each further onAvailable starts
		// another heartbeat chain.
		run.run();
	}

	public void onError(Exception e) {
	}
	
	public void stop() {
		available = false;
	}
	
	public void onReceiveFromPeer(UDPPacket udpDataBlock,
			UDPConnection connection) {
		// No action
		return;
	}

	public void onReceiveFromServer(UDPPacket udpDataBlock,
			UDPConnection connection) {
		// No action
		return;
	}

}
