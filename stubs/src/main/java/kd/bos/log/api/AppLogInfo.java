// Stand-in for the host platform: AppLogInfo, written from its callers.
package kd.bos.log.api;

import java.util.Date;

/** One entry of the application operation log. */
public class AppLogInfo {
    private String bizAppID;
    private String bizObjID;
    private String opDescription;
    private String opName;
    private Date opTime;
    private long orgID;
    private Long userID;
    private String clientIP;
    private String clientType;

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public void setOrgID(long orgID) {
        this.orgID = orgID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    @Override
    public String toString() {
        return "AppLogInfo[" + bizAppID + "/" + bizObjID + " " + opName + ": " + opDescription + ", org " + orgID
                + ", user " + userID + ", " + opTime + ", " + clientType + "@" + clientIP + "]";
    }
}
