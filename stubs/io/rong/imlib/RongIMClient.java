// Stand-in for the RongCloud IM SDK and its server, in this process: the server issues tokens, keeps
// each conversation's notification status and delivers messages in their wire form (object name and
// encoded content), which the client decodes with the registered message types.
package io.rong.imlib;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UnknownMessage;
import io.rong.message.TextMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RongIMClient {
    private static final RongIMClient instance = new RongIMClient();
    private static final Map<String, String> users = new HashMap<>();
    private static final Map<String, Conversation.ConversationNotificationStatus> statuses = new HashMap<>();
    private static final Map<String, Class<? extends MessageContent>> types = new HashMap<>();
    private static OnReceiveMessageWrapperListener listener;

    static {
        types.put("RC:TxtMsg", TextMessage.class);
    }

    public enum ConnectionErrorCode { RC_CONN_TOKEN_INCORRECT }

    public enum DatabaseOpenStatus { DATABASE_OPEN_SUCCESS }

    public enum ErrorCode { UNKNOWN }

    public abstract static class ConnectCallback {
        public abstract void onSuccess(String userId);

        public abstract void onError(ConnectionErrorCode errorCode);

        public abstract void onDatabaseOpened(DatabaseOpenStatus status);
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class OnReceiveMessageWrapperListener {
        public abstract boolean onReceived(Message message, int left, boolean hasPackage, boolean offline);
    }

    public static RongIMClient getInstance() {
        return instance;
    }

    /**
     * Unlike the SDK, which answers connect later from its network work, this stub calls back
     * before returning, with onDatabaseOpened ahead of onSuccess; a token it never issued gives
     * RC_CONN_TOKEN_INCORRECT.
     */
    public static void connect(String token, ConnectCallback callback) {
        String userId = users.get(token);
        if (userId == null) {
            callback.onError(ConnectionErrorCode.RC_CONN_TOKEN_INCORRECT);
        } else {
            callback.onDatabaseOpened(DatabaseOpenStatus.DATABASE_OPEN_SUCCESS);
            callback.onSuccess(userId);
        }
    }

    public static void registerMessageType(List<Class<? extends MessageContent>> classes) throws AnnotationNotFoundException {
        for (Class<? extends MessageContent> c : classes) {
            MessageTag tag = c.getAnnotation(MessageTag.class);
            if (tag == null) {
                throw new AnnotationNotFoundException(c.getName());
            }
            types.put(tag.value(), c);
        }
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageWrapperListener receiveListener) {
        listener = receiveListener;
    }

    /**
     * The SDK answers this query asynchronously; here the callback runs before returning, and a
     * conversation whose status was never set reads as NOTIFY.
     */
    public void getConversationNotificationStatus(Conversation.ConversationType type, String targetId, ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        Conversation.ConversationNotificationStatus status = statuses.get(type + targetId);
        callback.onSuccess(status == null ? Conversation.ConversationNotificationStatus.NOTIFY : status);
    }

    /** Server side: issues a new token to the user. */
    public static String issueToken(String userId) {
        String token = UUID.randomUUID().toString();
        users.put(token, userId);
        return token;
    }

    /** Server side: sets a conversation's notification status. */
    public static void setConversationNotificationStatus(Conversation.ConversationType type, String targetId, Conversation.ConversationNotificationStatus status) {
        statuses.put(type + targetId, status);
    }

    /** Server side: a message arrives; a null data is a message without content. */
    public static void receive(Conversation.ConversationType type, String targetId, String objectName, byte[] data, int left, boolean hasPackage, boolean offline) {
        MessageContent content = null;
        if (data != null) {
            Class<? extends MessageContent> c = types.get(objectName);
            try {
                content = c == null ? new UnknownMessage(data) : c.getConstructor(byte[].class).newInstance(data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (listener != null) {
            listener.onReceived(new Message(type, targetId, objectName, content), left, hasPackage, offline);
        }
    }
}
