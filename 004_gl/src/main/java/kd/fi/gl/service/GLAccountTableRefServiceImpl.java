/*
 * Applies enabling and disabling of an account-table mapping to an organisation's account books.
 * enable and disable first choose the books: when the old and new table ids are equal, every book
 * of the organisation on that table; otherwise the books returned by GLAccountRefUtil for the date
 * and mapping. For each chosen book, AccountBookVersion applies the change first, then every
 * service in GL_SERVICE is called with the same book, date and mapping. The two check methods
 * validate the same arguments and return either an empty CheckResult or the check part of the
 * GLAccountRefUtil result.
 */
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.CheckResult;
import kd.bos.ext.fi.accountref.IAccountTableRefService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accountref.bookversion.AccountBookVersion;
import kd.fi.gl.accountref.utils.GLAccountRefUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.service.accountref.IGLAccountRefService;
import kd.fi.gl.util.QFBuilder;

public class GLAccountTableRefServiceImpl implements IAccountTableRefService {
    
    /**
     * Static list shared by all instances; enable and disable call its entries in list order once
     * per book, after that book's version change.
     */
    private static List<IGLAccountRefService> GL_SERVICE = new ArrayList<>();

    @Override
    public void enable(long orgId, Date enableDate, AccountTableRef accountIdRef) {
        // Null arguments are rejected with a localized GLException before any query runs, so
        // nothing has been changed when this throws.
        if (Objects.isNull(enableDate)) {
            throw new GLException(GLErrorCode.common, new Object[]{ResManager.loadKDString("参数启用日期不存在", "GLAccountTableRefServiceImpl_0", "fi-gl-mservice", new Object[0])});
        }
        if (Objects.isNull(accountIdRef)) {
            throw new GLException(GLErrorCode.common, new Object[]{ResManager.loadKDString("参数科目对照关系不存在", "GLAccountTableRefServiceImpl_1", "fi-gl-mservice", new Object[0])});
        }

        List<AccountBookInfo> books = null;
        // The branch depends only on whether the mapping keeps the same table id: equal ids take
        // every book on that table, differing ids defer the choice to GLAccountRefUtil.
        if (accountIdRef.getNewAccountTableId() == accountIdRef.getOldAccountTableId()) {
            // 科目表未变化时，取该组织使用此科目表的全部账簿
            books = getBooks(orgId, accountIdRef.getOldAccountTableId());
        } else {
            // Only the book list of this result is used here; the matching check result is what
            // enableCheck returns.
            GLAccountRefUtil.AccountBookCheckResult enableableAccountBook = GLAccountRefUtil.getEnableableAccountBook(orgId, enableDate, accountIdRef);
            books = enableableAccountBook.getBooks();
        }
        for (AccountBookInfo bookInfo : books) {
            // A new AccountBookVersion is built per book, with the same date and mapping passed to
            // every book.
            AccountBookVersion accountBookVersion = new AccountBookVersion(bookInfo, enableDate,  accountIdRef);
            accountBookVersion.enable();
            for (IGLAccountRefService accountRefService : GL_SERVICE) {
                accountRefService.enable(bookInfo, enableDate, accountIdRef);
            }

        }
    }

	@Override
	public CheckResult enableCheck(long orgId, Date enableDate, AccountTableRef accountIdRef) {
        if (Objects.isNull(enableDate)) {
            throw new GLException(GLErrorCode.common, new Object[]{ResManager.loadKDString("参数启用日期不存在", "GLAccountTableRefServiceImpl_0", "fi-gl-mservice", new Object[0])});
        }
        if (Objects.isNull(accountIdRef)) {
            throw new GLException(GLErrorCode.common, new Object[]{ResManager.loadKDString("参数科目对照关系不存在", "GLAccountTableRefServiceImpl_1", "fi-gl-mservice", new Object[0])});
        }

        if (accountIdRef.getOldAccountTableId() == accountIdRef.getNewAccountTableId()) {
            // An unchanged table yields an empty CheckResult without consulting GLAccountRefUtil.
            return new CheckResult();
        }

        GLAccountRefUtil.AccountBookCheckResult enableableAccountBook = GLAccountRefUtil.getEnableableAccountBook(orgId, enableDate, accountIdRef);

        return enableableAccountBook.getCheckResult();
	}

	@Override
	public void disable(long orgId, Date disableDate, AccountTableRef accountIdRef) {
        if (Objects.isNull(disableDate)) {
            throw new GLException(GLErrorCode.common, new Object[]{ResManager.loadKDString("参数反启用日期不存在", "GLAccountTableRefServiceImpl_2", "fi-gl-mservice", new Object[0])});
        }
        if (Objects.isNull(accountIdRef)) {
            throw new GLException(GLErrorCode.common, new Object[]{ResManager.loadKDString("参数科目对照关系不存在", "GLAccountTableRefServiceImpl_1", "fi-gl-mservice", new Object[0])});
        }
        List<AccountBookInfo> books = null;
        if (accountIdRef.getNewAccountTableId() == accountIdRef.getOldAccountTableId()) {
            // 科目表未变化时，取该组织使用此科目表的全部账簿
            books = getBooks(orgId, accountIdRef.getOldAccountTableId());
        } else {
            // Disabling picks its books through the disable-specific selector, mirroring the
            // enable path.
            GLAccountRefUtil.AccountBookCheckResult enableableAccountBook = GLAccountRefUtil.getDisableableAccountBook(orgId, disableDate, accountIdRef);
            books = enableableAccountBook.getBooks();
        }
        for (AccountBookInfo bookInfo : books) {
            AccountBookVersion accountBookVersion = new AccountBookVersion(bookInfo, disableDate,  accountIdRef);
            accountBookVersion.disable();
            for (IGLAccountRefService accountRefService : GL_SERVICE) {
                accountRefService.disable(bookInfo, disableDate, accountIdRef);
            }
        }
    }

	@Override
	public CheckResult disableCheck(long orgId, Date disableDate, AccountTableRef accountIdRef) {
        if (Objects.isNull(disableDate)) {
            throw new GLException(GLErrorCode.common, new Object[]{ResManager.loadKDString("参数反启用日期不存在", "GLAccountTableRefServiceImpl_2", "fi-gl-mservice", new Object[0])});
        }
        if (Objects.isNull(accountIdRef)) {
            throw new GLException(GLErrorCode.common, new Object[]{ResManager.loadKDString("参数科目对照关系不存在", "GLAccountTableRefServiceImpl_1", "fi-gl-mservice", new Object[0])});
        }

        if (accountIdRef.getOldAccountTableId() == accountIdRef.getNewAccountTableId()) {
            //科目表未变化时，直接返回空的检查结果
            return new CheckResult();
        }

        GLAccountRefUtil.AccountBookCheckResult enableableAccountBook = GLAccountRefUtil.getDisableableAccountBook(orgId, disableDate, accountIdRef);

        return enableableAccountBook.getCheckResult();
	}

    /**
     * Loads primary keys of every account book with this organisation and account table and wraps
     * each one in an AccountBookInfo. When no book matches, the list is empty and the callers'
     * loops do nothing.
     */
    private static List<AccountBookInfo> getBooks(long orgId, long accountTableId) {
        QFBuilder qfBuilder = new QFBuilder("org", "=", orgId);
        qfBuilder.add("accounttable", "=", accountTableId);
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("gl_accountbook", qfBuilder.toArray(), null, -1);
        List<AccountBookInfo> result = new ArrayList<>(primaryKeys.size());
        for (Object pk : primaryKeys) {
            // Each key is turned into a long through its string form, so every key must print as a
            // plain integer or parseLong throws.
            result.add(new AccountBookInfo(Long.parseLong(pk.toString())));
        }
        return result;
    }
}
