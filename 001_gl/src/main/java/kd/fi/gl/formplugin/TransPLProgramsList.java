/*
 * Edits nothing itself: list plugin for carry-forward schemes whose beforeDoOperation relies on
 * AbstractFinalProcessList's handling and adds no checks or cancelling of its own.
 */
package kd.fi.gl.formplugin;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

/**
 * 损益类结转方案列表界面
 *
 */
public class TransPLProgramsList extends AbstractFinalProcessList {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate abstractOperate = (AbstractOperate) args.getSource();
        String operateKey = abstractOperate.getOperateKey();
        Boolean isTest = true;
    }

}
