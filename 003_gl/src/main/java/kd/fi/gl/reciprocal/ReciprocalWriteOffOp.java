/*
 * Reads the write-off scope from the operation's option variables and turns it into
 * ReciprocalScheme objects, then runs ReciprocalEngine on them inside the operation's transaction.
 * Schemes are loaded for the chosen accounts and the first chosen currency. Chosen accounts that
 * no loaded scheme covers are gathered into one extra scheme with a null write-off mode. Every
 * scheme then receives the same book, period range and page filters. Engine failures surface as
 * KDBizException, and a false result becomes an exception carrying a message read from the
 * write-off cache.
 */
package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;

/**
 * reciprocal_writeoff of gl_reci_autowriteoff: builds the write-off schemes from the scope the write-off screens put
 * in the option variables (org, booktype, accounttable, periods, Base64 id lists...) and runs the engine on them.
 */
public class ReciprocalWriteOffOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        OperateOption option = getOption();
        // Long.valueOf throws NumberFormatException when "org" or "booktype" is missing or not
        // numeric, so the operation stops before any scheme is built.
        Long orgId = Long.valueOf(option.getVariableValue("org"));
        Long bookType = Long.valueOf(option.getVariableValue("booktype"));
        // The auto write-off screen passes no account table: the book's current one.
        Long acctTable = option.containsVariable("accounttable") ? Long.valueOf(option.getVariableValue("accounttable"))
                : AccSysUtil.getBookFromAccSys(orgId, bookType).getAccountTableId();
        List<Long> masterIds = SerializationUtils.deSerializeFromBase64(option.getVariableValue("accountmater"));
        List<Long> currencies = SerializationUtils.deSerializeFromBase64(option.getVariableValue("currency"));
        // Only the first currency narrows the loaded schemes: [7, 9] loads with 7, while a null or
        // empty list loads with 0.
        Long currencyId = currencies == null || currencies.isEmpty() ? 0L : currencies.get(0);
        List<ReciprocalScheme> schemes = ReciprocalUtils.loadRcpSchemes(orgId, acctTable, masterIds, currencyId);
        // Accounts no scheme names go into a default scheme, as the screens go on with the default scheme.
        Set<Long> rest = new LinkedHashSet<>(masterIds);
        // Strips each scheme's accounts from the chosen set. For example, chosen [1, 2, 3] with
        // one scheme covering [1] leaves [2, 3] for the default scheme; the LinkedHashSet keeps
        // page order and drops duplicate ids.
        schemes.forEach(s -> rest.removeAll(s.getAccountList()));
        if (!rest.isEmpty()) {
            ReciprocalScheme scheme = new ReciprocalScheme();
            scheme.setOrg(orgId);
            scheme.setWriteOffMode(null);
            scheme.setAccountList(new ArrayList<>(rest));
            // Unlike the loaded schemes, the default scheme carries the whole currency list, not
            // only the first currency.
            scheme.setCurrencyList(currencies == null ? new ArrayList<>() : new ArrayList<>(currencies));
            schemes.add(scheme);
        }
        Collection<Long> assgrps = SerializationUtils.deSerializeFromBase64(option.getVariableValue("assgrp"));
        Collection<Long> reciIds = SerializationUtils.deSerializeFromBase64(option.getVariableValue("reciIds"));
        // These settings overwrite whatever the loaded schemes carried, so the engine sees one
        // book and one period range across all schemes.
        for (ReciprocalScheme scheme : schemes) {
            scheme.setBookType(bookType);
            scheme.setAccountTableId(acctTable);
            // A missing "startperiod" or "endperiod" variable leaves that bound null.
            scheme.setStartPeriod(option.containsVariable("startperiod") ? Long.valueOf(option.getVariableValue("startperiod")) : null);
            scheme.setEndPeriod(option.containsVariable("endperiod") ? Long.valueOf(option.getVariableValue("endperiod")) : null);
            // The write-off type is 1 only when "autoByPage" is exactly "1", otherwise 0.
            scheme.setWriteOffType("1".equals(option.getVariableValue("autoByPage")) ? 1 : 0);
            scheme.setAccountListFromPage(masterIds);
            // Each scheme gets its own HashSet, so schemes never share one set; a null list stays
            // null.
            scheme.setAssgrpIdList(assgrps == null ? null : new HashSet<>(assgrps));
            scheme.setReciprocalIdList(reciIds == null ? null : new HashSet<>(reciIds));
            scheme.setVchQFilterFromPage((QFilter) SerializationUtils.deSerializeFromBase64(option.getVariableValue("vchQFilter")));
            // Boolean.parseBoolean yields false for null or for any text other than "true" in any
            // letter case.
            scheme.setManualWriteoff(Boolean.parseBoolean(option.getVariableValue("manualWriteoff")));
            scheme.setTimeService(option.getVariableValue("ITimeService"));
            scheme.setUserService(option.getVariableValue("IUserService"));
        }
        Boolean ok;
        try {
            ok = new ReciprocalEngine(schemes, RequestContext.get()).call();
        } catch (Exception e) {
            // A KDBizException is rethrown unchanged so its message reaches the user; any other
            // exception is wrapped under systemError.
            throw e instanceof KDBizException ? (KDBizException) e : new KDBizException(e, BosErrorCode.systemError);
        }
        // False when an earlier run of the org and book type still holds the lock: the engine cached why.
        if (!ok) {
            // The cache key joins org id and book type as text: org 100 with book type 2 reads
            // "1002errMsg".
            throw new KDBizException(CacheHelper.getDistributeCache(CacheModule.writeoff).get(orgId + "" + bookType + "errMsg"));
        }
    }
}
