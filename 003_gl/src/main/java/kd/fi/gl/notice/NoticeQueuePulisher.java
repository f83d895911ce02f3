/*
 * Delivers a NoticeQueueParam either directly to NoticeDecider or through the
 * "fi.gl.acnotice_queue" message queue. pulishAfterTx defers delivery until the current
 * transaction ends, and drops it on rollback; outside a transaction it delivers at once. pulish
 * handles one voucher in the calling thread and serializes other id sets to JSON for the queue.
 */
package kd.fi.gl.notice;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

public class NoticeQueuePulisher {

    private static final String QUEUE_NAME = "fi.gl.acnotice_queue";
    private static final String FI = "fi";

    /**
     * 事务外发送
     */
    public void pulishAfterTx(NoticeQueueParam param) {
        if (TX.inTX()) {
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onEnded(boolean rollbacked) {
                    if (!rollbacked) {
                        // Publishing only when the transaction was not rolled back keeps notices
                        // from being built for voucher changes that were undone.
                        pulish(param);
                    }
                }
            });
        } else {
            pulish(param);
        }
    }

    /**
     * 发送
     */
    public void pulish(NoticeQueueParam param) {
        // Exactly one id is handled synchronously; zero or several ids go to the queue as a single
        // message.
        if (param.getVoucherIdSet().size() == 1) {
            NoticeDecider.send(param);
        } else {
            MessagePublisher pulisher = MQFactory.get().createSimplePublisher(FI, QUEUE_NAME);
            // The publisher is closed in finally even when serialization or publishing throws, and
            // that exception still propagates.
            try {
                String paramStr = SerializationUtils.toJsonString(param);
                pulisher.publish(paramStr);
            } finally {
                if (null != pulisher) {
                    pulisher.close();
                }
            }
        }
    }

}
