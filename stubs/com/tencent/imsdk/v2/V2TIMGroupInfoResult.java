/*
 * Stand-in for Tencent IM (not served; the IM server cannot be reached): a small in-process
 * replacement, with only the members that the app calls.
 */
package com.tencent.imsdk.v2;

public class V2TIMGroupInfoResult {
    private final String groupID;
    private final String owner;

    V2TIMGroupInfoResult(String groupID, String owner) {
        this.groupID = groupID;
        this.owner = owner;
    }

    public int getResultCode() {
        return 0;
    }

    public String getGroupID() {
        return groupID;
    }

    public String getOwner() {
        return owner;
    }
}
