// Stand-in for the RongCloud IM SDK: a received message, its object name as it came on the wire.
package io.rong.imlib.model;

public class Message {
    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private final String objectName;
    private final MessageContent content;

    public Message(Conversation.ConversationType conversationType, String targetId, String objectName, MessageContent content) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.objectName = objectName;
        this.content = content;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getObjectName() {
        return objectName;
    }

    public MessageContent getContent() {
        return content;
    }
}
