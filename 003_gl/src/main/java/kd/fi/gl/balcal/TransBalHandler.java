/*
 * Single-method callback that receives an org, a book type, a period end date, an account table id
 * and that table's reference.
 */
package kd.fi.gl.balcal;

import java.util.Date;

import kd.bos.ext.fi.accountref.AccountTableRef;

public interface TransBalHandler {

    void handle(Long orgId, Long bookTypeId, Date endPeriodEnd, Long accountTableId, AccountTableRef accountTable);
}
