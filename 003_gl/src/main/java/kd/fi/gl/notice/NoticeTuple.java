/*
 * Carries two notice records together, the sending-side one and its counterpart, as mutable
 * DynamicObject fields. The no-argument constructor leaves both null until the setters fill them.
 * Nothing here checks that the two records belong to each other.
 */
package kd.fi.gl.notice;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 通知单元组
 */
public class NoticeTuple {

    /**
     * 本方通知单
     */
    private DynamicObject sendNotice;

    /**
     * 对方通知单
     */
    private DynamicObject receiveNotice;

    public NoticeTuple() {
    }

    public NoticeTuple(DynamicObject sendNotice, DynamicObject receiveNotice) {
        this.sendNotice = sendNotice;
        this.receiveNotice = receiveNotice;
    }

    public DynamicObject getSendNotice() {
        return sendNotice;
    }

    public void setSendNotice(DynamicObject sendNotice) {
        this.sendNotice = sendNotice;
    }

    public DynamicObject getReceiveNotice() {
        return receiveNotice;
    }

    public void setReceiveNotice(DynamicObject receiveNotice) {
        this.receiveNotice = receiveNotice;
    }

}
