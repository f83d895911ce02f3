/*
 * Base for voucher status operations. A static table maps operation keys to IVoucherService
 * lambdas that set status, user and time fields. A subclass names its action, and inside the
 * operation transaction that service is applied to every voucher, and the modifier and modify time
 * are stamped. onPreparePropertys loads the header fields these steps touch. Two static helpers
 * serve other callers: one removes vouchers that are no longer staged from the staged-voucher
 * index, and one reads the cash flow item ids of stored vouchers.
 */
package kd.fi.gl.voucher.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.voucher.TempVoucherService;
import kd.fi.gl.voucher.IVoucherService;

/**
 * 凭证状态类操作（提交、审核、反审核、过账）的操作插件基类：事务开始时按操作对每张凭证执行凭证服务
 */
public abstract class AbstractVoucherServicePlugIn extends AbstractOperationServicePlugIn {

    /**
     * Header fields every status operation loads; they cover what the services below set, plus
     * modifier and modifytime written in beginOperationTransaction.
     */
    private static final List<String> BASE_PROPERTYS = Arrays.asList("billno", "org", "booktype", "period", "billstatus", "ispost",
            "isreverse", "sourcetype", "submitter", "auditor", "auditdate", "poster", "posttime", "modifier", "modifytime");

    /**
     * Shared by all instances; it is filled once in the static block and only read afterwards,
     * keyed by the values getVoucherAction returns.
     */
    private static final Map<String, IVoucherService> SERVICES = new HashMap<>(8);

    static {
        // Submit sets status B and the submitter to the current user, with no time stamp; the
        // three submit keys below share this one instance.
        IVoucherService submit = (v, option) -> {
            v.set("billstatus", "B");
            setUser(v, "submitter", null);
        };
        SERVICES.put("submit", submit);
        SERVICES.put("submitStandrad", submit);
        SERVICES.put("submitReverse", submit);
        // Audit sets status C and stamps both the auditor and the audit date.
        SERVICES.put("audit", (v, option) -> {
            v.set("billstatus", "C");
            setUser(v, "auditor", "auditdate");
        });
        // Antiaudit puts the status back to B and clears the auditor reference, its id and the
        // audit date.
        SERVICES.put("antiaudit", (v, option) -> {
            v.set("billstatus", "B");
            v.set("auditor", null);
            v.set("auditor_id", 0L);
            v.set("auditdate", null);
        });
        // Post sets ispost and stamps the poster and post time; billstatus is left as it is.
        SERVICES.put("post", (v, option) -> {
            v.set("ispost", Boolean.TRUE);
            setUser(v, "poster", "posttime");
        });
    }

    /**
     * Writes the current user id to the field's _id property; for example, userField submitter
     * sets submitter_id. A null timeField skips the time stamp.
     */
    private static void setUser(DynamicObject v, String userField, String timeField) {
        long userId = RequestContext.get().getCurrUserId();
        v.set(userField + "_id", userId);
        if (timeField != null) {
            v.set(timeField, new Date());
        }
    }

    /**
     * The voucher operation: submit, audit, antiaudit, post.
     */
    protected abstract String getVoucherAction();

    /**
     * The service that applies the operation to the voucher.
     */
    public IVoucherService getService(DynamicObject voucher) {
        // The voucher argument is not used here, so every voucher of one operation gets the same
        // service; a subclass can override this to choose per voucher.
        return getServiceImpl(getVoucherAction());
    }

    /**
     * An unknown name, such as an action missing from the static table, throws a business
     * exception instead of returning null.
     */
    protected IVoucherService getServiceImpl(String name) {
        IVoucherService service = SERVICES.get(name);
        if (service == null) {
            throw new KDBizException("no voucher service: " + name);
        }
        return service;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().addAll(BASE_PROPERTYS);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Applies the action, then stamps the modifier and modify time on every voucher, so each
        // status change also counts as a modification.
        for (DynamicObject voucher : e.getDataEntities()) {
            getService(voucher).execute(voucher, getOption());
            voucher.set("modifier_id", RequestContext.get().getCurrUserId());
            voucher.set("modifytime", new Date());
        }
    }

    /**
     * Removes from the staged-voucher index the vouchers that are no longer staged (status A).
     */
    public static void updateTempVoucherIndex(DynamicObject[] vouchers) {
        // Sized for the case where no voucher is staged.
        List<Long> notStaged = new ArrayList<>(vouchers.length);
        for (DynamicObject voucher : vouchers) {
            // Skips staged vouchers (status A) and vouchers whose id is 0; for example, statuses
            // A, B and C with ids 1, 2 and 3 give [2, 3].
            if (!"A".equals(voucher.getString("billstatus")) && voucher.getLong("id") != 0L) {
                notStaged.add(voucher.getLong("id"));
            }
        }
        // The index service is called only when there is something to delete.
        if (!notStaged.isEmpty()) {
            TempVoucherService.deleteByIds(notStaged.toArray(new Long[0]));
        }
    }

    /**
     * The main and supplementary cash flow items of the stored vouchers' entries, by voucher.
     */
    public static Map<Long, Set<Long>> getNewCfIds(List<Long> voucherIds) {
        // Puts an empty set in first for every requested id, so a voucher with no entries or no
        // cash flow items still appears, with an empty set.
        Map<Long, Set<Long>> result = new HashMap<>(voucherIds.size());
        voucherIds.forEach(id -> result.put(id, new HashSet<>()));
        // Returns one row per entry, holding the voucher id and that entry's main and
        // supplementary item ids.
        QueryServiceHelper.query("gl_voucher", "id,entries.maincfitem maincf,entries.suppcfitem suppcf", new QFilter("id", "in", voucherIds).toArray())
                .forEach(x -> {
                    Set<Long> cfIds = result.computeIfAbsent(x.getLong("id"), k -> new HashSet<>());
                    cfIds.add(x.getLong("maincf"));
                    cfIds.add(x.getLong("suppcf"));
                    // Removes 0 after each row, so 0 never stays in a set; for example, entries
                    // (main 5, supp 0) and (main 7, supp 5) give {5, 7}.
                    cfIds.remove(0L);
                });
        return result;
    }
}
