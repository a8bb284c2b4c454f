// Stand-in for RongCloud's Flutter plugin: turns a message into the JSON that Flutter reads.
package io.rong.flutter.imlib;

import com.google.gson.Gson;

import io.rong.imlib.model.Message;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MessageFactory {
    private static final MessageFactory instance = new MessageFactory();

    public static MessageFactory getInstance() {
        return instance;
    }

    /**
     * Only four fields here; the plugin's message JSON also carries ids, sender and times.
     */
    public String message2String(Message message) {
        Map<String, Object> map = new HashMap<>();
        map.put("conversationType", message.getConversationType());
        map.put("targetId", message.getTargetId());
        map.put("objectName", message.getObjectName());
        map.put("content", new String(message.getContent().encode(), StandardCharsets.UTF_8));
        return new Gson().toJson(map);
    }
}
