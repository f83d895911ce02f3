/*
 * Deletes initial balance rows and records each deletion as a logical-delete row.
 * onPreparePropertys makes sure the key fields are loaded. The validator added in onAddValidators
 * rejects the whole batch once the book has ended initialization. endOperationTransaction then
 * saves, for every deleted row, a new gl_initbalance object built by
 * InitBalanceSaveOp.createDeletedInitBalance with isdeleted set.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.InitBalance;

public class InitBalanceDeleteOp extends AbstractOperationServicePlugIn
{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e)
    {
        // These fields must be loaded because createDeletedInitBalance copies them, together with
        // every common assist key, into the marker rows.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("booktype");
        fieldKeys.add("account");
        fieldKeys.add("accounttable");
        fieldKeys.add("assgrp");
        fieldKeys.add("measureunit");
        fieldKeys.add("currency");
        fieldKeys.add("curlocal");
        fieldKeys.addAll(ComAssistTable.getMaxCommonAssistKeys());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e)
    {
        // 结束初始化后禁止删除
        e.getValidators().add(new AbstractValidator()
        {
            @Override
            public void validate()
            {
                boolean isEndInit = false;
                // 只取第一条数据判断账簿是否已结束初始化
                if(dataEntities.length > 0)
                {
                    // The batch is treated as one book: org and book type come from the first row
                    // only, and a book that cannot be loaded counts as not ended.
                    ExtendedDataEntity dataEntity = dataEntities[0];
                    DynamicObject obj = dataEntity.getDataEntity();
                    long org = obj.getLong(InitBalance.id_("org"));
                    long booktype = obj.getLong(InitBalance.id_("booktype"));
                    DynamicObject book = AccSysUtil.loadSingleBook(org, booktype, "isendinit");
                    isEndInit = book != null && book.getBoolean("isendinit");
                }

                // When the book has ended initialization, every row in the batch gets the error,
                // not just the first.
                if(isEndInit)
                {
                    Stream.of(dataEntities).forEach(dataEntity -> addErrorMessage(dataEntity,
                            ResManager.loadKDString("已结束初始化，不允许删除", "InitBalanceDeleteOp_0", "fi-gl-opplugin", new Object[0])));
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e)
    {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Markers are collected first and then written with a single save call.
        List<DynamicObject> saveDeleteds = new ArrayList<>(dataEntities.length);
        for(DynamicObject dataEntity : dataEntities)
        {
            // 构造新的值
            DynamicObject newDynObj = InitBalanceSaveOp.createDeletedInitBalance(dataEntity);
            saveDeleteds.add(newDynObj);
        }
        SaveServiceHelper.save(saveDeleteds.toArray(new DynamicObject[0]));
    }
}
