/*
 * Decides whether a business system may reverse a period close by checking the general-ledger
 * books linked to its organisation. check reads the book registration of the business application
 * and picks a getter from what that registration defines. It then collects the linked ledger
 * account book ids and fails if any of them has closed the given period. A book counts as closed
 * when its current period is later than that period and the period is not one of its open periods.
 * The single shared instance holds no state.
 */
package kd.fi.gl.closeperiod;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.service.GLAccountBookService;
import kd.fi.gl.util.GLUtil;

public class GlCloseStateAntiCloseChecker implements IAntiCloseChecker {
    private static final String GL = "gl";

    private static final String BIZ_SYSTEM_CLOSE_STATUS = "BizSystemCloseStatus";

    public static final GlCloseStateAntiCloseChecker instance = new GlCloseStateAntiCloseChecker();

    private GlCloseStateAntiCloseChecker() {
    }

    @Override
    public boolean enable(String bizAppCode, String subBizAppCode, Long orgId) {
        // Enablement reads the BizSystemCloseStatus check item of the gl application for the sub
        // business code and organisation. bizAppCode is not used here.
        return ClosePeriodUtils.getCheckItemEnable(GL, subBizAppCode, orgId, BIZ_SYSTEM_CLOSE_STATUS);
    }

    @Override
    public AnitCloseCheckResult check(String bizFormId, String bizAppId, String bookTypeField, long orgId, String bizBookType, long periodId) {
        AnitCloseCheckResult anitCloseCheckResult = new AnitCloseCheckResult();
        anitCloseCheckResult.setSuccess(true);

        // The registration decides which getter finds the linked ledger books. bizBookType is
        // passed as 0 when empty; otherwise it goes through Long.parseLong, which throws on
        // non-numeric text.
        BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(bizAppId);
        // 获取业务系统组织，业务账簿关联的GL账簿
        Set<Long> accountBookIds = GLAccountBookGetterFactory.getAccountBookGetter(bookRegisterInfo)
                                                             .getGLAccountBook(bookRegisterInfo, orgId, StringUtils.isEmpty(bizBookType) ? 0L : Long.parseLong(bizBookType));

        // With no linked books, the result stays successful and no book query runs.
        if (CollectionUtils.isNotEmpty(accountBookIds) && existsClosedGLBook(accountBookIds, periodId)) {
            anitCloseCheckResult.setResultMessage(ResManager.loadKDString("存在关联总账账簿当期已结账，业务系统不允许反结账", "GlCloseStateAntiCloseChecker_0", "fi-gl-common"));
            anitCloseCheckResult.setSuccess(false);
        }
        return anitCloseCheckResult;
    }

    private boolean existsClosedGLBook(Set<Long> accountBookIds, long periodId) {
        // Loads the org, book type and current period of each linked book for the period
        // comparisons below.
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "org.id, bookstype.id, curperiod.id",
            new QFilter("id", QCP.in, accountBookIds).toArray());
        // comparePeriod greater than 0 keeps books whose current period is after periodId. For
        // example, a book at period 6 is kept when checking period 5.
        List<DynamicObject> closedGLBooks = books.stream()
                                                 .filter(x -> ClosePeriodUtils.comparePeriod(x.getLong("curperiod.id"), periodId) > 0)
                                                 .collect(Collectors.toList());
        // 再排除其中该期间仍为未结账期间的账簿
        Iterator<DynamicObject> iterator = closedGLBooks.iterator();
        while (iterator.hasNext()) {
            DynamicObject book = iterator.next();
            // A book is removed only when one of its open periods compares equal to periodId. A
            // book with no open periods, or none matching, stays counted as closed.
            List<Long> openPeriodIds = GLUtil.getOpenPeriod(book.getLong("org.id"), book.getLong("bookstype.id"));
            if (openPeriodIds.isEmpty() || !openPeriodIds.stream()
                                                         .anyMatch(x -> ClosePeriodUtils.comparePeriod(x, periodId) == 0)) {
                continue;
            }
            iterator.remove();
        }

        return !closedGLBooks.isEmpty();
    }

    private interface IGLAccountBookGetter {
        Set<Long> getGLAccountBook(BookRegisterInfo bookRegisterInfo, Long bizOrgId, Long bizBookTypeId);
    }

    /**
     * With no book entity, the getter searches by organisation. With a book entity but no
     * book-type field, it finds the business book by organisation. Otherwise it matches both
     * organisation and book type.
     */
    private static class GLAccountBookGetterFactory {
        public static IGLAccountBookGetter getAccountBookGetter(BookRegisterInfo bookRegisterInfo) {
            // 没有业务账簿，直接根据业务组织查
            if (StringUtils.isEmpty(bookRegisterInfo.getBookEntityId())) {
                return new GetAccountBookByBizOrg();
            }
            // 业务账簿不包含业务账簿类型，根据业务组织联查
            if (StringUtils.isEmpty(bookRegisterInfo.getBookTypeFieldOnBookEntity())) {
                return new GetAccountBookByBizBookWithoutBookType();
            }
            return new GetAccountBookByBizBook();
        }
    }

    /**
     * 根据业务组织获取账簿，业务账簿不存在的情况
     */
    private static class GetAccountBookByBizOrg implements IGLAccountBookGetter {
        @Override
        public Set<Long> getGLAccountBook(BookRegisterInfo bookRegisterInfo, Long bizOrgId, Long bizBookTypeId) {
            // There is no business book entity, so 0 is passed as the business book id together
            // with the organisation id.
            return GLAccountBookService.queryGlAccountBook(BizAppServiceHelp.getAppIdByAppNumber(bookRegisterInfo.getBizApp()), 0L, bizOrgId);
        }
    }

    /**
     * 根据业务账簿获取账簿，业务账簿类型不存在的情况
     */
    private static class GetAccountBookByBizBookWithoutBookType implements IGLAccountBookGetter {
        @Override
        public Set<Long> getGLAccountBook(BookRegisterInfo bookRegisterInfo, Long bizOrgId, Long bizBookTypeId) {
            // The business book is looked up by organisation only. If none is found, the result is
            // an empty set, so no ledger book can block the reversal.
            DynamicObject bizBook = BusinessDataServiceHelper.loadSingle(bookRegisterInfo.getBookEntityId(),
                "id",
                new QFilter(bookRegisterInfo.getOrgFieldOnBookEntity(), QCP.equals, bizOrgId).toArray());
            if (bizBook == null) {
                return Collections.emptySet();
            }
            // The business book's primary key is passed, with 0 in place of the organisation.
            return GLAccountBookService.queryGlAccountBook(BizAppServiceHelp.getAppIdByAppNumber(bookRegisterInfo.getBizApp()), (Long)bizBook.getPkValue(), 0L);
        }
    }

    /**
     * 根据业务账簿获取账簿，业务账簿类型存在的情况
     */
    private static class GetAccountBookByBizBook implements IGLAccountBookGetter {
        @Override
        public Set<Long> getGLAccountBook(BookRegisterInfo bookRegisterInfo, Long bizOrgId, Long bizBookTypeId) {
            // Both the organisation field and the book-type field must match. bizBookTypeId is 0
            // when check received an empty bizBookType.
            DynamicObject bizBook = BusinessDataServiceHelper.loadSingle(bookRegisterInfo.getBookEntityId(),
                "id",
                new QFilter(bookRegisterInfo.getOrgFieldOnBookEntity(), QCP.equals, bizOrgId)
                                                                    .and(bookRegisterInfo.getBookTypeFieldOnBookEntity(), QCP.equals, bizBookTypeId)
                    .toArray());
            if (bizBook == null) {
                return Collections.emptySet();
            }
            return GLAccountBookService.queryGlAccountBook(BizAppServiceHelp.getAppIdByAppNumber(bookRegisterInfo.getBizApp()), (Long)bizBook.getPkValue(), 0L);
        }
    }

}
