/*
 * Stand-in for Tencent IM (not served; the IM server cannot be reached): a small in-process
 * replacement, with only the members that the app calls.
 */
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMGroupManager {
    static final V2TIMGroupManager INSTANCE = new V2TIMGroupManager();

    /** Every group must exist; the first that doesn't answers ERR_GROUP_NOT_FOUND. */
    public void getGroupsInfo(List<String> groupIDList, V2TIMValueCallback<List<V2TIMGroupInfoResult>> callback) {
        V2TIMManager.post(() -> {
            List<V2TIMGroupInfoResult> results = new ArrayList<>();
            for (String groupID : groupIDList) {
                String owner = InProcessIMServer.owner(groupID);
                if (owner == null) {
                    callback.onError(InProcessIMServer.ERR_GROUP_NOT_FOUND, "group not found: " + groupID);
                    return;
                }
                results.add(new V2TIMGroupInfoResult(groupID, owner));
            }
            callback.onSuccess(results);
        });
    }
}
