// Stand-in for the host platform: CheckItemDetail, written from its callers.
package kd.bos.ext.fi.fcm.mservice;

public class CheckItemDetail {
}
