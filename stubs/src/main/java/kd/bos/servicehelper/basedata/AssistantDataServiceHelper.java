// Stand-in for the host platform: AssistantDataServiceHelper, written from its callers.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class AssistantDataServiceHelper {
    /** The assistant data an organization may use: with no control strategy here, all of it. */
    public static QFilter getAssistantDataFilter(long assistantTypeId, long orgId) {
        return QFilter.of("1=1");
    }
}
