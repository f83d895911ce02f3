/*
 * Chooses the handler by entity id: supplier, customer and material get DefaultAssistGroupImpl,
 * and every other entity gets ExtAssistGroupImpl.
 */
package kd.fi.gl.util.assistgroup;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;

public class AssistGroupFactory {
    /**
     * 核算项辅助资料处理工厂
     * @param entityId 核算项
     */
    public static IAssistGroup getGroupFactoryHandle(String entityId) {
        IAssistGroup handle = null;
        try {
            // Each call builds a new handler with empty caches, until initData supplies shared
            // maps.
            if (!"bd_supplier".equals(entityId) && !"bd_customer".equals(entityId) && !"bd_material".equals(entityId)) {
                handle = new ExtAssistGroupImpl();
            } else {
                handle = new DefaultAssistGroupImpl();
            }
            return handle;
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.systemError);
        }
    }
}
