// Stand-in for the host platform: AbstractPWGridCell, written from its callers.
package kd.bos.print.core.model.widget.grid;

public abstract class AbstractPWGridCell {
    private String outputText;
    public String getOutputText() { return outputText; }
    public void setOutputText(String outputText) { this.outputText = outputText; }
}
