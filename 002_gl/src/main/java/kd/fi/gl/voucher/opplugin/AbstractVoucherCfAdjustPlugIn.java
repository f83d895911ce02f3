/*
 * Base for operations that change the cash flow items on voucher entries. Inside the operation
 * transaction it reloads every selected voucher in full from storage by primary key, lets the
 * subclass set the items on those reloaded objects, then saves them. The reload is needed because
 * onPreparePropertys asks for only four header fields, and the reloaded vouchers are the ones that
 * get changed and saved. A save failure is rethrown as a business exception, with the subclass's
 * message in front.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 凭证现金流量（补充资料）调整类操作基类：事务中重新加载凭证，交子类改写分录的现金流量后保存
 */
public abstract class AbstractVoucherCfAdjustPlugIn extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds org, book type, period and status to the fields loaded for the operation;
        // beginOperationTransaction itself reads only the primary keys.
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("booktype");
        e.getFieldKeys().add("period");
        e.getFieldKeys().add("billstatus");
    }

    /**
     * Sets the cash flow items of the vouchers' entries.
     */
    protected abstract void setCf(DynamicObject[] vouchers);

    /**
     * Text put in front of the save error's message when saving fails; the two are joined with no
     * separator, so any separator belongs at the end of this text.
     */
    protected abstract String getFailMessage();

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Keeps the keys in the same order as the data entities; for example, three selected
        // vouchers give an id array of three elements.
        Object[] ids = new Object[e.getDataEntities().length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = e.getDataEntities()[i].getPkValue();
        }
        // Loads complete gl_voucher objects, entries included, because setCf edits entry fields
        // that the operation's own entities were not asked to load.
        DynamicObject[] vouchers = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("gl_voucher"));
        setCf(vouchers);
        try {
            SaveServiceHelper.save(vouchers);
        } catch (Exception ex) {
            // Any exception from the save becomes a KDBizException, so the caller sees the
            // subclass's message followed by the cause's message.
            throw new KDBizException(getFailMessage() + ex.getMessage());
        }
    }

    /**
     * The vouchers already archived (an archive record of type 1 exists).
     */
    protected Set<Long> getArchivedVocuher(Set<Long> voucherIds) {
        Set<Long> archived = new HashSet<>();
        // Selects the rows of aef_acelre whose billid is one of the ids and whose type is "1".
        // Each matching billid goes into the result, and the set collapses duplicate rows. Ids
        // with no such row are left out.
        QueryServiceHelper.query("aef_acelre", "billid", new QFilter("billid", "in", voucherIds).and("type", "=", "1").toArray())
                .forEach(x -> archived.add(x.getLong("billid")));
        return archived;
    }
}
