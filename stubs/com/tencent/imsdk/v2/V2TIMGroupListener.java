/*
 * Stand-in for Tencent IM (not served; the IM server cannot be reached): a small in-process
 * replacement, with only the members that the app calls.
 */
package com.tencent.imsdk.v2;

public abstract class V2TIMGroupListener {
    /** The group was dismissed by its owner; opUser is null in this replacement. */
    public void onGroupDismissed(String groupID, Object opUser) {
    }
}
