// Stand-in for the host platform: MessagePublisher, written from its callers.
package kd.bos.mq;

public class MessagePublisher {
}
