/*
 * Abstract base for a match room. It holds settings, version range, membership counters and
 * connection flags, while subclasses own the actual peer list. dictionaryRepresentation builds a
 * map of settings and members that JsonRepresentation turns into JSON. toString emits quoted
 * key/value text followed by the subclass's peer string. addMembershipFromPeerHelper lets
 * subclasses reject duplicate users and number joining peers in order before adding them.
 */
package com.garbevan;

import com.garbevan.api.util.JSONUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Subclasses supply getRoomMembers, getPeersNum, removePeers and getPeersString; the shared
 * methods here read members only through those.
 */
public abstract class Room  {
    
    private int      minMemberNum;
    private int      maxMemberNum;
    private String   roomId;
    private String   roomName;
    private Lobby    lobby;
    private boolean  isPublic;
    private boolean  isLocked;
    /**
     * Next join number to hand out, incremented by addMembershipFromPeerHelper. setJoinCount can
     * reset or move it.
     */
    private int      joinCount;
    private boolean  isJoined;
    private boolean  isOwner;
    private int      minVersion;        // 入室条件となる最小バージョン
    private int      maxVersion;        // 入室条件となる最大バージョン
    private boolean  isInGame;

    private boolean  isNeedPairingReqest;
    private boolean  isDisconnectDetectionNecessary;
    private int      roomIdentifier;
    private boolean  cancelJoiningFlag;
    private Map<String, String> icmpTimes;
    private String   hostName;
    
    protected abstract String getPeersString();
    
    /**
     * The gameSession argument is not used. The version range defaults to 0 through
     * Integer.MAX_VALUE so that any version is accepted. Member counts start at 0, every flag
     * starts false, and icmpTimes starts null.
     */
    public Room(GameSession gameSession) {
        PNLog.d(LogFilter.ROOM, "Create New Room.");
        this.minVersion = 0;
        this.maxVersion = Integer.MAX_VALUE;
    }
    
    public JSONObject JsonRepresentation(){
        HashMap<String, Object> mapData = dictionaryRepresentation();
        return JSONUtil.hashToJson(mapData);
    }
    
    /**
     * Returns false when a member with the same user id is already listed. Otherwise the peer
     * takes the current joinCount, which then increments: with joinCount 2 the peer gets 2 and the
     * count becomes 3. The peer is not added to the list here, so a caller must call this before
     * adding it or the peer would match itself.
     */
    protected boolean addMembershipFromPeerHelper(Peer resoultPeer) {
        for (Peer prevPeer : getRoomMembers()) {
            
            if (prevPeer.getUser().getUserId() == resoultPeer.getUser().getUserId()){
                return false;
            }
        }
        // add the peer
        resoultPeer.setJoinedNumber(joinCount++);
        return true;
    }
    
    // Helper for JSON start
    public HashMap<String, Object> dictionaryRepresentation(){
        // Keys use the server's snake_case names plus minVersion and maxVersion. minMemberNum,
        // joinCount and the flags beyond is_public and is_locked are not included.
        HashMap<String,Object> roomObj = new HashMap<String,Object>();
        
        roomObj.put("id",roomId);
        roomObj.put("name",roomName);
        
        // lobby_id is omitted entirely when no lobby is set, rather than written as null.
        if (lobby != null){
            roomObj.put("lobby_id", lobby.getId());
        }
        roomObj.put("minVersion", minVersion);
        roomObj.put("maxVersion", maxVersion);
        roomObj.put("max_members", maxMemberNum);
        roomObj.put("is_public", isPublic);
        roomObj.put("is_locked", isLocked);
                
        ArrayList<HashMap<String, Object>> memberships = new ArrayList<HashMap<String,Object>>();
        for(Peer peer : getRoomMembers()){
            // Each membership entry pairs the user's publicSessionId with the user's own JSON
            // form.
            HashMap<String, Object> member = new HashMap<String, Object>();
            member.put("id", peer.getUser().publicSessionId);
            member.put("user", peer.getUser().toJSONObject());
            memberships.add(member);
        }
        roomObj.put("memberships", memberships);
        return roomObj;
    }
    
    /**
     * @return 公開フラグ
     */
    public boolean isPublished() {
        return isPublic;
    }

    /**
     * @return 現在ルームにいる人数を取得する
     */
    public abstract int getPeersNum();

    /**
     * Peerをルームから取り除く
     * @param peer
     */
    public abstract void removePeers(Peer peer);

    /**
     * 現在のルームIDを取得する
     */
    public String getRoomId() {
        return roomId;
    }

    /**
     * ルームIDを設定する
     */
    public Room setRoomId(String roomId) {
        this.roomId = roomId;
        return this;
    }

    /**
     * roomNameを設定する
     */
    public Room setRoomName(String roomName) {
        this.roomName = roomName;
        return this;
    }
    
    /**
     * roomNameを取得する
     * @return roomName
     */
    public String getRoomName(){
        return roomName;
    }
    
    /**
     * 最小 Versionを設定する
     */
    public void setMinVersion(int minVersion) {
        this.minVersion = minVersion;
    }
    
    /**
     * 最大Versionを取得する
     * @return maxVersion
     */
    public int getMaxVersion(){
        return maxVersion;
    }

    /**
     * 最大人数を設定する
     */
    public Room setMaxMemberNum(int memberCount) {
        this.maxMemberNum = memberCount;
        return this;
    }
    
    /**
     * IsLockedを設定する
     */
    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    /**
     * IsInGameを設定する
     */
    public void setInGame(boolean isInGame) {
        this.isInGame = isInGame;
    }

    /**
     * 公開フラグを設定する
     */
    public void setPublished(boolean isPublished) {
        this.isPublic = isPublished;
    }
    /**
     * Peerリストを取得する
     */
    public abstract List<? extends Peer> getRoomMembers();
    
    /**
     * 最小人数を取得する
     */
    public int getMinMemberNum() {
        return minMemberNum;
    }

    /**
     * IsInGameフラグを取得する
     */
    public boolean isInGame() {
        return isInGame;
    }

    /**
     * 最小人数を設定する
     * @param minMemberCount
     */
    public Room setMinMemberNum(int minMemberCount) {
        this.minMemberNum = minMemberCount;
        return this;
    }

    /**
     * 最大人数を取得する
     * @return maxNum
     */
    public int getMaxMemberNum(){
        return maxMemberNum;
    }
    
    /**
     * 最小Versionを取得する
     * @return minVersion
     */
    public int getMinVersion(){
        return minVersion;
    }
    
    /**
     * lobbyを設定する
     */
    public void setLobby(Lobby lobby) {
        this.lobby = lobby;
    }
    
    /**
     * lobbyを取得する
     * @return lobby
     */
    public Lobby getLobby(){
        return lobby;
    }
    
    /**
     * Peerの参加カウントを取得する
     * @return peerJoinCount
     */
    public int getJoinCount(){
        return joinCount;
    }
    
    /**
     * Peerの参加カウントを設定する
     */
    public void setJoinCount(int peerJoinCount) {
        this.joinCount = peerJoinCount;
    }
    
    /**
     * 満員であるかを取得する
     * @return isFullMember
     */
    public boolean isFullMember(){
        // Uses >= so a room over capacity also counts as full. For example, maxMemberNum 4 with 4
        // peers gives true. Because maxMemberNum defaults to 0, a room reads as full until the
        // maximum is set.
        return getPeersNum() >= maxMemberNum;
    }

    /**
     * ルームのロックの有無を取得する
     * @return isLocked
     */
    public boolean isLocked() {
        return isLocked;
    }

    /**
     * 接続しているかどうかを設定する
     * @param isJoined
     */
    public void setJoined(boolean isJoined) {
        this.isJoined = isJoined;
    }
    
    /**
     * 接続しているかの有無を取得する
     * @return isJoined
     */
    public boolean isJoined() {
        return isJoined;
    }
    
    /**
     * オーナーかどうかを設定する
     * @param isOwner
     */
    public void setOwner(boolean isOwner) {
        this.isOwner = isOwner;
    }
    
    /**
     * オーナーかどうかを取得する
     * @return isOwner
     */
    public boolean isOwner() {
        return isOwner;
    }

    /**
     * ペアリング要求が必要かを取得する
     * @return isNeedPairingReqest
     */
    public boolean isNeedPairingReqest() {
        return isNeedPairingReqest;
    }

    /**
     * ペアリング要求が必要かを設定する
     * @param isNeedPairingReqest
     */
    public void setNeedPairingReqest(boolean isNeedPairingReqest) {
        this.isNeedPairingReqest = isNeedPairingReqest;
    }

    /**
     * クライアントのネットワーク切断を検知する必要があるかを取得する
     *
     * @return isDisconnectDetectionNecessary
     */
    public boolean isDisconnectDetectionNecessary() {
        return isDisconnectDetectionNecessary;
    }

    /**
     * クライアントのネットワーク切断を検知する必要があるかを設定する
     * @param isDisconnectDetectionNecessary
     */
    public void setDisconnectDetectionNecessary(boolean isDisconnectDetectionNecessary) {
        this.isDisconnectDetectionNecessary = isDisconnectDetectionNecessary;
    }

    /**
     * ルームの識別子を取得する
     * @return roomIdentifier
     */
    public int getRoomIdentifier() {
        return roomIdentifier;
    }

    /**
     * ルームの識別子を設定する
     * @param roomIdentifier
     */
    public void setRoomIdentifier(int roomIdentifier) {
        this.roomIdentifier = roomIdentifier;
    }

    /**
     * ルーム参加処理がキャンセルされたかを示すフラグを取得する
     * @return cancelJoiningFlag
     */
    public boolean isCancelJoiningFlag() {
        return this.cancelJoiningFlag;
    }

    /**
     * ルーム参加処理がキャンセルされたかを示すフラグを設定する
     *
     * @param cancelJoiningFlag
     */
    public void setCancelJoiningFlag(boolean cancelJoiningFlag) {
        this.cancelJoiningFlag = cancelJoiningFlag;
    }

    /**
     * ICMPの応答時間を取得する
     */
    public Map<String, String> getIcmpTimes() {
        // Returns the stored map itself, which is null until setIcmpTimes is called.
        return icmpTimes;
    }

    /**
     * ICMPの応答時間を設定する
     * @param icmpTimes
     */
    public void setIcmpTimes(Map<String, String> icmpTimes) {
        this.icmpTimes = icmpTimes;
    }

    /**
     * ホスト名を設定する
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * ホスト名を取得する
     */
    public String getHostName() {
        return hostName;
    }
    /**
     * 文字列表現に変換する
     * @return strBuffer
     */
    @Override
    public String toString() {

        StringBuffer strBuffer = new StringBuffer();

        // A missing lobby is shown as -1, and null id or name values print as the text null. The
        // result has no enclosing braces, and the subclass's peer string is appended directly
        // after the last pair.
        strBuffer.append(String.format("\"ID\":\"%s\",\"Name\":\"%s\",\"Lobby\":\"%d\",\"minV\":\"%d\",\"maxV\":\"%d\",\"minNum\":\"%d\",\"maxNum\":\"%d\""
                , roomId
                , roomName
                , lobby == null ? -1 : lobby.getId()
                , minVersion
                , maxVersion
                , minMemberNum
                , maxMemberNum));

        strBuffer.append(getPeersString());
        
        return strBuffer.toString();
    }
}
