/*
 * Runs one internet match over UDP for an Android client, taking its peer map from the current
 * room and passing traffic and state changes to string-keyed GameSessionListener objects.
 * startGameSession starts each peer's reliable connector and then the match sync: a guest sends a
 * SyncEnd packet to the host after a delay, and the host counts these until every other peer has
 * reported, then broadcasts SyncDone with a start time. Each SyncDone posts a delayed onStart, or
 * onRestart after the first. A 13-second check reports failure if no SyncDone arrived. Rematch
 * voting snapshots the peers in waitForRematch, gathers votes from sendRematchRequest and received
 * packets, and checkResult decides once every snapshot peer has voted.
 */
package com.garbevan.api.networklmpl.udp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garbevan.GameSession;
import com.garbevan.GameSessionListener;
import com.garbevan.GameSet;
import com.garbevan.GarbevanController;
import com.garbevan.Peer;
import com.garbevan.R;
import com.garbevan.Room;
import com.garbevan.Session;
import com.garbevan.User;
import com.garbevan.api.networklmpl.udp.lib.UDPPacket;
import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own GameSession, and that instance is what gets passed to every listener callback.
 * onAvailable must supply the connection before startGameSession or any unreliable send.
 */
public class GameSessionImpl extends GameSession {

	/**
	 * Stays null until onAvailable runs. Reliable connectors start looping on it, and unreliable
	 * packets go out through it directly.
	 */
	private UDPConnection mUDPConnection;

	/**
	 * Sets how long the sync may run (13000 ms) before the timeout check compares the SyncDone
	 * counter with its initial value.
	 */
	private final int SYNC_TIME_OUT			= 13*1000; // milliseconds

	/**
	 * Sets the wait after a SyncDone before onStart or onRestart runs, for the host and for guests
	 * alike.
	 */
	private final int CALL_ONSTART_DELAY		= 1000; // milliseconds

	/**
	 * Sets how long a guest waits after starting sync before it sends its SyncEnd packet to the
	 * host.
	 */
	private final int SEND_SYNC_END_DELAY		= 4000; // milliseconds

	/**
	 * Listener of the reliable connectors of the peers.
	 */
	private class ReliableConnectorListenerImpl implements ReliableConnectorListener {
		/**
		 * Every registered listener gets onFailure with the failing peer.
		 */
		@Override
		public void onConnectionFaild(Peer peer) {
			PNLog.i(LogFilter.UDP, "onConnectionFailured()");
			// Observed communication error.
			for( GameSessionListener listener  : mGameSessionListeners.values() ) {
				listener.onFailure( mGameSession, peer, "Detected heartbeat timeout.");
			}
		}

		@Override
		public void onDisconnect(Peer peer) {
			PNLog.i(LogFilter.UDP, "onDisconnect()");
			for( GameSessionListener listener  : mGameSessionListeners.values() ) {
				listener.onDisconnect( mGameSession, peer);
			}
		}

		@Override
		public void onReceiveData(Peer peer, P2PPacket packet) {
			PNLog.i(LogFilter.UDP, "onReceiveData()");
			// Receives Sync Packet.
			PNLog.i(LogFilter.MATCHSYNC, "ReliableListener::onReceiveData");

			// Flag fields are read by index. Here field 2 is the command and field 1 the method,
			// as set by the connector that delivers this packet.
			int command = P2PPacket.getFlag( packet.theFlag, 2);
			int method = P2PPacket.getFlag( packet.theFlag, 1);

			// Application data sent reliably goes to every listener's onReceive. The return keeps
			// it away from the sync and rematch handling below.
			if (command == 131072 && method == 256){
				for( GameSessionListener listener  : mGameSessionListeners.values() ) {
					PNLog.i(LogFilter.UDP, "Calls Session.onReceive. " + listener);
					listener.onReceive(mGameSession, packet.data, peer);
				}
				return;
			}

			if( command == 65536 ) {
				// Session control packets: method 512 carries match sync data, and method 768
				// carries rematch JSON.
				if( method == 512 ) {
					// The match request of Sync is received.

					// Waits until startGameSession has started the synchronous process.
					while(!GameSessionImpl.this.mSyncProcStarted){
						// Sync packets arrive on the connector's thread and may come before
						// startGameSession finishes. Spinning on the volatile flag makes sure the
						// counters are reset and mHandler exists before onReceivedSyncPacket uses
						// them. Only startGameSession sets the flag, and nothing shown clears it.
						Thread.yield();
					}

					SyncData syncData = new SyncData();
					// Fills command, state and startTime from the packet payload. The host's
					// broadcast further down reuses this same object.
					syncData.unpack( packet.data );

					GarbevanController garbevan = GarbevanController.getInstance();
					Room room = garbevan.getCurrentRoom();

					onReceivedSyncPacket( syncData, peer, room );
					return;
				}

				if (method == 768 ) {
					// The rematch request is received.
					onReceivedRematchPacket( peer, packet );
				}

			}
		}

		/**
		 * Synchronous process that waits until all users are collected.
		 */
		private void startSynchronousProcess() {
			PNLog.i(LogFilter.UDP, "Start");
			try {
				final GarbevanController garbevan = GarbevanController.getInstance();
				final Room room = garbevan.getCurrentRoom();
				// Listeners get onAvailable before the counters are reset and before any timer is
				// posted.
				callGameSessionListenerOnAvailable(room.mGameSession);

				mReceivedSyncDoneCount = 0;
				mReceivedSyncEndCount = 0;
				mReceivedSyncDoneInitialValue = 0;    // mReceivedSyncDoneCount is incremented with 1 when the host is alone in the room.

				// The room map includes this device, so a value of 1 means alone, and the host
				// waits for this count minus one SyncEnd packets. With four peers it waits for
				// three.
				mRoomPeersNum = room.getPeers().size();

				// Binds delayed work to the calling thread's Looper. The timeout, the delayed
				// start and the guest's send all run there, so startGameSession must be called on
				// a thread that has a Looper.
				mHandler = new Handler(Looper.myLooper());

				// Counts a time out.
				startSyncTimeOutCounter(mHandler, SYNC_TIME_OUT);

				if ( room.isOwner() ) {
					// 1. The host of the room waits for the packets of the clients.
					PNLog.i(LogFilter.MATCHSYNC, "Self is host. Wait for opponents packet. Peer Size is "+room.getPeers().values().size());
					for (Peer p : room.getPeers().values()) {
						PNLog.i(LogFilter.MATCHSYNC, "in startSync : "+ p.toString());
					}

					if( mRoomPeersNum == 1 ) {
						// Alone in the room: starts without waiting for opponents.
						mReceivedSyncDoneCount ++;

						callGameSessionListenerStartDelayed(mGameSession, CALL_ONSTART_DELAY);
					}
				}
				else
				{
					// 2. Sends a packet from guest(client).
					PNLog.i(LogFilter.MATCHSYNC, "Self is Client. Sends SyncEnd packet to host." );

					SyncData syncData = new SyncData();
					// The host side checks for command 257 and state 5 in onReceivedSyncPacket.
					syncData.command = 257;
					syncData.state = 5;
					// Picks the first owner in the room map. If there is none, host is null, the
					// next line throws, and the catch below only logs it.
					Peer host = getHostPeer(room.mGameSession.getPeers());
					final P2PPacket packet = UDPControllerUtil.CreateSyncPacket(syncData, host.getAddress(), host.getUdpPort());
					Runnable call = new Runnable(){
						@Override
						public void run() {
							host.getReliableConnector().send(packet);
						}
					};
					PNLog.i(LogFilter.MATCHSYNC, "Host address is " + host.getAddress() + ":" + host.getUdpPort());
					// Sends the packet after a delay.
					mHandler.postDelayed(call, SEND_SYNC_END_DELAY);
				}
			} catch( Throwable exn ) {
				PNLog.e(LogFilter.MATCHSYNC, exn);
			}
			// A new table is made for each session start, outside the try, so it exists even when
			// sync setup fails. The rematch handling and getRematchTableSize need it.
			mRematchTable = new HashMap<String, Peer>();
		}

		/**
		 * Handles a received sync packet.
		 * @param syncData received sync data
		 * @param peer sender
		 * @param room current room
		 */
		private void onReceivedSyncPacket(SyncData syncData, Peer peer, Room room) {
			PNLog.i(LogFilter.MATCHSYNC, "Start. Received SyncData is " + syncData.command + "." + syncData.state + ". " + peer.toString() );

			// The host counts SyncEnd packets (state 5). Guests, and the host through its own call
			// below, count SyncDone (state 6).
			if( syncData.command == 257 ) {
				PNLog.i(LogFilter.MATCHSYNC, "Received command ReliableProtocolCommandSync");
				if( syncData.state == 5 ) {
					mReceivedSyncEndCount ++;
					PNLog.i(LogFilter.MATCHSYNC, "Received state SyncEnd. Check. Room max member:" + room.getMaxMemberNum() + "-1" + " == count:" + mReceivedSyncEndCount );

					// OK when a packet is received from everyone and all the Sync packets are prepared.
					if( mRoomPeersNum - 1 == mReceivedSyncEndCount ) {
						PNLog.i(LogFilter.MATCHSYNC, "OK. Synchronized!!");
						syncData.state = 6;
						// The start time is sent as epoch seconds with a fraction. The received
						// SyncData is reused, now marked SyncDone.
						syncData.startTime = System.currentTimeMillis() / 1000.0;

						// 1. Sends a packet to everyone as a host!! It exclude itself
						for( Peer p : getAvailablePeers() ) {
							P2PPacket packet = UDPControllerUtil.CreateSyncPacket( syncData, p.getAddress(), p.getUdpPort() );
							p.getReliableConnector().send( packet );
						}
						// method call for self.
						onReceivedSyncPacket(syncData, peer, room);
					}
				}
				else if( syncData.state == 6 ) // SyncDone
				{
					mReceivedSyncDoneCount ++;
					PNLog.i(LogFilter.MATCHSYNC, "Received state SyncDone. Sync counter:" + mReceivedSyncDoneCount);
					// 3. Receives sync done from the host.
					Peer host = getHostPeer(getPeers());
					// startTime and the peer's time difference are only logged. The start itself
					// always waits the fixed CALL_ONSTART_DELAY.
					PNLog.i(LogFilter.MATCHSYNC, "ServerTime:" + ((long)syncData.startTime) * 1000 + "ms" + " DiffTime:"+ host.getSubDeviceTime() + "ms DeviceTime:" + System.currentTimeMillis() + "ms" );

					// Each SyncDone posts its own start. A second SyncDone in one session would
					// post an onRestart.
					callGameSessionListenerStartDelayed(mGameSession, CALL_ONSTART_DELAY);
				}
			}
		}

	}

	/**
	 * Keys are chosen by the caller. Registering again under the same key replaces the earlier
	 * listener.
	 */
	private HashMap<String, GameSessionListener> mGameSessionListeners;
	/**
	 * Returns the current room's own map, keyed by address followed by port, so changes made here
	 * change the room.
	 */
	private Map<String, Peer> getPeersMap() {
		GarbevanController garbevan = GarbevanController.getInstance();
		Room room = garbevan.getCurrentRoom();
		return room.getPeers();
	}

	/**
	 * Builds a new list that excludes this device, compared by identity, and peers not marked
	 * connecting.
	 */
	private Collection<Peer> getAvailablePeers() {
		ArrayList<Peer> newList = new ArrayList<Peer>();
		Peer self = UDPController.getSelfPeer();
		for (Peer peer : getPeersMap().values() ) {
			if( peer == self ) continue;
			if ( peer.isConnecting() ) {
	    		newList.add(peer);
			}
		}
		return newList;
	}

	/**
	 * Notifies the listeners that a peer disconnected.
	 *
	 * @param peer peer
	 */
	private void callOnDisconnectListener(Peer peer) {
		// Skips null entries that were registered into the map.
		for (GameSessionListener listener : mGameSessionListeners.values()) {
			if (null != listener) {
				listener.onDisconnect(mGameSession, peer);
			}
		}
	}

	/**
	 * Notifies the listeners of the end of the GameSession.
	 *
	 * @param gameSet game set
	 */
	private void finish( GameSet gameSet ) {
		// Called only after heartbeats are forbidden and connectors are stopped by endGameSession.
		for( GameSessionListener listener  : mGameSessionListeners.values() ) {
			if (null != listener) {
				listener.onFinishGameSession(gameSet);
			}
		}
	}

	private void stopAllReliableConnectors() {
		// Stops an origin of a thread.
		for (Peer peer : getPeers()) {
			if ( peer.isConnecting() ) {
				peer.getReliableConnector().stopLoop();
			}
		}
	}

	private void stopReliableConnector(Peer myPeer) {
		// Stops an origin of a thread.
		for (Peer peer : getPeers()) {
			// Matches by address and port; the first connecting peer with both is stopped.
			if (myPeer.getAddress().equals(peer.getAddress()) && myPeer.getUdpPort() == peer.getUdpPort() &&
				peer.isConnecting() ) {
				PNLog.d(LogFilter.GAME_SESSION, "stopReliableConnector. " + myPeer.toString());
				peer.getReliableConnector().stopLoop();
				break;
			}
		}
	}

	/**
	 * Created by startSynchronousProcess. callGameSessionListenerStartDelayed posts to it, so
	 * nothing may start a match before that.
	 */
	private Handler mHandler;
	/**
	 * The timeout compares this with mReceivedSyncDoneInitialValue (0). It goes up once per
	 * SyncDone, plus once when the host is alone.
	 */
	private int mReceivedSyncDoneCount;
	private int mReceivedSyncDoneInitialValue;
	private int mReceivedSyncEndCount;
	private int mRoomPeersNum;
	/**
	 * false until the first delayed start has run. After that, every start on this instance is
	 * reported as onRestart.
	 */
	private boolean mIsRestart;
	private volatile boolean mSyncProcStarted = false;

	private Peer getHostPeer( Collection<Peer> peers ) {
		// Scans the room's peers in map order and returns the first owner, or null when none is
		// marked owner.
		Peer p = null;
		for( Peer i : getPeers() ) {
			if( i.isOwner() ) {
				p = i;
				break;
			}
		}
		return p;
	}

	/**
	 * When the specified time is over, stop the match.
	 * @param handler Handler.
	 * @param timeOut Timeout time(milliseconds.)
	 */
	private void startSyncTimeOutCounter( Handler handler, long timeOut ) {
		// A new check is posted on every session start and none is removed. Each one tests only
		// whether the counter still equals its initial value at its own deadline.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				PNLog.i(LogFilter.MATCHSYNC, "Checks MatchSync Timeout. " + GameSessionImpl.this.mReceivedSyncDoneInitialValue + " : " + GameSessionImpl.this.mReceivedSyncDoneCount ) ;
				if( GameSessionImpl.this.mReceivedSyncDoneInitialValue == GameSessionImpl.this.mReceivedSyncDoneCount ) {
					// Time Out
					PNLog.w(LogFilter.GAME_SESSION, "MatchSync Timeout.");
					// With no registered listeners nothing is reported. Each null entry in the map
					// opens the alert dialog once.
					for( GameSessionListener listener  : mGameSessionListeners.values() ) {
						if (null != listener) {
							listener.onFailure( mGameSession, null, "Synchronous processing timeout.");
						}
						else {
							PNLog.e(LogFilter.GAME_SESSION, "Unsets GameSessionListener.");

							// An error dialog is opened.
							GarbevanController garbevan = GarbevanController.getInstance();
							if( garbevan != null && garbevan.getAppContext() != null ) {
								Context con = garbevan.getAppContext();
								String message = con.getString( R.string.PN_UI_Internet_Match );
								String comment = con.getString( R.string.PN_MATCH_Synchronous_fail );
								garbevan.showAlertDialog( message, comment );
							}
						}
					}
				}
			}
		}, timeOut );
	}

	private GameSession mGameSession;

	private ReliableConnectorListenerImpl mRCListener;

	/**
	 * Needs mHandler from startSynchronousProcess. The match start time is stamped when the
	 * runnable runs, not when it is posted.
	 */
	private void callGameSessionListenerStartDelayed(final GameSession session, final long delay) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mMatchStartTime = System.currentTimeMillis();
				if( mIsRestart ) {
					callGameSessionListenerOnRestart(session);
				}
				else
				{
					callGameSessionListenerOnStart(session);
				}
				mIsRestart = true;
			}
		}, delay);
	}

	public GameSessionImpl() {
		// Inner classes and runnables use this field to pass the outer session to listeners.
		mGameSession = this;
		mGameSessionListeners = new HashMap<String, GameSessionListener>();
		mRCListener = new ReliableConnectorListenerImpl();
	}

	/**
	 * getter of GameSessionListeners.
	 */
	@Override
	public Collection<GameSessionListener> getGameSessionListeners() {
		return mGameSessionListeners.values();
	}

	private void callGameSessionListenerOnAvailable(GameSession session) {
		for (GameSessionListener listener : getGameSessionListeners()) {
        	listener.onAvailable(session);
		}
	}

	private void callGameSessionListenerOnStart(GameSession session) {
		for (GameSessionListener listener : getGameSessionListeners()) {
			listener.onStart(session);
		}
	}

	private void callGameSessionListenerOnRestart(GameSession session) {
		for (GameSessionListener listener : getGameSessionListeners()) {
			listener.onRestart(session);
		}
	}

	@Override
	public void registerGameSessionListener(String key, GameSessionListener listener) {
		mGameSessionListeners.put(key, listener);
	}

	@Override
	public void removeListener(String key) {
		mGameSessionListeners.remove(key);
	}

	@Override
	public void removeAllListener() {
		mGameSessionListeners.clear();

	}

	@Override
	public Collection<Peer> getPeers() {
		return getPeersMap().values();
	}


	/**
	 * This will return the list of peers sorted by their joined number in ascending order.
	 * @return sorted list of peers
	 */
	@Override
	public List<Peer> peerList() {
		// Copies the values, so sorting never reorders the room's map.
		Collection<Peer> collection = getPeersMap().values();
		List<Peer> peerList = new ArrayList<Peer>(collection);

		// Ties return 0, and Collections.sort is stable, so peers with equal joined numbers keep
		// map order. Joined numbers 3, 1, 2 sort to 1, 2, 3.
		Collections.sort(peerList, new Comparator<Peer>() {
			@Override
			public int compare(Peer object1, Peer object2) {
				int result = 0;
				if (object1.getJoinedNumber() < object2.getJoinedNumber())
					result = -1;
				else if (object1.getJoinedNumber() > object2.getJoinedNumber())
					result = 1;
				return result;
			}
		});
		return peerList;
	}

	@Override
	public void setPeers(Map<String, Peer> peers) {
		// Clears the room's own map and refills it. Every later peer lookup and send sees the new
		// set.
		getPeersMap().clear();
		getPeersMap().putAll(peers);
	}

	@Override
	public void onAvailable(UDPConnection connection) {
		mUDPConnection = connection;
	}

	/**
	 * Each peer's connector starts looping on mUDPConnection and is marked connecting before sync
	 * begins. This includes this device's own entry, which lets waitForRematch count it later.
	 */
	@Override
	public void startGameSession() {
	    // It starts the listening of each Peer here.
		PNLog.i(LogFilter.GAME_SESSION, "Call startGameSession.");
		for (Peer peer : getPeers()) {
			if (peer == null) PNLog.i(LogFilter.GAME_SESSION, "Peer is Null");
			else if(peer.getReliableConnector() == null ) PNLog.i(LogFilter.GAME_SESSION, "reliableConnector Null");
			if (mUDPConnection == null ) PNLog.i(LogFilter.GAME_SESSION, "connection Null");
			peer.getReliableConnector().startLoop(mUDPConnection);
			peer.setIsConnecting( true );
			PNLog.d(LogFilter.GAME_SESSION, "set to IsConnecting true. " + peer.toString());
		}

		// Start the loop of MatchSync.
		mRCListener.startSynchronousProcess();
		// Set only after the counters and handler exist. This releases any receiver thread waiting
		// in onReceiveData.
		mSyncProcStarted = true;
	}

	/**
	 * Passed into checkResult as a transaction value that must match it.
	 */
	private int mRematchCheckTransactionCounter;
	public HashMap<String, Peer> mRematchTable;
	/**
	 * true while a vote is open. checkResult clears it once it decides, so later calls decide
	 * nothing.
	 */
	private boolean mIsVotingTimeoutCheckNecessary;
	public RematchListener mRematchListener;
	/**
	 * A snapshot of the room map, used by checkResult to tell whether everyone has voted.
	 */
	private HashMap<String, Peer> mCachedPeersForRematch;
	/**
	 * Stays 0 until the first delayed start runs.
	 */
	private long mMatchStartTime;

	@Override
	public void waitForRematch(int time) {

		// Clears this device's earlier vote so checkResult waits for a new one.
		Peer selfPeer = UDPController.getSelfPeer();
    	// initial
    	selfPeer.setIsTryRematch(false);
    	selfPeer.setHasReceivedRematchMessage(false);

    	this.mIsVotingTimeoutCheckNecessary = true;
		// An earlier round's snapshot is dropped; checkResult decides nothing until this round takes one.
		mCachedPeersForRematch = null;

		Room room = GarbevanController.getInstance().getCurrentRoom();

		// Syncs only when every member of the room is still connected.
		int activeMember = 0;
		for (Peer p : getPeersMap().values()){
			if (p.isConnecting() == true){
				activeMember++;
			}
		}
		// This device counts too, because its own entry is connecting. With a max of 4 and one
		// peer dropped, the count is 3, so no snapshot is taken and no sync is sent.
		if (room.getMaxMemberNum() == activeMember){

			// A copy, so peers later removed from the room for voting no still count as voted in
			// checkResult.
			mCachedPeersForRematch = new HashMap<String, Peer>(getPeersMap());

			PNLog.i(LogFilter.GAME_SESSION, "waitForRematch");

//		{
//		    "do":"p2p.rematch.sync"
//		}

			// It requests to synchronize a confirmation message
			// to other peers.
			JSONObject json = null;
			try {
				json = JSONUtil.buildDoJSONObject( "p2p.rematch.sync");
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			// Encoded with the platform default charset. onReceivedRematchPacket decodes with new
			// String on the same default.
			byte [] rematchSyncData = json.toString().getBytes();

			PNLog.i(LogFilter.GAME_SESSION, "send rematch data = " + json.toString());
			for (Peer p : getPeersMap().values()){
				// User ids are compared as numbers so this device is skipped. Only connecting
				// peers receive the request.
				if (p.getUser().getUserId() != selfPeer.getUser().getUserId() && p.isConnecting()){
					P2PPacket packet = UDPControllerUtil.CreateRematchPacket(rematchSyncData, p.getAddress(), p.getUdpPort());
					p.getReliableConnector().send(packet);
				}
			}
		}

	}

	@Override
	public void sendRematchRequest(boolean isContinue) {

	// Sends the rematch choice of this player to the other players.
//		{
//		    "do":"p2p.rematch.request",
//		    "is_continue":"<YES or NO>"
//		}
		JSONObject json = null;
		try {
			json = JSONUtil.buildDoJSONObject( "p2p.rematch.request");
			if (isContinue){
				// The receiver treats any value other than YES, or a missing field, as no.
				json.put("is_continue", "YES");
			} else {
				json.put("is_continue", "NO");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Peer selfPeer = UDPController.getSelfPeer();
		// The same bytes go to every other connecting peer, each in its own rematch packet.
		byte [] data = json.toString().getBytes();
		// It sends the response to other players.
		for (Peer p : getPeersMap().values()){
			if (p.getUser().getUserId() != selfPeer.getUser().getUserId() && p.isConnecting()){
				P2PPacket packet = UDPControllerUtil.CreateRematchPacket(data, p.getAddress(), p.getUdpPort());
				p.getReliableConnector().send(packet);
			}
		}
		// It saves my selection.
		selfPeer.setIsTryRematch( isContinue );
		// The vote is stored only after it is sent. checkResult counts it through the snapshot,
		// which holds this same Peer object.
		selfPeer.setHasReceivedRematchMessage( true );

		// "checkResult" refers to isTryRematch and hasReceivedRematchMessage of each peer.
		if( isContinue ) {
			// On a no vote, this device never reaches checkResult here. Received votes also call
			// it only when this device voted yes.
			checkResult(mRematchCheckTransactionCounter);
		}
	}

	/**
	 * Handles a rematch packet received from another peer.
	 */
	private void onReceivedRematchPacket( Peer peer, P2PPacket packet ){
//	    	{
//			    "do":"p2p.rematch.request",
//			    "is_continue":"<YES or NO>"
//			}
		JSONObject json = null;
		try {
			json = new JSONObject( new String( packet.data ) );
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A missing "do" field gives an empty string, which matches neither command below.
		String command = json.optString("do", "");

		if( command.equals("p2p.rematch.sync") ) {
			// Keyed by address and port, so repeated sync messages from one peer overwrite each
			// other. The size counts distinct senders.
			this.mRematchTable.put(peer.getAddress() + peer.getUdpPort() , peer);

			Room room = GarbevanController.getInstance().getCurrentRoom();

			// Equality means the dialog fires when the last other member syncs. With a max of 4,
			// that is the third distinct sender.
			if (this.mRematchTable.size() == room.getMaxMemberNum() - 1) {
				// show re-match indicator for all users
				if (mRematchListener != null) {
					mRematchListener.onShowRematchDialog();
				}
			}

		}
		else if( command.equals("p2p.rematch.request") ) {
			String is_continue = json.optString("is_continue", "NO");
			boolean is_continue_flag = is_continue.equals("YES");

			// save Peers
			String key = peer.getAddress() + peer.getUdpPort();
			// Looks up the room's own Peer, the same object held in the rematch snapshot.
			Peer p = getPeersMap().get(key);
			// save flag
			p.setIsTryRematch(is_continue_flag);
			// Marking the peer as voted lets checkResult count it even after it leaves the room
			// map.
			p.setHasReceivedRematchMessage(true);
			// if false, remove
			if (!is_continue_flag) {

				// The no voter leaves the room map. Its user is reported as leaving, listeners get
				// onDisconnect, and its connecting flag is cleared so its later packets are
				// dropped.
				if (key != null)
					getPeersMap().remove(key);

				if (mRematchListener != null) {
					// leave user
					mRematchListener.onLeaveUser(p.getUser());
				}

				for (GameSessionListener listener : mGameSessionListeners.values()) {
					if (null != listener) {
						listener.onDisconnect(mGameSession, p);
					}
				}

				p.setIsConnecting(false);

				// A vote that arrives after this player's own yes may complete the result.
				if (UDPController.getSelfPeer().isTryRematch())
					checkResult(mRematchCheckTransactionCounter);
				return;
			}
			if (UDPController.getSelfPeer().isTryRematch())
				checkResult(mRematchCheckTransactionCounter);
		}

	}


	/**
	 * Worked case: the snapshot holds self, A and B. Self and A vote yes, and B votes no, so B is
	 * removed on receipt. All three have now voted, yesCounter is 2, and the max of 3 differs, so
	 * joined users are updated and the owner unlocks.
	 */
	private void checkResult(int aTransaction){

		// Once a result is decided the flag is cleared, so later calls return without deciding
		// again. Without a snapshot (a member was disconnected at waitForRematch) nothing is decided.
		if ((aTransaction != this.mRematchCheckTransactionCounter) || !this.mIsVotingTimeoutCheckNecessary || this.mCachedPeersForRematch == null){
			return;
		}

		int memberValidationCounter = 0;
		// A peer counts as voted whatever its choice. The continue does nothing at the loop's end.
		for (Peer p : this.mCachedPeersForRematch.values()){
			if (p.hasReceivedRematchMessage() == true) {
				memberValidationCounter++;
				continue;
			}
		}

		if ((memberValidationCounter != this.mCachedPeersForRematch.size())) {
			return;
		}

		// Cleared before any listener is called, so a vote arriving during the callbacks cannot
		// decide a second time.
		this.mIsVotingTimeoutCheckNecessary = false;

		// true member count
		int yesCounter = 0;
		for (Peer p : this.mCachedPeersForRematch.values()){
			if (p.isTryRematch() == true)
			{
				yesCounter++;
				continue;
			}

			// if is not re-match and still in the room (a "NO" received was removed on receipt)
			if (getPeersMap().get(p.getAddress() + p.getUdpPort()) != null) {
				if (p.getAddress() != null) {
					getPeersMap().remove(p.getAddress() + p.getUdpPort());
				}
				if (mRematchListener != null) {
					mRematchListener.onLeaveUser(p.getUser());
				}

				for (GameSessionListener listener : mGameSessionListeners.values()) {
					if (null != listener) {
						listener.onDisconnect(mGameSession, p);
					}
				}

				p.setIsConnecting(false);
				PNLog.i(LogFilter.GAME_SESSION, "-------------------remove------------------");
				PNLog.i(LogFilter.GAME_SESSION, p.getUser().getUsername() + " was deleted.");
			}
		}

		// Sorts by joined number.
		Collection<Peer> collection = getPeersMap().values();
		List<Peer> newPeersList = new ArrayList<Peer>(collection);
		Collections.sort(newPeersList, new Comparator<Peer>(){
			@Override
			public int compare(Peer object1, Peer object2) {
				int result = 0;
				if (object1.getJoinedNumber() < object2.getJoinedNumber())
					result = -1;
				else if (object1.getJoinedNumber() > object2.getJoinedNumber())
					result = 1;
				return result;
			}
		});

		GarbevanController garbevan = GarbevanController.getInstance();
		Room room = garbevan.getCurrentRoom();
		Peer selfPeer = UDPController.getSelfPeer();
		// host recheck
		for (Peer p : newPeersList) {
			if (p.isTryRematch() == true) {
				// Self becomes room owner when it is the first peer, by joined number, that voted yes.
				if (selfPeer.getAddress().equals(p.getAddress()) && selfPeer.getUdpPort() == p.getUdpPort()) {

					room.setOwner(true);
				}
				break;
			}
		}

		if (mRematchListener != null) {
			mRematchListener.onDecidedRematchResult(newPeersList);
		}

		// Only when every seat voted yes does the owner get onRematchStart. Otherwise the
		// remaining users are published and the owner unlocks the room.
		if (room.getMaxMemberNum() != yesCounter) {
			// it wait for next game.
			List<User> userArray = new ArrayList<User>();
			for (Peer p : newPeersList) {
				userArray.add(p.getUser());
			}

			if (mRematchListener != null) {
				mRematchListener.onUpdateJoinedUsers(userArray);
			}

			if (room.isOwner()) {
				if (mRematchListener != null) {
					mRematchListener.onUnlock();
				}
			}
		} else {
			if (room.isOwner() && mRematchListener != null) {
				mRematchListener.onRematchStart();
			}
		}

		// It is going to need to reset any flags that you have inserted.
		for (Peer p : getPeersMap().values()) {
			p.setIsTryRematch(false);
			p.setHasReceivedRematchMessage(false);
		}
	}

	private void sendReliable( byte[] data, Peer target ) {
		// Generates a Reliable send packet of P2P.
		P2PPacket p2p = UDPControllerUtil.CreateReliableDataPacket( data, target.getAddress(), target.getUdpPort() );
		target.getReliableConnector().send( p2p );
	}
	private void sendUnreloable( byte[] data, Peer target ) {
		UDPPacket udpPacket = UDPControllerUtil.CreateUnreliableDataPacket( data, target.getAddress(), target.getUdpPort() );
		// Bypasses the connector and writes the datagram directly on the shared connection.
		mUDPConnection.sendDataToPeer( udpPacket );

	}
	public boolean sendWithType(byte[] data, Peer target, Session.ConnectionType connectionType) {
		// true means only that the type was known and a send was attempted, not that the data was
		// delivered.
		boolean ret = true;
		PNLog.i(LogFilter.GAME_SESSION, "send(byte[] data, Peer target, int type)");
		switch( connectionType ) {
		case Reliable:
			sendReliable( data, target );
			break;
		case Unreliable:
			sendUnreloable( data, target );
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

	@Override
	public void onReceiveFromPeer(UDPPacket packet, UDPConnection connection) {
		PNLog.d(LogFilter.GAME_SESSION, "Start.");
		try{
			// The sender is found by its IPv4 value followed by its port. Packets from unknown
			// peers, or peers no longer connecting, are dropped.
			Peer from = getPeersMap().get(String.valueOf(packet.ipv4) + packet.port );
			if ( from == null ) {
				PNLog.w(LogFilter.UDP, "Invalid packet from unregistered peer. key is " + packet.ipv4 + packet.port);
				return;
			} else if ( !from.isConnecting() ) {
				PNLog.w(LogFilter.UDP, "Invalid packet from already disconnected peer. " + from.toString());
				return;
			}

			// Decode P2P packet.
			P2PPacket[] packets = P2PPacket.blockUnpack( packet.data );
			for(P2PPacket pk: packets ) {
				int sendType    = P2PPacket.getFlag( pk.theFlag, 3 );
				int command     = P2PPacket.getFlag( pk.theFlag, 2 );
				P2PPacket.getFlag( pk.theFlag, 1 );
				int method      = P2PPacket.getFlag( pk.theFlag, 0 );

				if( sendType == 16777216 ) {
						PNLog.d(LogFilter.GAME_SESSION, "Get Reliable Data.");
						// The listener is set again on every reliable packet, so the connector's
						// callbacks reach this session's ReliableConnectorListenerImpl.
						from.getReliableConnector().setListener(mRCListener);
						from.getReliableConnector().recv( method, pk, from );
				}
				else if( sendType == 33554432 ) {
					// Unreliable data is delivered only for this command and method pair, straight
					// to every listener's onReceive.
					if( command == 131072 && method == 1 ) {
						PNLog.d(LogFilter.GAME_SESSION, "Get Unreliable Data.");
						for( GameSessionListener listener  : mGameSessionListeners.values() ) {
							listener.onReceive(mGameSession, pk.data, from);
						}
					}
				}
			}
		} catch( Throwable exn ) {
			// Any failure while decoding or routing is logged, and the rest of that datagram is
			// dropped.
			PNLog.e(LogFilter.GAME_SESSION, exn);
		}
	}

	@Override
	public void onReceiveFromServer(UDPPacket packet, UDPConnection connection) {
		PNLog.i(LogFilter.GAME_SESSION, "onReceiveFromServer(UDPPacket packet, UDPConnection connection)");
	}

	@Override
	public void onError(Exception e) {
		// Processing of communication error.
		PNLog.e(LogFilter.GAME_SESSION, e);
	}

	@Override
	public int getLobbyId() {
		// Returns -1 when there is no controller or no current lobby.
		int result = -1;
		if (GarbevanController.getInstance() == null) {
    	} else if (GarbevanController.getInstance().getCurrentLobby() == null) {
    	} else {
        	result = GarbevanController.getInstance().getCurrentLobby().getId();
    	}
		return result;
	}

	@Override
	public void setRematchListener(RematchListener rematchListener) {
        mRematchListener = rematchListener;
	}

	@Override
	public void disconnect() {
	}

	@Override
	public void disconnectPeer(Peer peer) {
		PNLog.i(LogFilter.GAME_SESSION, "Disconnect [" + peer.toString() + "]");
		// The connector is stopped first, then listeners are told. The peer stays in the room map
		// and keeps its connecting flag.
		stopReliableConnector(peer);
		callOnDisconnectListener(peer);
	}

	@Override
	public int getRematchTableSize() {
		return mRematchTable.size();
	}

	@Override
	public boolean isInternetMatch() {
		return true;
	}

	@Override
	public boolean send(byte[] data, Collection<Peer> targets,
			Session.ConnectionType connectionType) {
		// A null argument is refused. An empty target list, or one holding only this device, also
		// returns false.
		if( data == null || targets == null ) {
			return false;
		}

		boolean result = false;
		Peer self = UDPController.getSelfPeer();
		for(Peer peer : targets) {
			// Skips only the peer that is self (same address and port).
			if( !(self.getUdpPort() == peer.getUdpPort() && self.getAddress().equals(peer.getAddress())) ) {
				// The OR makes the result true once any target was sent to with a known type.
				result |= this.sendWithType(data, peer, connectionType);
			}
		}
		return result;
	}

	@Override
	public boolean send(byte[] data, Session.ConnectionType connectionType) {
		if( data == null ) {
			return false;
		}

		boolean result = false;
		Peer self = UDPController.getSelfPeer();
		// Uses the room's current peers, so peers removed after a rematch no vote are no longer
		// sent to.
		for(Peer peer : getPeers()) {
			// Skips only the peer that is self (same address and port).
			if( !(self.getUdpPort() == peer.getUdpPort() && self.getAddress().equals(peer.getAddress())) ) {
				result |= this.sendWithType(data, peer, connectionType);
			}
		}
		return result;
	}

	@Override
	public void endGameSession() {
		PNLog.d(LogFilter.GAME_SESSION, "End GameSession");
		GameSet gameSet = new GameSet();

		// Gives each peer a random grade point.
		for (Peer peer : this.peerList()) {
			// nextInt() % 100 keeps the sign, giving -99 to 99, so points range from -49 to 149. A
			// nextInt of -7 gives 57.
			gameSet.setGradePoint(peer.getUser().getUsername(), 50-new Random().nextInt()%100);
		}
		// Heartbeats are forbidden and connectors stopped before listeners hear of the finish.
		UDPController.forbidHeartBeat();

		stopAllReliableConnectors();
		this.finish(gameSet);
	}

	@Override
	public void endGameSession( GameSet gameSet ) {
		PNLog.d(LogFilter.GAME_SESSION, "End GameSession");

		// With no game set, the overload that makes random points is used instead.
		if( gameSet == null ) {
			// If it is null, a game set is generated automatically.
			this.endGameSession();
		}
		else
		{
			UDPController.forbidHeartBeat();

			stopAllReliableConnectors();
			this.finish( gameSet );
		}
	}

	@Override
	public long getElapsedTimeMillis() {
		// Before the first start runs, mMatchStartTime is 0, so this returns the current epoch
		// milliseconds.
		return System.currentTimeMillis() - mMatchStartTime;
	}


	@Override
	public boolean dissconnectGameSession() {
		PNLog.d(LogFilter.GAME_SESSION, "Start");
		GarbevanController pnController = GarbevanController.getInstance();
		// Peers are told apart from this device by user id. Every other peer is removed through
		// the controller, and the result is true whenever this completes.
		int myId = pnController.getCurrentUser().getUserId();

		UDPController.forbidHeartBeat();

		UDPController udpController = pnController.getUDPController();

		for (Peer peer : getPeers()) {
			if (peer.getUser().getUserId() != myId) {
				PNLog.i(LogFilter.GAME_SESSION, "Dissconnect Game Session. Address is " + peer.getAddress() );
				udpController.removePeer( peer );
			}
		}
		return true;
	}
}
