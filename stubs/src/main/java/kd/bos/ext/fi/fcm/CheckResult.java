// Stand-in for the host platform: CheckResult, written from its callers.
package kd.bos.ext.fi.fcm;

import java.util.ArrayList;
import java.util.List;

/** A close-period check's answer: passed or not, its messages and the page (and its filter) to look into. */
public class CheckResult {
    private boolean isSuccess;
    private List<String> messages = new ArrayList<>();
    private String onlineViewId;
    private String onlineQueryParams;

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public String getOnlineViewId() {
        return onlineViewId;
    }

    public void setOnlineViewId(String onlineViewId) {
        this.onlineViewId = onlineViewId;
    }

    public String getOnlineQueryParams() {
        return onlineQueryParams;
    }

    public void setOnlineQueryParams(String onlineQueryParams) {
        this.onlineQueryParams = onlineQueryParams;
    }
}
