/*
 * Carries two grouping settings: an optional function that maps an AssistBalanceKey to a FastKey
 * for grouping, and a flag for skipping original currency.
 */
package kd.fi.gl.report.assistbalance;

import java.util.Optional;
import java.util.function.Function;

import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.util.FastKey;

public class GroupOptions {

    private Optional<Function<AssistBalanceKey, FastKey>> groupKeyFunc = Optional.empty();

    private boolean isSkipOriginCur = false;

    public GroupOptions() {}

    /**
     * A null function is stored as an empty Optional, as the setter also does, so getGroupKeyFunc
     * never returns null.
     */
    public GroupOptions(Function<AssistBalanceKey, FastKey> groupKeyFunc) {
        this.groupKeyFunc = Optional.ofNullable(groupKeyFunc);
    }

    public Optional<Function<AssistBalanceKey, FastKey>> getGroupKeyFunc() {
        return groupKeyFunc;
    }

    public void setGroupKeyFunc(
            Function<AssistBalanceKey, FastKey> groupKeyFunc) {
        this.groupKeyFunc = Optional.ofNullable(groupKeyFunc);
    }

    public void setSkipOriginCur(boolean skipOriginCur) {
        this.isSkipOriginCur = skipOriginCur;
    }

    public boolean isSkipOriginCur() {
        return isSkipOriginCur;
    }
}
