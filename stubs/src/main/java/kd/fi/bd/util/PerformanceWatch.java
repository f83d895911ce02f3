// Stand-in for the host platform (its other module, fi.bd): PerformanceWatch, written from its callers.
package kd.fi.bd.util;

/** A stopwatch over named steps; show gives each step's time. */
public class PerformanceWatch {
    private final StringBuilder steps = new StringBuilder();
    private final String name;
    private String step;
    private long start;

    public PerformanceWatch(Class<?> owner, String name, boolean enable) {
        this.name = owner.getSimpleName() + "." + name;
    }

    public void start(String step) {
        this.step = step;
        this.start = System.currentTimeMillis();
    }

    public void stop() {
        if (step != null) {
            steps.append(step).append(": ").append(System.currentTimeMillis() - start).append(" ms; ");
            step = null;
        }
    }

    public String show() {
        return name + " " + steps;
    }
}
