// Stand-in for the host platform: AbstractOperate, written from its callers.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

/** An operation a form runs (save, submit, refresh...): its key, entity and option. */
public abstract class AbstractOperate {
    private String operateKey, entityId, permissionItemId;
    private OperateOption option = OperateOption.create();
    private IFormView view;

    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public OperateOption getOption() { return option; }
    public void setOption(OperateOption option) { this.option = option; }
    public String getPermissionItemId() { return permissionItemId; }
    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
}
