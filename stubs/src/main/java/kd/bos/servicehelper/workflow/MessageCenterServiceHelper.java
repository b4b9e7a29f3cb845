// Stand-in for the platform's message center: messages sent are kept, in order, so they can be read back.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = new ArrayList<>();

    private MessageCenterServiceHelper() {
    }

    public static synchronized Long sendMessage(MessageInfo message) {
        SENT.add(message);
        return (long) SENT.size();
    }

    /** The messages sent since the host was reset. */
    public static synchronized List<MessageInfo> sentMessages() {
        // Returns the live list, not a copy.
        return SENT;
    }
}
