/*
 * Blocks deletion of an account book while data still depends on the book's organisation and book
 * type. validate walks each book in the batch and skips any book whose isbizunit flag is false.
 * For every other book it runs four independent checks on the org id and book type id: initial
 * balances, cash-flow initial data, current-account initial data, and the schemes listed in
 * EntityToCheckRef. Each failing check adds its own error, so one book can collect several errors,
 * and no state carries from one book to the next.
 */
package kd.fi.gl.opplugin;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

/**
 * 账簿数据校验包括三部分：
 * 1. 是否存在余额与现金流量初始化数据校验
 * 2. 是否存在往来余额初始化数据
 * 3. 是否存在方案
 *
 */
public class GLAccountBookDeleteValidator extends AbstractValidator {

    /**
     * Holds the entity name gl_cashflow, which validatorCashBalance queries for cash-flow initial
     * data.
     */
    private static final String GL_CASHBALANCE = "gl_cashflow";
    private static final String GL_INITACCCURRENT = "gl_initacccurrent";
    private static final String GL_RECI_INIT_STATE = "gl_reci_init_state";

    /**
     * Lists the entities whose rows tie a scheme to an org and book type, and validateRef probes
     * each one. The two-argument entries filter on the field org, while ai_vchtemplate filters on
     * createorg for the organisation.
     */
    private static final EntityOrgAcctTypeTriple[] EntityToCheckRef = {
            new EntityOrgAcctTypeTriple("gl_transplprogram", "book"),
            new EntityOrgAcctTypeTriple("gl_autotrans", "bookstype"),
            new EntityOrgAcctTypeTriple("gl_adjustexchangerate", "bookstype"),
            new EntityOrgAcctTypeTriple("gl_voucheramortacheme", "accountbooks"),
            new EntityOrgAcctTypeTriple("ai_vchtemplate", "createorg", "booktype")
    };

    @Override
    public void validate() {

        @SuppressWarnings("all")
        DistributeCache dis = new DistributeCache(CacheModule.book);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {

            DynamicObject book = dataEntity.getDataEntity();

            if (!book.getBoolean("isbizunit")) {
                continue;
            }

            long orgid = book.getDynamicObject("org").getLong("id");
            // A book with no book type is checked with id 0, so every query below then looks for
            // rows whose book type is 0.
            long booktype = Optional.ofNullable(book.getDynamicObject("bookstype")).map(r -> r.getLong("id")).orElse(0L);

            validatorBalance(dataEntity, orgid, booktype, book.getBoolean("isendinit"));
            validatorCashBalance(dataEntity, orgid, booktype, book.getBoolean("isendinitcashflow"));
            validatorACBalance(dataEntity, orgid, booktype);

            // All scheme hits for this book come back as one newline-separated text and are added
            // as a single error; an empty string means no listed entity refers to the book.
            String validateRes = validateRef(orgid, booktype);
            if (!StringUtils.isEmpty(validateRes)){
                addErrorMessage(dataEntity,validateRes);
            }

        }

    }


    /**
     * Runs one existence query per entry of EntityToCheckRef, matching the entry's org field to
     * orgid and its book-type field to booktype. It appends one message line for each entity with
     * a match. For example, if only gl_autotrans and ai_vchtemplate have rows, the result holds
     * two lines, each ending in a newline.
     */
    private String validateRef(long orgid, long booktype) {
        StringBuilder result = new StringBuilder();

        for (EntityOrgAcctTypeTriple triple : EntityToCheckRef) {
            QFilter orgFlt = new QFilter(triple.orgProp, "=", orgid),
                    bookTypeFlt = new QFilter(triple.bookTypeProp, "=", booktype);
            boolean isExist = QueryServiceHelper.exists(triple.entityProp, new QFilter[]{orgFlt, bookTypeFlt});
            if (isExist) {
                result.append(getMsgOnSchemeExist(triple.entityProp, orgid, booktype)).append("\n");
            }
        }

        return result.toString();
    }

    /**
     * Builds the message from the entity's localized display name and the number fields of the
     * cached bos_org and bd_accountbookstype records. The org number fills %1$s, the book type
     * number fills %2$s and the entity name fills %3$s.
     */
    private String getMsgOnSchemeExist(String entityProp, long orgid, long bookTypeID) {

        String localName = MetadataServiceHelper.getDataEntityType(entityProp).getDisplayName().getLocaleValue();
        String orgNumber = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org").getString("number");
        String bookTypeNumber = BusinessDataServiceHelper.loadSingleFromCache(bookTypeID, "bd_accountbookstype").getString("number");

        return String.format(ResManager.loadKDString("编码为 %1$s 的组织在编码为 %2$s 的账簿类型下存在%3$s，请删除已存在的方案后删除账簿。", "GLAccountBookDeleteValidator_5", "fi-gl-opplugin", new Object[0]), orgNumber, bookTypeNumber, localName);
    }

    /**
     * Fails the book when any gl_initbalance row exists for the org and book type, or when
     * isendinit is already set, so ending initialization blocks deletion even with no rows left.
     */
    private void validatorBalance(ExtendedDataEntity dataEntity, long orgid, long booktype, boolean isEndInit) {
        QFilter orgQF = new QFilter("org", "=", orgid);
        QFilter booktypeQF = new QFilter("booktype", "=", booktype);
        if (QueryServiceHelper.exists("gl_initbalance", new QFilter[]{orgQF, booktypeQF}) || isEndInit) {
            this.addMessage(dataEntity, ResManager.loadKDString("存在科目余额初始化数据 或 结束了科目余额初始化，不能删除账簿。",
                    "GLAccountBookDeleteValidator_3", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
        }
    }

    /**
     * Applies the same rule as validatorBalance, but to gl_cashflow rows and to the
     * isendinitcashflow flag passed in as isInitCash.
     */
    private void validatorCashBalance(ExtendedDataEntity dataEntity, long orgid, long booktype, boolean isInitCash) {
        QFilter orgQF = new QFilter("org", "=", orgid);
        QFilter booktypeQF = new QFilter("booktype", "=", booktype);
        if (QueryServiceHelper.exists(GL_CASHBALANCE, new QFilter[]{orgQF, booktypeQF}) || isInitCash) {
            this.addMessage(dataEntity, ResManager.loadKDString("存在现金流量初始化数据 或 结束了现金流量初始化，不能删除账簿。",
                    "GLAccountBookDeleteValidator_4", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
        }
    }

    /**
     * Runs both queries before testing, so the book is rejected if either current-account initial
     * rows or reconciliation init-state rows exist for the org and book type.
     */
    private void validatorACBalance(ExtendedDataEntity dataEntity, long orgid, long booktype) {
        QFilter orgQF = new QFilter("org", "=", orgid);
        QFilter booktypeQF = new QFilter("booktype", "=", booktype);
        boolean initExist = QueryServiceHelper.exists(GL_INITACCCURRENT, new QFilter[]{orgQF, booktypeQF});
        boolean stateExist = QueryServiceHelper.exists(GL_RECI_INIT_STATE, new QFilter[]{orgQF, booktypeQF});
        if (initExist || stateExist) {
            this.addMessage(dataEntity, ResManager.loadKDString("存在往来初始化数据，不能删除账簿", "GLAccountBookDeleteValidator_2", "fi-gl-opplugin", new Object[0]), ErrorLevel.Error);
        }
    }

    /**
     * Holds the entity name, organisation field and book type field that validateRef turns into
     * its two filters.
     */
    protected static class EntityOrgAcctTypeTriple {
        private final String entityProp;
        private final String orgProp;
        private final String bookTypeProp;

        public EntityOrgAcctTypeTriple(String entityProp, String orgProp, String bookTypeProp) {
            this.entityProp = entityProp;
            this.orgProp = orgProp;
            this.bookTypeProp = bookTypeProp;
        }

        /**
         * Serves entities whose organisation field is named org.
         */
        public EntityOrgAcctTypeTriple(String entityProp, String bookTypeProp) {
            this.entityProp = entityProp;
            this.orgProp = "org";
            this.bookTypeProp = bookTypeProp;
        }
    }
}
