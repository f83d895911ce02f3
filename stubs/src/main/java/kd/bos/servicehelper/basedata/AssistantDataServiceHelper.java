// Stand-in for the host platform: AssistantDataServiceHelper, written from its callers.
package kd.bos.servicehelper.basedata;

public class AssistantDataServiceHelper {
}
