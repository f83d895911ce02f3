/*
 * List plugin that calls TempVoucherService.reInit when the toolbar item keyed "reinit" is
 * clicked; it ignores all other items.
 */
package kd.fi.gl.formplugin.voucher;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.bd.service.voucher.TempVoucherService;

/**
 * 临时凭证列表插件
 */
public class TempVoucherListPlugin extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("reinit".equals(itemKey)) {
            TempVoucherService.reInit();
        }
    }
}
