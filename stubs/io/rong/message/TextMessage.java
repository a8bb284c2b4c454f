// Stand-in for the RongCloud IM SDK: a text message (RC:TxtMsg) with content and extra.
package io.rong.message;

import com.google.gson.Gson;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

@MessageTag("RC:TxtMsg")
public class TextMessage extends MessageContent {
    private String content;
    private String extra;

    public TextMessage(byte[] data) {
        // Malformed JSON throws here, whereas the SDK's TextMessage catches the parse error and
        // logs it.
        TextMessage m = new Gson().fromJson(new String(data, StandardCharsets.UTF_8), TextMessage.class);
        content = m.content;
        extra = m.extra;
    }

    public String getContent() {
        return content;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public byte[] encode() {
        return new Gson().toJson(this).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return "TextMessage{content='" + content + "', extra='" + extra + "'}";
    }
}
