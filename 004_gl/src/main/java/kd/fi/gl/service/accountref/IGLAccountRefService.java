package kd.fi.gl.service.accountref;

import java.util.Date;

import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * A general ledger service told, per book, when an account table version is enabled or disabled
 * (after the book's own version record is updated).
 */
public interface IGLAccountRefService {

    void enable(AccountBookInfo bookInfo, Date enableDate, AccountTableRef accountTableRef);

    void disable(AccountBookInfo bookInfo, Date disableDate, AccountTableRef accountTableRef);
}
