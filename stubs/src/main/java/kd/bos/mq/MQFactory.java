// Stand-in for the host platform: MQFactory, written from its callers.
package kd.bos.mq;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.standin.CallLog;

/**
 * Message queues: each published message is recorded ("MQ.publish [region, queue, message]") and handed, on the
 * calling thread, to the consumers bound to its queue. Which consumer a queue has is configuration that is not in
 * the repo: bind it with {@link #subscribe}. A consumer's failure stays with the consumer ("MQ.consumeFailed").
 */
public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private static final Map<String, List<MessageConsumer>> CONSUMERS = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    /** Binds a consumer to a queue (null unbinds all of the queue's). */
    public static void subscribe(String queue, MessageConsumer consumer) {
        if (consumer == null) {
            CONSUMERS.remove(queue);
        } else {
            CONSUMERS.computeIfAbsent(queue, k -> new CopyOnWriteArrayList<>()).add(consumer);
        }
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                CallLog.record("MQ.publish", region, queue, message);
                for (MessageConsumer c : CONSUMERS.getOrDefault(queue, new CopyOnWriteArrayList<>())) {
                    try {
                        c.onMessage(message, UUID.randomUUID().toString(), false, id -> CallLog.record("MQ.ack", queue, id));
                    } catch (RuntimeException e) {
                        CallLog.record("MQ.consumeFailed", queue, String.valueOf(e));
                    }
                }
            }

            @Override
            public void close() {
                // nothing held
            }
        };
    }
}
