/*
 * Holds at most one pending call message in a process-wide singleton: CallService stores the six
 * fields when a non-text message arrives in the background and clears them otherwise. Readers
 * receive a fresh map copy of the fields.
 */
package com.melmemex.xst_yunying;

import java.util.HashMap;
import java.util.Map;

public class IsIngCallService {
    private boolean isIngCallService = false;
    private String content;
    private String name;
    private String type;
    private String roomId;
    private String extra;
    private String targetId;
    private static IsIngCallService instance;
    private IsIngCallService() {
    }

    /**
     * The instance is created on the first call and then shared for the rest of the process.
     */
    public static IsIngCallService getInstance() {
        if (instance == null) {
            instance = new IsIngCallService();
        }
        return instance;
    }

    /**
     * extra comes before roomId in the parameter order, matching CallService's call; each call
     * overwrites all six fields, so only the latest message is kept.
     */
    public void setisIngCallService(String content, String name, String type,String extra, String roomId,String targetId) {
        isIngCallService = true;
        this.content = content;
        this.name = name;
        this.type = type;
        this.extra = extra;
        this.roomId = roomId;
        this.targetId = targetId;

    }

    /**
     * Returns a new map each time. Every value is null before the first set and after
     * removeIsIngCallService.
     */
    public Map<String, String> getisIngCallService() {
        isIngCallService = true;
        Map<String, String> callServiceMap = new HashMap<>();
        callServiceMap.put("content", content);
        callServiceMap.put("name", name);
        callServiceMap.put("type", type);
        callServiceMap.put("extra", extra);
        callServiceMap.put("roomId", roomId);
        callServiceMap.put("targetId", targetId);
        return callServiceMap;
    }

    /**
     * After this the getter's map still has all six keys, each mapped to null.
     */
    public void removeIsIngCallService() {
        isIngCallService = true;
        content = null;
        name = null;
        targetId=null;
        type = null;
        extra = null;
        roomId = null;

    }

}
