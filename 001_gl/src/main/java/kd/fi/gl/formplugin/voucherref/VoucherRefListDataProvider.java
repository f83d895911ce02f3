/*
 * Extends the voucher list data provider so that each page of main-book vouchers also carries
 * selected fields of its related voucher in a management book. getData loads the page through the
 * parent, takes the organization from the first row and finds that organization's main and
 * management account books. It then maps source voucher ids to destination ids through
 * gl_voucher_relation, loads those destination vouchers, registers "ref"-prefixed properties on
 * the row type and copies the values across. setManageBookTypeId must be called before getData,
 * because the management book lookup and the destination voucher query both filter on it, and
 * orgId is shared state that getData writes and the lookups read.
 */
package kd.fi.gl.formplugin.voucherref;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.formplugin.voucher.VoucherListDataProvider;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.util.QFBuilder;

public class VoucherRefListDataProvider extends VoucherListDataProvider {
    /**
     * Supplies the entity name and organization field keys used in getData to load the first
     * voucher's organization.
     */
    private VoucherSchema schema = new VoucherSchema();

    /**
     * Set in getData from the page's first row; every later lookup for that page (books,
     * destination vouchers) uses this single organization.
     */
    private long orgId;
    /**
     * Stays 0 until setManageBookTypeId is called; it selects both the management account book and
     * the destination vouchers.
     */
    private long manageBookTypeId;

    public VoucherRefListDataProvider(IFormView view) {
        super(view);
    }

    protected void setManageBookTypeId(long manageBookTypeId) {
        this.manageBookTypeId = manageBookTypeId;
    }

    /**
     * Each name is read from the destination voucher and written to the row under "ref" plus the
     * name. The same list is used as the select fields when loading destination vouchers.
     */
    private static final String[] VOUCHER_FIELDS = {
            "period",
            "bookeddate",
            "vouchertype",
            "billno",
            "vdescription",
            "localcur",
            "debitlocamount"//很多指标字段需要判断小数位数，同步金额所在字段是debitlocamount
    };

    private static final String REF_PREFIX = "ref";
    private static final String ACCOUNT_TYPE = "accounttype";

    /**
     * For example "billno" becomes "refbillno".
     */
    private static String getRefVoucherFiledKey(String voucherKey) {
        return REF_PREFIX + voucherKey;
    }

    @Override
    public List<ListField> getVisibleSelectFieldList() {
        // Fills in a missing fieldProp from the return entity type, using the text before the
        // first dot: "refvouchertype.name" is looked up as "refvouchertype". After getData
        // registers the ref properties and resets the return type, those columns can resolve.
        List<ListField> visibleSelectFieldList = super.getVisibleSelectFieldList();
        for (ListField listField : visibleSelectFieldList) {
            IDataEntityProperty fieldProp = listField.getFieldProp();
            if (null == fieldProp) {
                String propertyKey = listField.getFieldName().split("\\.")[0];
                IDataEntityProperty prop = getProp(propertyKey);
                if (null != prop) {
                    listField.setFieldProp(prop);
                }
            }
        }
        return visibleSelectFieldList;
    }

    private IDataEntityProperty getProp(String propertyKey) {
        QueryBuilder queryBuilder = getQueryBuilder();
        // Before a query builder exists there is no type to search, so the field keeps no
        // property.
        if (null == queryBuilder) {
            return null;
        }
        DynamicObjectType entityType = queryBuilder.getReturnEntityType();
        return entityType.getProperties().get(propertyKey);
    }

    /**
     * Copies each ref property definition from the query entity type onto the row type dt. Keys
     * already on dt, or absent from the entity type, are skipped, so calling this for every page
     * registers each key at most once.
     */
    private void registerRefPorperty(DynamicObjectType dt) {
        IDataEntityType entityType = getQueryBuilder().getEntityType();
        //注册property
        for (String selectField : VOUCHER_FIELDS) {
            String propertyKey = getRefVoucherFiledKey(selectField);
            if (dt.getProperty(propertyKey) == null) {
                IDataEntityProperty property = entityType.getProperties().get(propertyKey);
                if (null == property) {
                    continue;
                }
                if (property instanceof DynamicSimpleProperty) {
                    try {
                        // A clone is registered rather than the entity type's own property
                        // instance; clone failure is wrapped in a KDException.
                        DynamicSimpleProperty simpleProperty = (DynamicSimpleProperty) property.clone();
                        dt.registerSimpleProperty(simpleProperty);
                    } catch (CloneNotSupportedException e) {
                        throw new KDException(e, new ErrorCode("VOUCHER_REFLIST_ERROR", ResManager.loadKDString("类型克隆失败", "VoucherRefListDataProvider_0", "fi-gl-formplugin", new Object[0])));
                    }
                } else if (property instanceof DynamicComplexProperty) {
                    try {
                        DynamicComplexProperty complexProperty = (DynamicComplexProperty) property.clone();
                        dt.registerComplexProperty(complexProperty);
                        //如果是基础资料的话，refIdProp需要填充字段属性才能取值
                        if (complexProperty instanceof BasedataProp) {
                            BasedataProp basedataProp = (BasedataProp) complexProperty;
                            IDataEntityProperty refIdProp = basedataProp.getRefIdProp();
                            dt.registerSimpleProperty((DynamicSimpleProperty) refIdProp);
                        }
                    } catch (CloneNotSupportedException e) {
                        throw new KDException(e, new ErrorCode("VOUCHER_REFLIST_ERROR", ResManager.loadKDString("类型克隆失败", "VoucherRefListDataProvider_0", "fi-gl-formplugin", new Object[0])));
                    }
                }
            }
        }
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection vouchers = super.getData(start, limit);
        // An empty page has no first row to read the organization from, so it is returned
        // unchanged.
        if (vouchers.isEmpty()) return vouchers;

        orgId = BusinessDataServiceHelper.loadSingleFromCache(((DynamicObject) vouchers.get(0)).getPkValue(), schema.entity, schema.org.toFullName()).getLong(schema.org.toStringWithID());
        List<Long> voucherIds = (List<Long>) vouchers.parallelStream().map(x -> x.getLong("id")).collect(Collectors.toList());
        //根据凭证id关联出管理报告的凭证，{srcvoucherid,destvoucherid}
        Map<Long, Long> voucherRelation = getVoucherRelation(voucherIds);
        // With no relations (or no main or management book) the page is returned without ref
        // fields.
        if (voucherRelation.isEmpty()) {
            return vouchers;
        }
        //凭证关系对应的关联管理报告凭证，{id}
        Collection<Long> refVoucherIds = voucherRelation.values();
        //{id,..}
        Map<Object, DynamicObject> refVouchers = getRefVouchers(refVoucherIds);
        if (refVouchers.isEmpty()) {
            return vouchers;
        }
        //注册动态属性
        registerRefPorperty(vouchers.getDynamicObjectType());
        //更新返回实体类型
        getQueryBuilder().setReturnEntityType(vouchers.getDynamicObjectType());
        //设置字段属性的值
        for (DynamicObject voucher : vouchers) {
            Long destVoucherId = voucherRelation.get(voucher.getLong("id"));
            // Rows without a relation, or whose destination voucher was filtered out, keep their
            // ref fields unset.
            if (null == destVoucherId) {
                continue;
            }
            DynamicObject destVoucher = refVouchers.get(destVoucherId);
            if (null == destVoucher) {
                continue;
            }
            for (String key : VOUCHER_FIELDS) {
                voucher.set(getRefVoucherFiledKey(key), destVoucher.get(key));
            }
        }
        getQueryResult().setCollection(vouchers);
        //为同步金额建formatprovider，缺失所在币别的精度会造成小数位数不正常
        List<FmtField> fmtFields = getQueryResult().getNumberFormatProvider().getFmtFields();
        String key = getRefVoucherFiledKey("debitlocamount");
        FmtField fmtField = new FmtField(vouchers.getDynamicObjectType().getProperty(key)
                , key
                , getRefVoucherFiledKey("localcur"));
        fmtField.setControlFieldKey(getRefVoucherFiledKey("localcur"));
        fmtFields.add(fmtField);
        getQueryResult().setNumberFormatProvider(new NumberFormatProvider(fmtFields, vouchers));

        return vouchers;
    }

    /**
     * Returns 0 when the organization has no book whose book type is the main-book account type;
     * getVoucherRelation treats 0 as "no relations".
     */
    private Long getMainBookId() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", orgId);
        qfBuilder.add("bookstype.accounttype", "=", AccountBooksType.MAIN_BOOK.getValue());
        DynamicObject mainBook = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "id", qfBuilder.toArray());
        return mainBook == null ? 0L : mainBook.getLong("id");
    }

    private Long getManageBookId() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", orgId);
        qfBuilder.add("bookstype", "=", manageBookTypeId);
        DynamicObject manageBook = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "id", qfBuilder.toArray());
        return manageBook == null ? 0L : manageBook.getLong("id");
    }

    /**
     * Keeps only relations from the main book to the management book for the given source ids. If
     * one source id has several rows, the merge keeps whichever comes last in iteration order:
     * rows 1→7 then 1→9 give 1→9.
     */
    private Map<Long, Long> getVoucherRelation(Collection<Long> voucherIds) {
        Long mainBookId = getMainBookId();
        if(mainBookId == 0L){
            return Collections.emptyMap();
        }
        Long manageBookId = getManageBookId();
        if(manageBookId == 0L){
            return Collections.emptyMap();
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("srcbook", "=", mainBookId);
        qfBuilder.add("destbook", "=", manageBookId);
        qfBuilder.add("srcvoucherid", "in", voucherIds);
        Map<Object, DynamicObject> relations = BusinessDataServiceHelper.loadFromCache("gl_voucher_relation", String.join(",", "srcvoucherid", "destvoucherid"), qfBuilder.toArray());
        return relations.values().stream().collect(Collectors.toMap(x -> x.getLong("srcvoucherid"), x -> x.getLong("destvoucherid"), (oldVal, newVal) -> newVal));
    }

    /**
     * Result is keyed by primary key. The extra org and booktype filters drop any destination id
     * that does not belong to this organization's management book type.
     */
    private Map<Object, DynamicObject> getRefVouchers(Collection<Long> refVoucherIds) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", orgId);
        qfBuilder.add("booktype", "=", manageBookTypeId);
        qfBuilder.add("id", "in", refVoucherIds);
        return BusinessDataServiceHelper.loadFromCache("gl_voucher", String.join(",", VOUCHER_FIELDS), qfBuilder.toArray());
    }

    /**
     * Ignores the entity argument and always reports the main book type, so the base list is built
     * on main-book vouchers.
     */
    @Override
    protected Long getBookTypeID(String entity) {
        return AccSysUtil.getMainBookTypeId();
    }
}
