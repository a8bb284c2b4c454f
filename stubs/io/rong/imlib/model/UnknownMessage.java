// Stand-in for the RongCloud IM SDK: the content of a message whose type was not registered.
package io.rong.imlib.model;

public class UnknownMessage extends MessageContent {
    private final byte[] data;

    public UnknownMessage(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] encode() {
        return data;
    }
}
