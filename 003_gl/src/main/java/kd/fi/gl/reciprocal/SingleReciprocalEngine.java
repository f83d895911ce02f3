/*
 * Runs one write-off pass for a scheme and task, as a Runnable. Both constructors build a
 * ReciprocalContext from the scheme and set the task on it; the two-argument form passes false for
 * simulation. On each run, freshly created logic units act in turn on the one shared context, so
 * later units see whatever earlier units changed.
 */
package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.List;

public class SingleReciprocalEngine implements Runnable {
    protected ReciprocalContext context;

    public SingleReciprocalEngine(ReciprocalScheme scheme, RcpTask task) {
        context = new ReciprocalContext(scheme, false);
        context.setCurTask(task);
    }

    public SingleReciprocalEngine(ReciprocalScheme scheme, RcpTask task, boolean bIsSimulate) {
        context = new ReciprocalContext(scheme, bIsSimulate);
        context.setCurTask(task);
    }

    @Override
    public void run() {
        // 初始化执行逻辑单元
        List<AbstractReciprocalLogicUnit> lstLogicUnits = createLogicUnits();
        for (AbstractReciprocalLogicUnit logicUnit : lstLogicUnits) {
            logicUnit.doAction(context);
        }
    }

    /**
     * The order is fixed: voucher-against, then negative-voucher, then equal-amount write-off. The
     * unequal-amount unit is appended last, and only when the scheme's isEquaCanVerfi is false.
     */
    private List<AbstractReciprocalLogicUnit> createLogicUnits() {
        ReciprocalScheme scheme = context.getScheme();
        List<AbstractReciprocalLogicUnit> lstLogicUnits = new ArrayList<>();
        lstLogicUnits.add(new VchAgainstWriteOffLogicUnit());
        lstLogicUnits.add(new NegativeVoucherWriteOffLogicUnit());
        lstLogicUnits.add(new AmtEqlWriteOffLogicUnit());
        if (!scheme.isEquaCanVerfi()) {
            lstLogicUnits.add(new AmtNoEqlWriteOffLogicUnit());
        }

        return lstLogicUnits;
    }
}
