// Stand-in for the host platform: ProgressBar, written from its callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/** A progress bar: while started, each tick asks the listeners for the progress. */
public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int percent;
    public void addProgressListener(ProgresssListener l) { listeners.add(l); }
    public void start() { running = true; }
    public void stop() { running = false; }
    public boolean isRunning() { return running; }
    public void setPercent(int percent) { this.percent = percent; }
    public int getPercent() { return percent; }
    /** One tick of the client's timer: onProgress on the listeners; returns the progress they set. */
    public int tick() {
        ProgressEvent e = new ProgressEvent(this);
        for (ProgresssListener l : new ArrayList<>(listeners)) l.onProgress(e);
        percent = e.getProgress();
        return percent;
    }
}
