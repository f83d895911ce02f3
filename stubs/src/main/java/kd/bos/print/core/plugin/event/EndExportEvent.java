// Stand-in for the host platform: EndExportEvent, written from its callers.
package kd.bos.print.core.plugin.event;

/** The end of a print export; the attachment says which form it printed. */
public class EndExportEvent {
    /** What was printed. */
    public static class PrtAttach {
        private final String formId;
        public PrtAttach(String formId) { this.formId = formId; }
        public String getFormId() { return formId; }
    }
    private final PrtAttach prtAttach;
    public EndExportEvent(String formId) { this.prtAttach = new PrtAttach(formId); }
    public PrtAttach getPrtAttach() { return prtAttach; }
}
