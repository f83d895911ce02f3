// Stand-in for the host platform: ExportProgress, written from its callers.
package kd.bos.mvc.export;

import java.util.Map;

public interface ExportProgress {
    void feedbackProgress(int total, int complete);
    void feedbackCustData(Map<String, Object> data);
    void complete();
}
