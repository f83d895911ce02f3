// Stand-in for the host platform: MessageAcker, written from its callers.
package kd.bos.mq;

/** Confirms that a consumer has handled a message. */
public interface MessageAcker {
    void ack(String messageId);
}
