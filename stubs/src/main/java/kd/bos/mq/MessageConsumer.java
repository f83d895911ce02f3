// Stand-in for the host platform: MessageConsumer, written from its callers.
package kd.bos.mq;

/** Takes the messages of the queue it is bound to (see MQFactory.subscribe). */
public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
