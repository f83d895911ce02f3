/*
 * Edits a reciprocal opening entry. On new data it reads a serialized AccountBookInfo from the
 * "book" show parameter and stores it in the page cache. It fills org, book type, account table
 * and base currency, enables the account field only if a reciprocal-check account exists, and
 * presets account, assist group, currency and dates from the parameters. afterBindData gets the
 * book from the cache, or looks it up from org and book type, and caches it again. When the
 * entry's currency equals the base currency, it hides the foreign amount and sets a page-cache
 * flag that makes propertyChanged copy the local amount into the foreign amount. initImportData
 * resolves imported account numbers to ids for each org and book-type pair.
 */
package kd.fi.gl.init;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.util.AssgrpDetailF7Handler;
import kd.fi.gl.util.GLUtil;

/**
 * 互转期初录入插件
 * 
 *
 */
public class ReciprocalInitEdit extends AbstractBillPlugIn {
    /**
     * Page-cache key; the shown code only ever writes "true" to it, in afterBindData.
     */
    private static final String IS_SAME_CURRENCY = "isSameCurrency";

    /**
     * 1.参数带过来会计主体，账簿类型
     * 2.找到会计主体下的启用账簿
     * 3.存储起来，后面别的方法拿
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setBookInfoRefValue();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FlexEdit flex = this.getControl("assgrp");
        flex.registerBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                // A new handler is created on each selection from the current model.
                AssgrpDetailF7Handler handler = new AssgrpDetailF7Handler(getModel());
                handler.handleAssgrpDetail(e);
            }
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty prop = e.getProperty();
        String key = prop.getName();
        // Only the first entry of the change set is read.
        Object value = e.getChangeSet()[0].getNewValue();
        switch (key) {
            case ("account"): {
                // Passes true when an account is set, so assgrp is enabled then and disabled when
                // the account is cleared.
                handleAccountNull(value != null);
                break;
            }
            case ("amountlocal"): {
                String isSame = (String) getPageCache(IS_SAME_CURRENCY);
                // With the same currency the hidden foreign amount mirrors the local one; for
                // example, a local amount of 1000 sets amountfor to 1000.
                if ("true".equals(isSame)) {
                    getModel().setValue("amountfor", value);
                }
                break;
            }
        }
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        List<Map<String, Object>> data = e.getSourceDataList();
        // 会计主体-账簿key,转入转出科目number集合
        Map<String, Set<String>> searchMap = new HashMap<>();
        Map<String, AccountBookInfo> bookInfoMap = new HashMap<>();
        for (Map<String, Object> map : data) {
            Map<String, String> accountMap = (Map<String, String>) map.get("account");
            Map<String, String> orgMap = (Map<String, String>) map.get("org");
            Map<String, String> bookTypeMap = (Map<String, String>) map.get("booktype");
            // Rows missing account, org or book type are skipped in both passes and left
            // unchanged.
            if (accountMap == null || orgMap == null || bookTypeMap == null) {
                continue;
            }
            String orgNumber = orgMap.get("number");
            String btNumber = bookTypeMap.get("number");
            String acctNumber = accountMap.get("number");
            String key = orgNumber + "-" + btNumber; // 会计主体-账簿key
            if (searchMap.containsKey(key)) {
                searchMap.get(key).add(acctNumber);
            } else {
                // 获取账簿类型对应启用的账簿
                AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgNumber, btNumber);
                if (bookInfo == null) {
                    continue; // 无启用账簿的会计主体-账簿不做处理
                }
                bookInfoMap.put(key, bookInfo);
                Set<String> acctSet = new HashSet<>();
                acctSet.add(acctNumber);
                searchMap.put(key, acctSet);
            }
        }
        Map<String, Long> resultMap = new HashMap<>(); // 转入转出科目Id 集合
        for (Map.Entry<String, Set<String>> entry : searchMap.entrySet()) {
            String key = entry.getKey();
            AccountBookInfo bookInfo = bookInfoMap.get(key);
            Set<String> acctSet = entry.getValue();
            List<QFilter> filters = new ArrayList<>();
            // The account query is limited to the reciprocal-account F7 filters for the book's org
            // and account table, plus the collected numbers.
            ReciprocalInitUtils.addReciprocalAccountF7Filter(filters, bookInfo.getOrgId(), bookInfo.getAccountTableId(), true);
            filters.add(new QFilter("number", "in", acctSet));
            DataSet ds = QueryServiceHelper.queryDataSet(this.getPluginName() + "initImportData", "bd_accountview", "id,number",
                    filters.toArray(new QFilter[0]), null);
            try {
                if (ds != null) {
                    for (Row row : ds) {
                        Long id = row.getLong("id");
                        String number = row.getString("number");
                        // The stored key is the org-book key followed directly by the account
                        // number, for example "1001-01" + "6001" = "1001-016001"; the next loop
                        // builds the same string.
                        resultMap.put(key + number, id);
                    }
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }
        for (Map<String, Object> map : data) {
            Map<String, Object> accountMap = (Map<String, Object>) map.get("account");
            Map<String, String> orgMap = (Map<String, String>) map.get("org");
            Map<String, String> bookTypeMap = (Map<String, String>) map.get("booktype");
            if (accountMap == null || orgMap == null || bookTypeMap == null) {
                continue;
            }
            String orgNumber = orgMap.get("number");
            String btNumber = bookTypeMap.get("number");
            String acctNumber = (String) accountMap.get("number");
            String key = orgNumber + "-" + btNumber + acctNumber;
            Long id = resultMap.get(key);
            // When no id is found, or the id is 0, the imported account id is left as it was.
            if (id != null && id != 0) {
                accountMap.put("id", id); // 重设科目Id
            }
        }
    }

    private void handleAccountNull(boolean isNull) {
        this.getView().setEnable(isNull, new String[] {"assgrp"});
    }

    /**
     * 设置是否可以录入此科目：列表过滤互转核算项目为true的，再结合账簿的科目表过滤，如果exists，true，否则false
     */
    private Boolean setAccountEnable() {
        // Reads the book from the page cache, so "book" must be cached first; setBookInfoRefValue
        // does this just before calling this method.
        AccountBookInfo bookInfo = this.getAccountBookCache();
        BasedataEdit accountEdit = this.getControl("account");
        List<QFilter> accountFilter = accountEdit.getQFilters();
        // getQFilters may return null, so an empty list is used instead.
        accountFilter = accountFilter ==null ? new ArrayList<>() : accountFilter;
        if (bookInfo != null) {
            // Without a cached book, only the accheck condition applies, so a matching account in
            // any account table enables the field.
            accountFilter.add(new QFilter("accounttable", "=", bookInfo.getAccountTableId()));
        }
        accountFilter.add(new QFilter("accheck", "=", true));
        // 互转核算项目
        Boolean existReciprocal = QueryServiceHelper.exists("bd_accountview", accountFilter.toArray(new QFilter[0]));
        this.getView().setEnable(existReciprocal, new String[]{"account"});
        return existReciprocal;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 账簿
        IDataModel model = getModel();
        AccountBookInfo bookInfo = this.getAccountBookCache();
        Long currencyId = (Long) model.getValue(GLField.id_("currency"));
        // When the page cache has no book, it is looked up from the org and book type ids on the
        // model.
        if (bookInfo == null) {
            Long orgId = (Long) model.getValue(GLField.id_("org"));
            Long bookTypeId = (Long) model.getValue(GLField.id_("booktype"));
            bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        }
        // 再校验一次
        if (bookInfo == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请维护账簿信息。", "ReciprocalInitEdit_0", "fi-gl-formplugin", new Object[0]));
            return;
        }
        // 缓存账簿信息
        String bookInfoStr = GLUtil.toSerializedString(bookInfo);
        // The book is cached again so that later getAccountBookCache calls in this page find it.
        setPageCache("book", bookInfoStr);
        if (currencyId.equals(bookInfo.getBaseCurrencyId())) {
            this.getView().setVisible(false, new String[] {"amountfor"});
            setPageCache(IS_SAME_CURRENCY, "true");
        }
    }

    private void setPageCache(String key, String value) {
        getPageCache().put(key, value);
    }

    private void setBookInfoRefValue() {
        FormShowParameter formShowParam = this.getView().getFormShowParameter();
        // The parameter must be a string produced by GLUtil.toSerializedString; if it is absent, a
        // warning is shown and no fields are preset.
        String bookInfoStr = (String) formShowParam.getCustomParam("book"); // 接受新增的参数(账簿信息)
        if (bookInfoStr == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请维护账簿信息。", "ReciprocalInitEdit_0", "fi-gl-formplugin", new Object[0]));
            return;
        }
        // The book is cached before setAccountEnable runs, because that method reads it from the
        // cache.
        setPageCache("book", bookInfoStr);
        IDataModel model = getModel();
        AccountBookInfo bookInfo = (AccountBookInfo) GLUtil.fromSerializedString(bookInfoStr);
        model.setValue("org", bookInfo.getOrgId());
        model.setValue("booktype", bookInfo.getBookTypeId());
        model.setValue("accounttable", bookInfo.getAccountTableId());
        model.setValue("curlocal", bookInfo.getBaseCurrencyId());
        Long acctId = ObjectConverter.convert(formShowParam.getCustomParam("account"), Long.class);
        Long currencyId = ObjectConverter.convert(formShowParam.getCustomParam("currency"), Long.class);
        Long assgrpId = ObjectConverter.convert(formShowParam.getCustomParam("assgrp"), Long.class);
        Boolean existReciprocal = setAccountEnable();
        // If no reciprocal account exists, the passed account is ignored and both account and
        // assgrp stay disabled.
        if (existReciprocal) {
            model.setValue("account",acctId);
            boolean notNull = acctId != null;
            // The assist group is cleared when no account id was passed.
            model.setValue("assgrp", notNull ? assgrpId : null);
            handleAccountNull(notNull);
        } else {
            handleAccountNull(existReciprocal);
        }
        if (currencyId != null) {
            model.setValue("currency",currencyId);
        }
        Date date = ObjectConverter.convert(formShowParam.getCustomParam("date"), Date.class);
        // 去掉时间部分，只保留日期
        try {
            if (date != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // Formatting and then parsing as yyyy-MM-dd drops the time part, so noon on a day
                // becomes midnight of that day in the default time zone.
                date = sdf.parse(sdf.format(date));
                model.setValue("bizdate", date);
                model.setValue("deadlinedate", date);
            }
        } catch (ParseException e) {
            // A parse failure is rethrown as a KDBizException whose message is the localized
            // prefix followed by the parser message.
            throw new KDBizException(String.format("%1$s%2$s", ResManager.loadKDString("新增携带日期转换错误: ", "ReciprocalInitEdit_1", "fi-gl-formplugin", new Object[0]), e.getMessage()));
        }
    }

    private String getPageCache(String key) {
        return this.getPageCache().get(key);
    }

    private AccountBookInfo getAccountBookCache() {
        // Returns null when nothing is cached; both callers check for null.
        String book = (String) getPageCache("book");
        if (book != null) {
            return (AccountBookInfo) GLUtil.fromSerializedString(book);
        }
        return null;
    }
}
