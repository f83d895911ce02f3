// Stand-in for the host platform: MQFactory, written from its callers.
package kd.bos.mq;

public class MQFactory {
}
