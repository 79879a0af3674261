/*
 * Stand-in for Tencent IM (not served; the IM server cannot be reached): a small in-process
 * replacement, with only the members that the app calls.
 */
package com.tencent.imsdk.v2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The IM server's side of the replacement: its groups, and what the server does to a logged-in
 * client (kick it offline, expire its signature, refuse its connection), for tests and tries.
 */
public final class InProcessIMServer {
    public static final int ERR_GROUP_NOT_FOUND = 6015;
    public static final int ERR_INVALID_SDK_APP_ID = 6013;
    public static final int ERR_USER_SIG_EMPTY = 6017;
    public static final int ERR_NOT_LOGGED_IN = 6014;
    public static final int ERR_GROUP_ID_IN_USE = 10021;
    public static final int ERR_NOT_GROUP_OWNER = 10007;

    private static final Map<String, String> OWNERS = new HashMap<>();
    private static final Map<String, Set<String>> MEMBERS = new HashMap<>();

    private InProcessIMServer() {
    }

    static synchronized String owner(String groupID) {
        return OWNERS.get(groupID);
    }

    /** Creates a group owned by another user, as when a host opened that room elsewhere. */
    public static synchronized boolean createGroup(String groupID, String owner) {
        if (OWNERS.containsKey(groupID)) {
            return false;
        }
        OWNERS.put(groupID, owner);
        MEMBERS.put(groupID, new HashSet<>());
        MEMBERS.get(groupID).add(owner);
        return true;
    }

    static synchronized boolean join(String groupID, String userID) {
        Set<String> members = MEMBERS.get(groupID);
        if (members == null) {
            return false;
        }
        members.add(userID);
        return true;
    }

    static synchronized boolean quit(String groupID, String userID) {
        Set<String> members = MEMBERS.get(groupID);
        return members != null && members.remove(userID);
    }

    /** Dismisses a group; its members that are logged in here hear of it. */
    public static boolean dismissGroup(String groupID) {
        Set<String> members;
        synchronized (InProcessIMServer.class) {
            OWNERS.remove(groupID);
            members = MEMBERS.remove(groupID);
        }
        if (members == null) {
            return false;
        }
        V2TIMManager.getInstance().groupDismissed(groupID, members);
        return true;
    }

    public static void kickOffline() {
        V2TIMManager.getInstance().kickedOffline();
    }

    public static void expireUserSig() {
        V2TIMManager.getInstance().userSigExpired();
    }

    /** Clears every group: a new server. */
    public static synchronized void reset() {
        OWNERS.clear();
        MEMBERS.clear();
    }
}
