/*
 * Closes initialization for each book in the operation. It reads the book's initial-balance rows
 * together with one extra column per common dimension of its account table. It collects the rows
 * into a BatchInitInfo bound to the start period and hands the batch to UpdateBalThread. Only
 * after that does it set the book's isendinit flag.
 */
package kd.fi.gl.opplugin;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.closeinit.BatchInitInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.CommonAssistUtil;

/**
 * 账簿结束初始化：把期初余额（gl_initbalance）写入余额表并重算以后各期的期初、累计和期末，然后标记账簿已结束初始化
 */
public class CloseInitBalanceOp extends AbstractOperationServicePlugIn {

    /**
     * Base columns of gl_initbalance. The comassistN columns are appended per book, because their
     * count depends on the account table.
     */
    private static final String INIT_FIELDS = "org,booktype,accounttable,account,assgrp,currency,measureunit,begindebitqty,begincreditqty,"
            + "begindebitlocal,begincreditlocal,begindebitfor,begincreditfor,yeardebitqty,yeardebitfor,yeardebitlocal,yearcreditqty,yearcreditfor,yearcreditlocal";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("org");
        // The book's own type property is named "bookstype". The filter below reads that property
        // and compares it with "booktype" on gl_initbalance.
        e.getFieldKeys().add("bookstype");
        e.getFieldKeys().add("startperiod");
        e.getFieldKeys().add("accounttable");
        e.getFieldKeys().add("isendinit");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new CloseInitBalanceValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject book : e.getDataEntities()) {
            int comsize = CommonAssistUtil.getComAssistValSource(book.getLong(GLField.id_("accounttable"))).size();
            StringBuilder fields = new StringBuilder(INIT_FIELDS);
            // Example: with 2 common dimensions, the fields end in ",comassist1,comassist2". With
            // 0 dimensions, only the base columns are read.
            for (int i = 1; i <= comsize; i++) {
                fields.append(",comassist").append(i);
            }
            long startPeriodId = book.getLong(GLField.id_("startperiod"));
            BatchInitInfo batch = new BatchInitInfo(comsize);
            QFilter filter = new QFilter("org", "=", book.getLong(GLField.id_("org"))).and("booktype", "=", book.getLong(GLField.id_("bookstype")));
            // The data set is closed by try-with-resources before the balance update starts.
            try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_initbalance", fields.toString(), filter.toArray(), null)) {
                for (Row row : ds) {
                    batch.add(row, startPeriodId);
                }
            }
            try {
                new UpdateBalThread(batch, book).call();
            } catch (Exception ex) {
                throw new KDBizException(ex.getMessage());
            }
            book.set("isendinit", Boolean.TRUE);
        }
    }
}
