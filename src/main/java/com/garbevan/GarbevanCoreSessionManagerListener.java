/*
 * Handles session, HTTP-observer and TCP back-channel events for the SDK core. onSessionCreated is
 * the main path. It stores the new user and game in GarbevanController and Preferences and
 * activates the session in GarbevanCore. It restarts the HTTP event observer and, when internet
 * matching is on, rebuilds the TCP channel, NAT check, UDP listeners and heartbeat. It then starts
 * a web UI resource update check that retries every minute while the session stays active. Two
 * static subclasses run that path first and then start data synchronization; disconnects
 * deactivate the session and re-verify it.
 */
package com.garbevan;

import android.content.Context;
import android.os.Handler;

import com.garbevan.api.db.DataSynchronizer;
import com.garbevan.api.manager.MatchManager;
import com.garbevan.api.manager.NullFacebookServiceManagerListener;
import com.garbevan.api.manager.NullMatchManagerListener;
import com.garbevan.api.manager.NullRoomManagerListener;
import com.garbevan.api.manager.NullSessionManagerListener;
import com.garbevan.api.manager.NullSocialServiceManagerListener;
import com.garbevan.api.manager.NullTwitterManagerListener;
import com.garbevan.api.manager.NullUserManagerListener;
import com.garbevan.api.manager.StoreManager;
import com.garbevan.api.manager.UserManager;
import com.garbevan.api.manager.WebUiResourceUpdateManagerListener;
import com.garbevan.api.networklmpl.http.BackgroundImgDownloader;
import com.garbevan.api.networklmpl.http.HttpEventObserver;
import com.garbevan.api.networklmpl.http.HttpEventObserverListener;
import com.garbevan.api.networklmpl.http.models.TokensModel;
import com.garbevan.api.networklmpl.tcp.TCPBackChannel;
import com.garbevan.api.networklmpl.tcp.event.TCPEventListener;
import com.garbevan.api.networklmpl.tcp.event.TCPEventParser;
import com.garbevan.api.networklmpl.udp.HeartbeatManager;
import com.garbevan.api.networklmpl.udp.InternetMatchManager;
import com.garbevan.api.networklmpl.udp.NATChecker;
import com.garbevan.api.networklmpl.udp.UDPConnectionService;
import com.garbevan.api.networklmpl.udp.UDPController;
import com.garbevan.api.util.Preferences;
import com.garbevan.api.util.TimeUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * One instance serves several roles: onSessionCreated hands itself to TCPEventParser and to
 * getImageURLForUser, so that same object also receives TCP room and match events and the
 * image-URL result in onComplete.
 */
public class GarbevanCoreSessionManagerListener extends NullSessionManagerListener
                                              implements UserManager.getImageURLUserListener, TCPEventListener {

    /**
     * Used when a session is newly created. After the shared setup it asks for social tokens with
     * the game secret and verifies each Twitter or Facebook token that comes back. Data
     * synchronization starts at once without waiting for those calls, and both its success and its
     * failure report onSessionCreatedWithDataSynced, so the game gets that signal either way.
     */
    public static GarbevanCoreSessionManagerListener createSessionListener = new GarbevanCoreSessionManagerListener() {
        @Override
        public void onSessionCreated(String id, User user, Game game, List<Splash> splashes) {
            // The shared setup must run first: the token callbacks below read getCurrentUser,
            // which it replaces with the new user.
            super.onSessionCreated(id, user, game, splashes);
            final GarbevanController instance = GarbevanController.getInstance();
            instance.getSocialServiceManager().tokens(instance.getConfig().getGameSecret(),
                    new NullSocialServiceManagerListener(false) {
                @Override
                public void onTokensSuccess(TokensModel tokensModel) {
                    if (tokensModel != null) {
                        // A provider missing from the tokens map yields null and its verification
                        // is skipped.
                        final TokensModel.Token twitterResponse = tokensModel.tokens.get("twitter");
                        if (twitterResponse != null) {
                            instance.getTwitterManager().verifyToken(twitterResponse, new NullTwitterManagerListener(false) {
                                @Override
                                public void onTwitterVerifySuccess(int userId, String screenName, String twitterIconUrl, boolean shouldPost, JSONObject response) {
                                    User oldCurrentUser = instance.getCurrentUser();
                                    String oldIconUrl = Preferences.getIconUrl(instance.getAppContext(), String.valueOf(oldCurrentUser.getUserId()));
                                    // The server icon is updated only for users whose icon type is
                                    // Twitter and whose cached URL is missing or different. For
                                    // example, cached "a" and verified "b" sends an update and
                                    // re-caches "b", while equal URLs send nothing; the Twitter
                                    // status below is set in every case.
                                    if ((oldCurrentUser.getIconType() == User.UserIconType.TWITTER) &&
                                            ((oldIconUrl == null) || !oldIconUrl.equals(twitterIconUrl))) {
                                        List<BasicNameValuePair> changedKeys = new ArrayList<BasicNameValuePair>();
                                        changedKeys.add(new BasicNameValuePair("icon_used", User.UserIconType.TWITTER.toString()));
                                        changedKeys.add(new BasicNameValuePair("icon_url", twitterIconUrl));
                                        instance.getUserManager().update(changedKeys, new NullUserManagerListener());
                                        instance.saveUserIconUrl(String.valueOf(oldCurrentUser.getUserId()), twitterIconUrl);
                                    }
                                    oldCurrentUser.setTwitterStatus(userId, screenName, twitterIconUrl);
                                }
                                
                            });
                        }
                        final TokensModel.Token facebookResponse = tokensModel.tokens.get("facebook");
                        if (facebookResponse != null) {
                            instance.getFacebookManager().verifyToken(facebookResponse, new NullFacebookServiceManagerListener(false) {
                                @Override
                                public void onVerifyTokenSuccess(FacebookUserInfo info) {
                                    instance.setFacebookUserInfo(info);
                                }                    
                            });
                        }
                    }
                }
            });
            DataSynchronizer.startSynchronization(false, new DataSynchronizer.DataSynchronizerListener() {
                @Override
                public void onFailure(GarbevanError error) {
                    GarbevanController.getInstance().getGameGarbevanListener().onSessionCreatedWithDataSynced();
                }

                @Override
                public void onSuccess() {
                    GarbevanController.getInstance().getGameGarbevanListener().onSessionCreatedWithDataSynced();
                }
            });
        }
    };
    
    /**
     * Used when an existing session is verified. It runs the shared setup, then synchronizes with
     * true and no listener, so onSessionCreatedWithDataSynced is not reported on this path.
     */
    public static GarbevanCoreSessionManagerListener verifySessionListener = new GarbevanCoreSessionManagerListener() {
        @Override
        public void onSessionCreated(String id, User user, Game game, List<Splash> splashes) {
            super.onSessionCreated(id, user, game, splashes);
            DataSynchronizer.startSynchronization(true, null);
        }
    };

    /**
     * 60 * 1000 = 60000 ms, the wait before each retry of the web UI resource update check.
     */
    private static final long UPDATE_CHECK_DELAY = 60 * 1000;

    public GarbevanCoreSessionManagerListener() {
        super(true);
    }
    
    @Override
    public void onComplete(User user) {
        // Caches the icon URL under the user id string only when both the user and its URL are
        // non-null. The login notification is shown even when the user is null.
        GarbevanController instance = GarbevanController.getInstance();
        if (user != null){
            if (user.getIconUrl() != null){
                instance.saveUserIconUrl(String.valueOf(user.getUserId()), user.getIconUrl());
            }
        }
        instance.getUserManager().showLoginNotification();
    }
    
    @Override
    public void onDisconnect(String error) {
        PNLog.w("onDisconnect has been called. " + error);
        
        // セッションを切断状態にする
        GarbevanCore.getInstance().deactivateSession();
        // セッションを再検証する
        GarbevanCore.getInstance().sessionVerify();
        
        // The controller is null-checked here but not before the core calls above.
        if (GarbevanController.getInstance() != null) {
            GarbevanController.getInstance().getConnectionStatusManager().callTCPStatusListeners(false);
        }
    }
    
    @Override
    public void onError(String errorMessage) {
        PNLog.e("onError has been called. " + errorMessage);
    }
    
    @Override
    public void onGameSessionStart() {
        if (GarbevanController.getInstance() != null){
            GarbevanController.getInstance().getRoomUpdateListener().onMatchStarted();
        }
    }

    /**
     * Called when a user joins the room.<br>
     *
     * @param peer InternetPeer
     */
    @Override
    public void onJoinedUser(InternetMatchManager.InternetPeer peer) {
        PNLog.i(LogFilter.TCP, "TCP Event callback. onJoinedUser. peer:" + peer.getUser().getUsername());
        // Assumes a current room exists and that the peer carries a user, since both are
        // dereferenced without checks.
        GarbevanController.getInstance().getInternetMatchManager().currentRoom.addMembershipFromPeer(peer);
    }

    @Override
    public void onLeaveUser(InternetMatchManager.InternetPeer peer) {
        PNLog.i(LogFilter.TCP, "TCP Event callback. onLeaveUser");
        // TODO -- should implement
    }

    @Override
    public void onMatchStartFailed(String errorText) {
        PNLog.i(LogFilter.TCP, "onMatchStartFailed. error is " + errorText);
        if (errorText != null) {
            // Only the exact text "timeout" is acted on: the listener is told first, then the
            // current room is deleted. Any other text, or null, is only logged.
            if (errorText.equals("timeout")) {
                GarbevanController pnController = GarbevanController.getInstance();
                pnController.getRoomUpdateListener().onMatchStartTimeout();

                pnController.getRoomManager().delete(pnController.getCurrentRoom().getRoomId(), new NullRoomManagerListener(true));
            }
        }
    }

    @Override
    public void onMatchStartSuccess(String token) {
        PNLog.i(LogFilter.TCP, "onMatchStartSuccess. value is " + token);
        GarbevanController pnController = GarbevanController.getInstance();
        // A null token is logged but starts no match.
        if (token != null) {
            MatchManager matchManager = pnController.getMatchManager();
            matchManager.start(token, new NullMatchManagerListener(true));
        }
    }

    /**
     * Called when the match has finished.
     *
     * @param isResultRecord
     * @param gradePoint
     * @param gradeId
     */
    @Override
    public void onMatchFinish(boolean isResultRecord, int gradePoint, int gradeId) {
        // Nothing happens unless isResultRecord is true. The grade notification is shown even
        // without a game-session listener. Every peer in the session is given the same gradePoint,
        // keyed by username: two peers with gradePoint 12 both map to 12.
        GarbevanController pnController = GarbevanController.getInstance();
        if (isResultRecord) {
            MatchManager.showGradeNotif(gradePoint, gradeId);
            if (pnController.getGameSessionListener() != null) {
                GameSet result = new GameSet();
                GameSession gameSession = pnController.getGameSession();
                for (Peer peer : gameSession.getPeers()) {
                    result.setGradePoint(peer.getUser().getUsername(), gradePoint);
                }
                pnController.getGameSessionListener().onMatchFinished(result);
            }
        }
    }

    @Override
    public void onServerMaintenance() {
        GarbevanController pnController = GarbevanController.getInstance();
        // Without a controller there is no context to load the strings from, so no dialog is
        // shown.
        if (pnController == null) {
            return;
        }
        Context context = pnController.getAppContext();
        String text = context.getString(R.string.PN_UI_SERVERERROR_maintenance_message);
        String title = context.getString(R.string.PN_UI_SERVERERROR_maintenance_title);
        pnController.showAlertDialog(title, text);
    }
    
    @Override
    public void onSessionCreated(String id, User user, Game game, List<Splash> splashes) {
        // The order below matters. The user and game are stored before the session is activated,
        // and the session is active before the update-check retries test hasActiveSession.
        BackgroundImgDownloader.getBackgroundImg(game.getBackgroundImageUrl());
        GarbevanController pnController = GarbevanController.getInstance();
        Context context = pnController.getAppContext();

        // IMEIログインが無効 & ゲストユーザなら ID -1 の ユーザーキーを、レスポンスに含まれるユーザーのキーで更新する
        if (pnController.getConfig().isIMEILoginDisabled() && pnController.getCurrentUser().getUserId() == -1) {
            Preferences.saveUserKey(context, Preferences.getUserKey(context, String.valueOf(-1)), user.getStringUserId());
        }
        if (user.getUserkey() != null) {
            Preferences.saveUserKey(context, user.getUserkey(), user.getStringUserId());
        }

        //ユーザーデータとゲームデータを保持
        Preferences.transferFunnelStatesFromGuestUser(pnController.getAppContext(), user);
        pnController.setCurrentUser(user);
        pnController.setCurrentGame(game);
        String customManifestUrl = pnController.getConfig().getCustomManifestURL();
        // The configured manifest URL overrides the game's own URL on the newly set game object.
        // That happens before the update check below reads getManifestUrl.
        if (customManifestUrl != null) {
            pnController.getCurrentGame().setManifestURL(customManifestUrl);
        }

        GarbevanCore.getInstance().activateSession(id);
        
        Preferences.saveCurrentUserData(context, user);
        Preferences.saveGameInfomation(context, game);
        if (splashes != null) {
            Preferences.updateSplashesCache(context, splashes, pnController.getSplashManager());
        }
        
        //スプラッシュを表示
        if (pnController.getSplashManager().isAliveSplash()) {
            pnController.getSplashManager().showSplashAtRandom(context, GarbevanController.getMainActivity());
        }
        
        //更新状態フラグを外す
        Preferences.disableUpdateStateFlag(context);
        
        //HttpEventObserverの再起動
        if (pnController.getHttpEventObserver() != null) {
            pnController.getHttpEventObserver().finishTouch();
        }

        pnController.setHttpEventObserver(new HttpEventObserver(pnController.getHttpService(), id));
        HttpEventObserver httpEventObserver = pnController.getHttpEventObserver();
        httpEventObserver.start();
        httpEventObserver.registerListener("inner", new HttpEventObserverListener() {
            @Override
            public void onDisconnect(GarbevanError error) {
                PNLog.e("HttpEventObserver::onDisconnect. error is " + error.code);
                GarbevanCore.getInstance().sessionVerify();
            }

            @Override
            public void onError(String error) {
                PNLog.w("HttpEventObeserver::onError. error is " + error);
                GarbevanCore.getInstance().sessionVerify();
            }
        });
        
        if (pnController.getConfig().isInternetMatchEnabled()) {
            // Restart TCPEventListener
            TCPBackChannel.removeAllObservers();
            TCPBackChannel.disconnect();
            TCPBackChannel.registerObserver(TCPEventParser.class.getName(), new TCPEventParser(this));

            // Connect to server by TCP
            TCPBackChannel.open(InternalSettings.mPrimaryHost, 6603);
            // Observe message from server which created to this time session.
            TCPBackChannel.getInstance().sendMessage("observe " + GarbevanController.getSessionID());

            // Create NATChecker.
            pnController.setInstanceOfNATChecker(new NATChecker());
            NATChecker natChecker = pnController.getInstanceOfNatChecker();
            natChecker.startNatCheck(id);

            // Create UDPController
            pnController.setUDPController(new UDPController(pnController.getConfig()));
            UDPController udpController = pnController.getUDPController();

            // Register UDP Listener
            UDPConnectionService udpConnectionService = UDPConnectionService.getInstance();
            // The NAT checker, UDP controller and heartbeat manager each receive UDP traffic
            // through this shared service, under keys made from their class names.
            udpConnectionService.registerListener(NATChecker.class.getName(), natChecker);
            udpConnectionService.registerListener(UDPController.class.toString(), udpController);
            HeartbeatManager heartbeatManager = pnController.getHeartBeatManager();
            udpConnectionService.registerListener(HeartbeatManager.class.getName(), heartbeatManager);

            // Heartbeat
            try {
                // The host is resolved by name. If resolution fails the error is logged and no
                // heartbeat starts, but session setup goes on. 1000 * 30 = 30000 ms.
                heartbeatManager.startHeartBeatWithHost(InetAddress.getByName(InternalSettings.mPrimaryHost), 6603, 3, 1000 * 30);
            } catch (UnknownHostException e) {
                PNLog.e(e.getMessage());
                PNLog.e(e);
            }
        }

        // Only the exception and failure callbacks are overridden, and only they schedule a retry.
        // A check that does not fail ends the chain.
        pnController.getWebUiResourceUpdateManager().checkIfUpdateAvaiableWithManifestUrl(pnController.getCurrentGame().getManifestUrl(), new WebUiResourceUpdateManagerListener() {
            // Reuses this same callback, so each failure schedules another check 60 s later on the
            // main looper. The delayed check runs only if the session is still active; otherwise
            // checking stops until the next session is created.
            private void retry() {
                final GarbevanController pnController = GarbevanController.getInstance();
                final WebUiResourceUpdateManagerListener callback = this;
                new Handler(pnController.getAppContext().getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (GarbevanCore.getInstance().hasActiveSession()) {// セッションがVerifyに戻されていたらUI系Resource更新チェックはせずに次回まで待つ
                            pnController.getWebUiResourceUpdateManager().checkIfUpdateAvaiableWithManifestUrl(pnController.getCurrentGame().getManifestUrl(), callback);
                        }
                    }
                }, UPDATE_CHECK_DELAY);
            }

            @Override
            public void onException(Exception e) {
                e.printStackTrace();
                retry();
            }

            @Override
            public void onFailed(GarbevanError pError) {
                PNLog.w(pError == null ? "GarbevanError is null" : pError.message);
                retry();
            }
            
        });

        // The login notification is requested at most once per controller, for non-guest users and
        // only when the config allows it. The flag is set before the asynchronous request, and its
        // result arrives in onComplete.
        if (!pnController.getCurrentUser().isGuest() && !pnController.hasShownLoginNotif()) {
            if (pnController.getConfig().shouldShowLoginNotification()) {
                pnController.setHasShownLoginNotif(true);
                pnController.getUserManager().getImageURLForUser(user, this);
            }
        }
        // ファネルとスプラッシュとストア
        pnController.getReportManager().synchronizeFunnelSteps();
        pnController.getSplashManager().setSubmarineSplashesAtTime(TimeUtil.getUTC().getTime());
        pnController.getGameGarbevanListener().onSessionCreated(pnController.getCurrentUser());

        StoreManager storeManager = StoreManager.getInstance();
        storeManager.finalizeIncompleteTransactions();
    }
    
    @Override
    public void onSessionDelete(String session_id) {
        PNLog.i(LogFilter.TCP, "onSessionDelete has been called. ID:" + session_id);
        
        // 現在のセッションが削除された場合のみ破棄してログインし直す。
        // すでに別のセッションになっている場合は何もしない。
        if (session_id.equals(GarbevanCore.getInstance().getSessionID())) {
            GarbevanCore.getInstance().destroySession();
            GarbevanCore.getInstance().startLoginSystem(GarbevanController.getMainActivity().getMainLooper());
        }
    }

    /**
     * ゲームのバージョンアップを通知させる、通知ステートに変換する
     */
    @Override
    public void onSessionNeedUpdate() {
        // The updating-dialog flag is set for every force-update type. Type 0 calls
        // updateRecommendation, and type 1 sets the update-state flag and passes the market URL
        // from the cached game info. onSessionCreated clears that flag again; any other type does
        // nothing more.
        GarbevanController pnController = GarbevanController.getInstance();
        pnController.setShowUpdatingDialog(true);
        switch (PlatformConfig.getInstance().getForceUpdateType()) {
            case 0:
                pnController.getForceUpdateManager().updateRecommendation();
                break;
            case 1:
                Preferences.enableUpdateStateFlag(pnController.getAppContext());
                pnController.getGarbevanListener().onGameUpdateCatched(Preferences.getGameInfomation(pnController.getAppContext()).getMarketURL());
                break;
            default:
                break;
        }
    }

    @Override
    public void onUpdateJoinedUsers() {
        PNLog.i(LogFilter.TCP, "TCP Event callback. onUpdateJoinedUsers");
        GarbevanController pnController = GarbevanController.getInstance();
        // The room update listener may be absent, so it is null-checked before use.
        if (pnController.getRoomUpdateListener() != null) {
            pnController.getRoomUpdateListener().onUpdateRoomMembers();
        }
    }
}
