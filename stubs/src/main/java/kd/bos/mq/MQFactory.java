// Stand-in for the host platform: MQFactory, written from its callers.
package kd.bos.mq;

import kd.bos.standin.CallLog;

/** Message queues: not rebuilt; each published message is recorded ("MQ.publish [region, queue, message]"). */
public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                CallLog.record("MQ.publish", region, queue, message);
            }

            @Override
            public void close() {
                // nothing held
            }
        };
    }
}
