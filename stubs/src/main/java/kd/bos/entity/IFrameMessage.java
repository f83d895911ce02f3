// Stand-in for the host platform: IFrameMessage, written from its callers.
package kd.bos.entity;

public class IFrameMessage {
}
