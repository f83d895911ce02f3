/*
 * Blocks general-ledger period closing while a linked business system still has a book that has
 * not moved past the period. execute resolves the ledger book and the period, and skips all checks
 * for adjustment periods. For each business app linked to the book, RelatedBookGetterFactory picks
 * one of three getters based on how that app registered its book entity, and the getter turns the
 * linked ids into BookVO records. execute adds one message per app that has a qualifying book. Any
 * message makes the result fail; no message makes it succeed.
 */
package kd.fi.gl.closeperiod.plugin;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.gl.dao.BookDAOFactory;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.service.GLAccountBookService;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.closeperiod.ClosePeriodUtils;

/**
 * 关联业务系统确认期间检查插件
 */
public class BizSystemCloseChecker implements IClosePeriodCheckPlugin {

    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        CheckResult checkResult = new CheckResult();
        // The sub-business-app id must parse as a long. A null book skips every check, so the
        // result succeeds.
        AccountBookInfo accountBook = AccSysUtil.getBookFromAccSys(context.getOrgId(), Long.parseLong(context.getSubBizAppId()));

        Long periodId = context.getPeriodId();
        // Only the adjustment-period flag is loaded. A missing period row also skips every check.
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "isadjustperiod", new QFilter("id", "=", periodId).toArray());

        List<String> errorMsg = new ArrayList<>(5);

        // Adjustment periods are never checked, so closing one always succeeds here.
        if (accountBook != null && periodDyn != null
                && !periodDyn.getBoolean("isadjustperiod")) {
            // 1. 根据总账账簿id 得到关联业务系统 (Map<业务应用, List<账簿id>>)
            Map<String, List<Long>> bizBookMap = GLAccountBookService.queryAllBizAccountBook(accountBook.getId());
            for (Map.Entry<String, List<Long>> entry : bizBookMap.entrySet()) {
                List<Long> relatedIds = entry.getValue();

                // Apps with no linked books are skipped before the registry lookup is made.
                if (relatedIds.isEmpty()) {
                    continue;
                }

                String app = entry.getKey();
                // The registration decides in the factory which getter fits this app's book
                // entity.
                BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(app);

                // 2. 获取关联业务系统账簿信息
                Map<Long, BookVO> relatedBooks = RelatedBookGetterFactory.getRelatedBookGetter(bookRegisterInfo)
                        .getBooks(bookRegisterInfo, relatedIds);


                // 判断是否存在已结束初始化、当前期间未超过该期间的关联账簿
                if (relatedBooks.values().stream().anyMatch(x-> x != null && x.isEndInit()
                        && ClosePeriodUtils.comparePeriod(x.getCurPeriodId(), periodId) <= 0)) {

                    // This branch is reached when some non-null linked book has ended
                    // initialization and comparePeriod returns zero or less for its current period
                    // against the closing period. One match is enough, and each app adds at most
                    // one message.
                    String appName = app;
                    // Falls back to the app number when the app metadata has no name.
                    LocaleString name = EntityMetadataCache.getAppInfo(BizAppServiceHelp.getAppIdByAppNumber(app)).getName();
                    if(name != null){
                        appName = name.getLocaleValue();
                    }
                    // The localized template takes the app name as its only argument.
                    errorMsg.add(String.format(ResManager.loadKDString("总账账簿关联%1$s当前期间未结账。",
                            "BizSystemCloseChecker_0", "fi-gl-common", new Object[0]), appName));
                }
            }
        }

        // Messages are attached only on failure. A success result carries none.
        if (errorMsg.isEmpty()) {
            checkResult.setIsSuccess(true);
        } else {
            checkResult.setMessages(errorMsg);
            checkResult.setIsSuccess(false);
        }

        return checkResult;
    }

    /**
     * The order of tests matters: an app with no book entity id gets the org getter even if a book
     * type field is registered. Otherwise, a registered book type field selects the typed getter,
     * and the last case uses book type 0.
     */
    private static class RelatedBookGetterFactory {
        public static IRelatedBookGetter getRelatedBookGetter(BookRegisterInfo bookRegisterInfo) {
            if (StringUtils.isEmpty(bookRegisterInfo.getBookEntityId())) {
                return new RelatedOrgBookGetter();
            }
            if (StringUtils.isNotEmpty(bookRegisterInfo.getBookTypeFieldOnBookEntity())) {
                return new RelatedBookGetter();
            }
            return new RelatedBookWithOutBookTypeGetter();
        }
    }

    /**
     * Each getter maps linked book ids to the business system's BookVO, except the org getter,
     * which keys by org id.
     */
    private interface IRelatedBookGetter {
        Map<Long, BookVO> getBooks(BookRegisterInfo bookRegisterInfo, List<Long> relatedIds);
    }

    private static class RelatedOrgBookGetter implements IRelatedBookGetter {
        @Override
        public Map<Long, BookVO> getBooks(BookRegisterInfo bookRegisterInfo, List<Long> relatedIds) {
            // The linked ids go straight to the app's book DAO, with no book entity load in
            // between.
            Table<Long, Long, BookVO> bookTable = BookDAOFactory.getBookDAO(bookRegisterInfo.getBizApp()).query(bookRegisterInfo.getBizApp(), relatedIds, null);
            // Flattens every cell of the table and keys each book by its org id. When one org has
            // several books, the one seen later replaces the earlier one.
            return bookTable.values().stream().collect(Collectors.toMap(BookVO::getOrgId, x -> x, (o, n) -> n));
        }
    }

    private static class RelatedBookWithOutBookTypeGetter implements IRelatedBookGetter {
        @Override
        public Map<Long, BookVO> getBooks(BookRegisterInfo bookRegisterInfo, List<Long> relatedIds) {
            // The book entity has an org field but no book type field, so each linked book is
            // resolved through its org alone.
            String orgProp = bookRegisterInfo.getOrgFieldOnBookEntity();
            DynamicObject[] relatedBooks =  BusinessDataServiceHelper.load(bookRegisterInfo.getBookEntityId(),
                    orgProp + ".id", new QFilter("id", "in", relatedIds).toArray());
            // The org ids of the loaded linked books become the keys for the DAO query.
            List<Long> orgIds = Arrays.stream(relatedBooks).map(x -> x.getLong(orgProp + ".id")).collect(Collectors.toList());
            Table<Long, Long, BookVO> bookTable = BookDAOFactory.getBookDAO(bookRegisterInfo.getBizApp()).query(bookRegisterInfo.getBizApp(), orgIds, null);
            Map<Long, BookVO> result = new HashMap<>(relatedBooks.length);
            for (DynamicObject relatedBook : relatedBooks) {
                // 业务账簿无账簿类型，默认账簿类型为0
                BookVO bookVO = bookTable.get(relatedBook.getLong(orgProp + ".id"), 0L);
                // Books whose org has no table entry in column 0 are left out. For example, linked
                // book 101 with org 7 maps to the BookVO at (7, 0) under key 101.
                if (bookVO != null) {
                    result.put(relatedBook.getLong("id"), bookVO);
                }
            }
            return result;
        }
    }

    private static class RelatedBookGetter implements IRelatedBookGetter {
        @Override
        public Map<Long, BookVO> getBooks(BookRegisterInfo bookRegisterInfo, List<Long> relatedIds) {
            String orgProp = bookRegisterInfo.getOrgFieldOnBookEntity();
            String bookTypeProp = bookRegisterInfo.getBookTypeFieldOnBookEntity();
            // Loads the org and book type references of every linked id. Both are read later as
            // ".id" properties.
            DynamicObject[] relatedBooks =  BusinessDataServiceHelper.load(bookRegisterInfo.getBookEntityId(),
                    orgProp + ".id," + bookTypeProp + ".id", new QFilter("id", "in", relatedIds).toArray());
            List<Long> orgIds = Arrays.stream(relatedBooks).map(x -> x.getLong(orgProp + ".id")).collect(Collectors.toList());
            Table<Long, Long, BookVO> bookTable = BookDAOFactory.getBookDAO(bookRegisterInfo.getBizApp()).query(bookRegisterInfo.getBizApp(), orgIds, null);
            Map<Long, BookVO> result = new HashMap<>(relatedBooks.length);
            for (DynamicObject relatedBook : relatedBooks) {
                // The table row is the org id and the column is the book type id. For example,
                // linked book 101 with org 7 and type 3 maps to the entry at (7, 3). Pairs that
                // are missing are dropped from the result.
                BookVO bookVO = bookTable.get(relatedBook.getLong(orgProp + ".id"), relatedBook.getLong(bookTypeProp + ".id"));
                if (bookVO != null) {
                    result.put(relatedBook.getLong("id"), bookVO);
                }
            }
            return result;
        }

    }

}
