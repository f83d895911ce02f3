/*
 * Runs the submit operation for general-ledger vouchers. Before the transaction it sets or clears
 * audit, cashier and posting details according to the "vchstatus" option. When the transaction
 * ends it processes reciprocal records, writes carry-over logs, refills entry period fields,
 * updates the ai tables for source type "4" vouchers and starts a distributed transaction that
 * registers the submit service for them. After the transaction it runs write-offs and raises CDC
 * events. On return it adds the deficit errors gathered by a validator and releases the locks in
 * the map shared with VoucherSubmitValidator.
 */
package kd.fi.gl.voucher.opplugin;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.ext.fi.lock.IShareLock;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.sdk.exception.BeginDtxException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.indexing.constant.CDCRecOperationTypeEnum;
import kd.fi.bd.indexing.integrator.CDCServiceGLIntegrator;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.ImrVoucherUtil;
import kd.fi.gl.voucher.IVoucherService;
import kd.fi.gl.voucher.VoucherEntryRedundantService;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;
import kd.fi.gl.voucher.dtxservice.VoucherIdsParam;
import kd.fi.gl.voucher.util.VoucherFieldKeyListProxy;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.validate.ReverseVoucherSubmitValidator;
import kd.fi.gl.voucher.validate.VoucherSubmitDeficitValidator;
import kd.fi.gl.voucher.validate.VoucherSubmitValidator;

public class VoucherSubmitOp extends AbstractVoucherServicePlugIn {

    private static final Log logger = LogFactory.getLog(VoucherSubmitOp.class);

    // 预加载具体字段
    private static final List<String> ALL_PREPARE_PROPERTYS = ImmutableList
        .of("createtime", "modifytime", "posttime", "bookeddate", "bizdate", "auditdate", "creator",
            "submitter", "auditor", "cashier", "poster", "modifier", "attachment", "book", "booktype",
            "localcur",
            "creditlocamount", "debitlocamount", "ischeck", "ispost", "isreverse", "mainstatus", "period",
            "sourcetype", "suppstatus", "sourcebill", "sourcebilltype", "sendnotice", "vouchertype",
            "vdescription");

    private static final String CLOUD_ID = "fi", APP_ID = "gl";

    /**
     * Shared with VoucherSubmitValidator, which receives this map when validators are added;
     * onReturnOperation releases every entry.
     */
    private final Map<String, IShareLock> locks = new HashMap<>(1);

    /**
     * Passed to VoucherSubmitDeficitValidator, so it holds whatever that validator collects;
     * onReturnOperation copies the entries into the operation result.
     */
    private List<ValidationErrorInfo> errorInfos = new ArrayList(1);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The extra keys are added first, so the proxy built from the list in the next step
        // already contains them.
        e.getFieldKeys().addAll(ALL_PREPARE_PROPERTYS);
        e.setFieldKeys(VoucherFieldKeyListProxy.getProxyInstance(e.getFieldKeys(), billEntityType));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //操作参数中存在isCfAdjust,且为"true"时,则不需要校验
        if (getOption().containsVariable("isCfAdjust") && "true"
                .equals(getOption().getVariableValue("isCfAdjust"))) {
            // No validators are added here, so the submit, reverse and deficit checks are all
            // skipped and the lock map is not handed to any validator.
            return;
        }
        e.getValidators().add(new VoucherSubmitValidator(locks));
        e.getValidators().add(new ReverseVoucherSubmitValidator());
        e.getValidators().add(new VoucherSubmitDeficitValidator(errorInfos));//科目赤字规则
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        //操作参数中带有sysvoucher时不追加赤字校验错误信息
        if (!getOption().containsVariable("sysvoucher")) {
            //赤字校验错误信息添加到操作返回结果
            if (!errorInfos.isEmpty()) {
                // Collects the primary keys that already have an error in the result, to tell
                // deficit-only vouchers apart from those that failed elsewhere.
                List<Object> successPkValues = new ArrayList<>(errorInfos.size());
                for (OperateErrorInfo operateErrorInfo : e.getOperationResult().getAllErrorInfo()) {
                    successPkValues.add(operateErrorInfo.getPkValue());
                }
                errorInfos.forEach(errorInfo -> {
                    e.getOperationResult().addErrorInfo(errorInfo);
                    // A deficit error is always added, but its key also goes into the success ids
                    // when it is not "0" and has no other error. For example, if 1001 has only a
                    // deficit error, it is reported and still counted as a success; if 1002 also
                    // failed another check, only the error is added.
                    if (!"0".equals(errorInfo.getPkValue().toString()) && !successPkValues
                            .contains(errorInfo.getPkValue())) {
                        e.getOperationResult().getSuccessPkIds().add(errorInfo.getPkValue());
                    }
                });
            }

        }

        super.onReturnOperation(e);
        // Locks are released after the parent finishes building the result, so they are held for
        // the whole operation.
        for (Map.Entry<String, IShareLock> lock : locks.entrySet()) {
            lock.getValue().release();
        }
    }

    @Override
    public IVoucherService getService(DynamicObject o) {
        IVoucherService i;
        // Reverse vouchers are handled by the "submitReverse" implementation and all others by
        // "submitStandrad".
        if (o.getBoolean("isreverse")) {
            i = getServiceImpl("submitReverse");
        } else {
            i = getServiceImpl("submitStandrad");
        }
        return i;
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Runs after the parent's begin step and inside the transaction, so the field changes are
        // saved together with the submit.
        autoPost(dataEntities);
    }

    private void autoPost(DynamicObject[] dataEntitys) {
        // The status match ignores case. "C" marks the voucher audited and clears cashier and
        // posting; "P" marks it audited, checked and posted. Any other value, or no option at all,
        // clears audit and posting.
        if (getOption().containsVariable("vchstatus")) {
            String status = getOption().getVariableValue("vchstatus");
            for (DynamicObject dyn : dataEntitys) {
                if ("C".equalsIgnoreCase(status)) {
                    setAuditInfo(dyn);
                    clearCashInfo(dyn);
                    clearPostInfo(dyn);
                } else if ("P".equalsIgnoreCase(status)) {
                    setAuditInfo(dyn);
                    setCheckInfo(dyn);
                    setPostInfo(dyn);
                } else {
                    clearAuditInfo(dyn);
                    clearPostInfo(dyn);
                }
            }
        } else {
            for (DynamicObject dyn : dataEntitys) {
                clearAuditInfo(dyn);
                clearPostInfo(dyn);
            }
        }
    }


    private void setAuditInfo(DynamicObject dyn) {
        // The bill status is always set to "C", but the auditor and audit date are filled only
        // when no auditor is set, so an existing auditor is kept.
        dyn.set("billstatus", "C");
        if (dyn.getDynamicObject("auditor") == null) {
            dyn.set("auditor", RequestContext.get().getCurrUserId());
            // Both the reference field and its id field get the current user id, so the two stay
            // in step.
            dyn.set(GLField.id_("auditor"), RequestContext.get().getCurrUserId());
            dyn.set("auditdate", new Date());
        }

    }

    private void setCheckInfo(DynamicObject dyn) {
        // Only a voucher whose ischeck is "b" becomes "c". Any other value has its cashier cleared
        // instead of being marked checked.
        if (dyn.getString("ischeck").equals("b")) {
            dyn.set("ischeck", "c");
            //出纳为空就设置当前用户为出纳
            if (dyn.getDynamicObject("cashier") == null) {
                dyn.set("cashier", RequestContext.get().getCurrUserId());
                dyn.set(GLField.id_("cashier"), RequestContext.get().getCurrUserId());
            }
        } else {
            clearCashInfo(dyn);
        }
    }

    private void setPostInfo(DynamicObject dyn) {
        // Posting is always flagged, while the poster and post time are filled only when no poster
        // is set.
        dyn.set("ispost", true);
        //过账人为空就设置当前用户为过账人
        if (dyn.getDynamicObject("poster") == null) {
            dyn.set("poster", RequestContext.get().getCurrUserId());
            dyn.set(GLField.id_("poster"), RequestContext.get().getCurrUserId());
            dyn.set("posttime", new Date());
        }
    }

    private void clearAuditInfo(DynamicObject dyn) {
        dyn.set("auditor", null);
        // The id field is reset to 0 rather than null, matching how an empty reference id is
        // stored here.
        dyn.set(GLField.id_("auditor"), 0L);
        dyn.set("auditdate", null);
    }

    private void clearPostInfo(DynamicObject dyn) {
        dyn.set("poster", null);
        dyn.set(GLField.id_("poster"), 0L);
        dyn.set("posttime", null);
    }

    private void clearCashInfo(DynamicObject dyn) {
        dyn.set("cashier", null);
        dyn.set(GLField.id_("cashier"), 0L);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        //处理往来记录
        Set<Long> vchIdSet = Arrays.stream(e.getDataEntities()).map(x -> x.getLong("id")).collect(Collectors.toSet());
        ReciprocalUtils.processReciprocalRecord(vchIdSet);
        // 来源类型为c且加载了分录的凭证写入结转日志
        if (Arrays.stream(e.getDataEntities()).anyMatch(dyn -> "c".equals(dyn.getString("sourcetype")))) {
            // Only the first entity's type is checked for loaded "entries"; the log is written
            // only when entries were loaded.
            if (e.getDataEntities()[0].getDynamicObjectType().getProperties().get("entries") != null) {
                BalanceCarryOverUtils.writeLog(e.getDataEntities(), getOption());
            }
        }

        // 凭证局部加载子表+修改凭证期间 需要重新填充entry.period的冗余字段
        List<DynamicObject> periodChangedVouchers = Arrays.asList(e.getDataEntities()).stream().filter(VoucherEntryRedundantService.isChangedPeriod).collect(
                Collectors.toList());
        // Narrows the period-changed vouchers to those loaded without all of their sub-tables;
        // only these get their entry period fields rebuilt.
        Set<DynamicObject> partLoadAndPeriodVouchers = VoucherEntryRedundantService.filterPartlyLoadVouchers(periodChangedVouchers);
        if(!partLoadAndPeriodVouchers.isEmpty()){
            logger.info("voucher_partly_load_with_period_change id: {}, reinit entry period field.", partLoadAndPeriodVouchers.stream().map(x -> x.getLong("id")).collect(Collectors.toList()));
            VoucherEntryRedundantService.checkAndUpdateVoucherRedundantInfo(partLoadAndPeriodVouchers.toArray(new DynamicObject[0]));
        }

        //更新DAP任务表和业务凭证表
        updateDapAndBizvoucher(e);

        //注册CDC事件
        CDCServiceGLIntegrator.getInstance().registerCDCChangedRecord(CDCRecOperationTypeEnum.Update, e.getDataEntities());

        //凭证提交时，开启分布式事务
        try {
            if (DebugTrace.enable()) {
                logger.info("VoucherSubmitOp_beginDtx_start.");
            }
            // Opens a global session named "submit_voucher" on the "fi" route in async mode; the
            // services registered below join this session.
            ECGlobalSession.begin("submit_voucher", DBRoute.of("fi"), true);
            ECGlobalSession.setAsync(true);
            if (DebugTrace.enable()) {
                logger.info("VoucherSubmitOp_beginDtx_start done.");
            }
        } catch (Exception bde) { // 在catch中统一捕获一下异常
            logger.error("VoucherSubmitOp_beginDtx_error: " + bde.getMessage(), bde);
            // 如果当前处于嵌套事务，则dtx抛出BeginDtxException异常
            if (bde instanceof BeginDtxException && DtxErrorCodeConstants.NEST_DTX_ERROR.getErrorCode().equals(((BeginDtxException) bde).getErrorCode().getCode())) {
                // 嵌套事务异常不抛出
            } else {
                throw bde;
            }
        }
        // When the "isdap" option is present, no submit service is registered.
        if (!getOption().containsVariable("isdap")) {
            // 来源类型为4的凭证分批注册分布式事务提交服务
            Lists.partition(Arrays.stream(e.getDataEntities()).filter(x -> "4".equals(x.get("sourcetype").toString())).collect(Collectors.toList()), 100).forEach(voucherList -> {
                // Each batch passes a map from voucher id to bill number to the service.
                Map<Long, String> ids = voucherList.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getString("billno")));
                VoucherIdsParam voucherIdsParam = new VoucherIdsParam();
                voucherIdsParam.setVchID2BillNo(ids);
                if (DebugTrace.enable()) {
                    logger.info("begin to execute DtxVoucherSubmitService on: " + ids);
                }
                ECGlobalSession.register("fi", "gl", "DtxVoucherSubmitService", voucherIdsParam);
            });
        }

        ImrVoucherUtil.insertIsomerismRelation(getOption(), e.getDataEntities());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Only the first voucher's isreverse flag is read, and the whole batch follows that
        // choice.
        if (e.getDataEntities().length > 0) {
            boolean isreverse = e.getDataEntities()[0].getBoolean("isreverse");
            if (isreverse) {
                // 反向凭证自动核销
                reverseVchAutoWriteOff(e.getDataEntities());
            }
        }

        // 执行业务流水号核销
        long startTime = System.currentTimeMillis();
        // The business-number write-off runs for every submitted voucher, and the time it takes is
        // logged in milliseconds.
        Set<Long> vchIdSet = Arrays.stream(e.getDataEntities()).map(x -> x.getLong("id"))
            .collect(Collectors.toSet());
        VoucherUtils.doWriteOffByBizNum(vchIdSet);
        logger.info("VoucherSubmitOp_doWriteOffByBizNum:{}", (System.currentTimeMillis() - startTime));

        // 发布CDC修改事件
        CDCServiceGLIntegrator.getInstance().raiseCDCEvent(CDCRecOperationTypeEnum.Update, e.getDataEntities());
    }

    /**
     * 反向凭证自动核销
     */
    private void reverseVchAutoWriteOff(DynamicObject[] dataEntities) {
        // This list grows in step 1, so step 2 searches both the submitted vouchers and their
        // source vouchers.
        List<Long> vchIds = Arrays.stream(dataEntities).map(v -> v.getLong("id"))
            .collect(Collectors.toList());

        // 1.查询原凭证id
        QFilter filter = new QFilter("targentity", "in", vchIds);
        // Looks up the source vouchers of the submitted reverse vouchers through the reverse
        // relation table.
        DataSet reverDs = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName(),
            "gl_reverserelation", "srcentity", filter.toArray(), null);
        // Try-with-resources closes the dataset even if reading a row throws.
        try (DataSet reverDsClose = reverDs) {
            while (reverDs.hasNext()) {
                Row next = reverDs.next();
                vchIds.add(next.getLong("srcentity"));
            }
        }

        // 2.查询往来记录的id、组织、账簿类型、科目表、科目等字段
        Set<Long> accCurIds = new HashSet<>(vchIds.size());
        List<Long> acctIds = new ArrayList<>(vchIds.size()),
            acctMasterIds = new ArrayList<>(vchIds.size());
        // The org, book type and account table are taken from the first matching row only; later
        // rows add just their ids and accounts.
        Long orgId = 0l, bookTypeId = 0l, accountTableId = 0l;
        filter = new QFilter("voucherid", "in", vchIds);
        // Records with status "2" are left out of the write-off.
        filter.and(new QFilter("status", "!=", "2"));
        DataSet reverDs1 = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName(),
            "gl_acccurrent", "id,org,booktype,accounttable,account.id,account.masterid",
            filter.toArray(), null);
        try (DataSet reverDs1Close = reverDs1) {
            while (reverDs1.hasNext()) {
                Row next = reverDs1.next();
                accCurIds.add(next.getLong("id"));
                acctIds.add(next.getLong("account.id"));
                acctMasterIds.add(next.getLong("account.masterid"));
                if (orgId == 0l) {
                    orgId = next.getLong("org");
                    bookTypeId = next.getLong("booktype");
                    accountTableId = next.getLong("accounttable");
                }
            }
        }

        // 3.开启对应参数的核销
        if (orgId != 0l && bookTypeId != 0l) {
            ReciprocalUtils.preciseWriteOff(orgId, bookTypeId, accountTableId, acctMasterIds,
                acctIds, accCurIds);
        }
    }

    @Override
    protected String getVoucherAction() {
        return "submit";
    }

    /**
     * 更新DAP任务表和业务凭证表中的期间及日期
     */
    private void updateDapAndBizvoucher(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Holds one row per source type "4" voucher, with period id, booked date, business date
        // and voucher id in the order of the SQL placeholders below.
        List<Object[]> bizvoucherparams = new ArrayList<>(dataEntities.length);
        List<Object[]> dapparams = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntitie : dataEntities) {
            String sourcetype = dataEntitie.getString("sourcetype");
            if ("4".equals(sourcetype)) {
                //来源类型为4的凭证
                bizvoucherparams.add(
                        new Object[]{dataEntitie.getLong("period.id"), dataEntitie.getDate("bookeddate"),
                                dataEntitie.getDate("bizdate"), dataEntitie.getLong("id")});
                // Holds period id and voucher id, matching the placeholder order of the tracker
                // update.
                dapparams.add(new Object[]{dataEntitie.getLong("period.id"), dataEntitie.getLong("id")});
            }
        }
        // Both lists grow together, so checking one of them is enough to decide whether either
        // batch update is needed.
        if (!bizvoucherparams.isEmpty()) {
            //更新业务凭证的期间和日期
            String bizvoucherSql = "update t_ai_bizvoucher set fperiodid = ?,fbookeddate = ?,fbizdate = ? where fglvoucherid = ?";
            // Both updates go to the "ai" route, separate from the "fi" route used for the
            // distributed session.
            DB.executeBatch(DBRoute.of("ai"), bizvoucherSql, bizvoucherparams);
            //更新DAP跟踪记录的期间
            String dapSql = "update t_ai_daptracker set fperiodid = ? where fvoucherid = ?";
            DB.executeBatch(DBRoute.of("ai"), dapSql, dapparams);
        }
    }
}
