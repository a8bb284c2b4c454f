package com.melmemex.xst_yunying;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

/**
 * The app's own RongIM message type. Its content is a call invitation's JSON (type, name, roomId),
 * sent as {"content": "..."}.
 */
@MessageTag("XST:TestMsg")
public class TestMessage extends MessageContent {
    private String content;

    public TestMessage(byte[] data) {
        JsonObject jsonObject = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
        content = jsonObject.get("content").getAsString();
    }

    @Override
    public byte[] encode() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("content", content);
        return jsonObject.toString().getBytes(StandardCharsets.UTF_8);
    }

    public String getContent() {
        return content;
    }
}
