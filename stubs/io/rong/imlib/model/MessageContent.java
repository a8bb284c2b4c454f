// Stand-in for the RongCloud IM SDK: a message's content, sent as the bytes of encode().
package io.rong.imlib.model;

public abstract class MessageContent {
    public abstract byte[] encode();
}
