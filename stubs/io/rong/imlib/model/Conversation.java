// Stand-in for the RongCloud IM SDK: conversation types and notification statuses.
package io.rong.imlib.model;

public class Conversation {
    public enum ConversationType { PRIVATE, GROUP }

    public enum ConversationNotificationStatus { DO_NOT_DISTURB, NOTIFY }
}
