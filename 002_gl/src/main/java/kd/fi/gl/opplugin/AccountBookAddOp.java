/*
 * Saves account books. Before the transaction, each book already in the database is compared with
 * its stored row. If the start period changed on a book that has not finished initialization, and
 * there are no initial balances or vouchers, its balance and cash-flow data are deleted. If the
 * cash-flow initial period changed, cash-flow data is cleared and the book is queued for
 * recalculation. Inside the transaction, a new book with several organizations is expanded into
 * one clone per organization, each with a fresh id. After the transaction, caches are cleared and
 * cash flow is recalculated for each queued book. reCalculateMsg carries the queue from the first
 * phase to the last.
 */
package kd.fi.gl.opplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.AccountBookUtil;

public class AccountBookAddOp extends AbstractOperationServicePlugIn {


	private static final String MASTERID = "masterid";
	private static final String VOUCHER_TYPE_ENTITY = "gl_vouchertype";
	private static final String ACCOUNT_VIEW_ENTITY = "bd_accountview";
	private static final String VOUCHER_TYPE_FIELD = "defaultvouchertype";
	private static final String ACCOUNT_VIEW_FIELD = "yearprofitacct";
	private static final Log LOGGER = LogFactory.getLog(AccountBookAddOp.class.getSimpleName());
    /**
     * Keys of the form "orgId_bookTypeId_periodId", e.g. "100_200_300". The set drops duplicate
     * keys, so each book and period is recalculated once per operation.
     */
    private Set<String> reCalculateMsg = new HashSet<>(16);

	@Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.getValidators().add(new AccountBookAddValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        for (DynamicObject obj : args.getDataEntities()) {
            // New books have no stored row to compare with, so only saved books are checked.
            if (obj.getDataEntityState().getFromDatabase()) {
                long bookId = obj.getLong("id");
                QFilter fid = new QFilter("id", "=", bookId);
                DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "isendinit,startperiod,cashinitperiod"
                		+ ", isendinitcashflow", new QFilter[] { fid });
                if ((!book.getBoolean("isendinit")) && (book.getLong("startperiod") != obj.getLong("startperiod_id"))) {
                	LOGGER.info(
							"accountbook_period_is_change:before-{},after:{}",
							obj.getLong("startperiod_id"),
							book.getLong("startperiod"));
                    long orgId = obj.getLong("org_id");
                    long bookTypeId = obj.getLong("bookstype_id");
                    QFilter forgId = new QFilter("org", "=", orgId);
					QFilter fbookTypeId = new QFilter("booktype", "=", bookTypeId);
					// The deleted-flag filter applies only to the initial-balance check. The
					// voucher check counts every voucher for the organization and book type.
					QFilter fdelQF = new QFilter("isdeleted", "=", false);
					boolean hasInit = QueryServiceHelper.exists("gl_initbalance", new QFilter[] { forgId, fbookTypeId, fdelQF });
                    boolean hasVch = QueryServiceHelper.exists("gl_voucher", new QFilter[] { forgId, fbookTypeId });
                    if (!hasVch && !hasInit) {// 没有期初和凭证才可以删除
                        DeleteServiceHelper.delete("gl_balance", new QFilter[] { forgId, fbookTypeId });
                        DeleteServiceHelper.delete("gl_cashflow", new QFilter[] { forgId, fbookTypeId });
                    } 
                }
                long cashflowPeriodid = obj.getLong(GLField.id_("cashinitperiod"));
                if (book.getLong("cashinitperiod") != cashflowPeriodid) {
                    long orgId = obj.getLong("org_id");
					long bookTypeId = obj.getLong("bookstype_id");
					QFilter forgId = new QFilter("org", "=", orgId);
					QFilter fbookTypeId = new QFilter("booktype", "=", bookTypeId);
					// 现金流量期初期间发生变化，清除现金流量
					DeleteServiceHelper.delete("gl_cashflow", new QFilter[] {forgId, fbookTypeId});
					
					// A cleared cash-flow period (0) wipes data but queues no recalculation.
					if (cashflowPeriodid != 0) {
	                   reCalculateMsg.add(String.format("%s_%s_%s", orgId, bookTypeId, cashflowPeriodid));
	                }
                    
					// A later first period removes only the initial rows flagged tabdelete.
					// Clearing the period or choosing period number 1 removes all initial
					// cash-flow rows for the book.
					if (cashflowPeriodid != 0
							&& obj.getDynamicObject("cashinitperiod").getInt("periodnumber") != 1) {
                    	// 清除现初前期间的初始数据
						QFilter deleteFilter = new QFilter("tabdelete", "=", true);
						DeleteServiceHelper.delete("gl_initcashflow", new QFilter[] {forgId, fbookTypeId, deleteFilter}); 
					} else {
                    	DeleteServiceHelper.delete("gl_initcashflow", new QFilter[] {forgId, fbookTypeId});
                    }
                }
            }
        }
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        
        List<DynamicObject> successObjs = new ArrayList<DynamicObject>(10);
        try {
            for (DynamicObject obj : args.getDataEntities()) {

                DynamicObject accountingsys = obj.getDynamicObject("accountingsys");
                // The main view of the accounting system's organization structure. Its leaf
                // organizations are collected into leafOrgIds, which decides isbizunit below.
                DynamicObject addview =
                    BusinessDataServiceHelper.loadSingle("bd_accountingsysviewsch", "id", new QFilter[] {
                        new QFilter("accountingsys", "=", accountingsys.getPkValue()), new QFilter("ismainview", "=", true)});
                Set<Long> leafOrgIds = new HashSet<Long>(100);

                try (DataSet dt =
                    QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org_structure", "org",
                        new QFilter[] {new QFilter("view", "=", addview.get("id")), new QFilter("isleaf", "=", true)}, null);) {
                    for (Row row : dt) {
                        leafOrgIds.add(row.getLong("org"));
                    }
                }
                // 获取会计主体
                DynamicObjectCollection orgObjects = (DynamicObjectCollection)obj.get("multiplechoiceorg");
                // 获取账簿类型静态数据
                DynamicObject bookStype = obj.getDynamicObject("bookstype");
                Object pkValue = obj.getPkValue();
                // Only books not yet stored are prepared here.
                if (!QueryServiceHelper.exists("gl_accountbook", new QFilter[] {new QFilter("id", "=", pkValue)})) {
                    // 批量获取ID
                    long[] newIds = DBServiceHelper.genLongIds("gl_accountbook", orgObjects.size());
                    int i = 0;
                    // The entity is edited in place here and never added to successObjs.
                    if (orgObjects.isEmpty()) {// 未录入会计主体的情况
                        Long org_id = obj.getLong("org_id");
                        Map<Long, Tuple<Boolean, Date>> localSetInfo =
                            CashflowLocalSetUtil.getLocalSetInfo(CashflowLocalSetUtil.longToSet(org_id));
                        if (localSetInfo != null && localSetInfo.get(org_id) != null) {
                            // 创建账簿时，账簿现金流量本位币取自组织
                            obj.set("localset", localSetInfo.get(org_id).item1);
                            obj.set("localsetdate", localSetInfo.get(org_id).item2);
                        }
                        // An organization that is not a leaf in the main view becomes a
                        // non-business unit, and its periods are cleared.
                        if (!leafOrgIds.contains(org_id)) {
                            obj.set("isbizunit", 0);
                            obj.set("startperiod", null);// 非独立公司也不能录入启用期间
                            obj.set("curperiod", null);
                            obj.set("cashinitperiod", null);// 跟启用期间同理
                        } else {
                            obj.set("isbizunit", 1);
                        }
                    } else {
                        for (DynamicObject org : orgObjects) {
                            // The deep clone is taken before ids are assigned. obj also receives
                            // each new id in turn, so it ends with the last id in newIds.
                            DynamicObject clone = (DynamicObject)OrmUtils.clone(obj, true, true);
                            obj.set("id", newIds[i]);
                            obj.set(MASTERID, newIds[i]);
                            clone.set("id", newIds[i]);
                            clone.set(MASTERID, newIds[i]);
                            if (!leafOrgIds.contains(((DynamicObject)org.get("fbasedataid")).getLong("id"))) {
                                clone.set("startperiod", null);
                                clone.set("curperiod", null);// 非独立公司也不能录入启用期间
                                clone.set("isbizunit", 0);
                                clone.set("cashinitperiod", null);// 跟启用期间同理
                            } else {
                                clone.set("isbizunit", 1);
                            }
                            // 获取会计主体ID
                            DynamicObject orgObj = (DynamicObject)org.get("fbasedataid");
                            // The organization id is parsed from the primary key's string form.
                            long orgId = Long.parseLong(orgObj.getPkValue().toString());
                            clone.set("org_id", orgId);
                            Map<Long, Tuple<Boolean, Date>> localSetInfo =
                                CashflowLocalSetUtil.getLocalSetInfo(CashflowLocalSetUtil.longToSet(orgId));
                            if (localSetInfo != null && localSetInfo.get(orgId) != null) {
                                // 创建账簿时，账簿现金流量本位币取自组织
                                clone.set("localset", localSetInfo.get(orgId).item1);
                                clone.set("localsetdate", localSetInfo.get(orgId).item2);
                            }
                            // 如果账簿编码为空，则需要给它拼一下
                            if (StringUtils.isBlank(obj.getString("number"))) {
                                // The temporary copy carries the organization object so the number
                                // generator can read it. Only the clone keeps the resulting
                                // number.
                                DynamicObject temp = (DynamicObject)OrmUtils.clone(clone, true, true);
                                temp.set("org", orgObj);
                                String number = AccountBookUtil.getAccountBookNumber(orgObj.getString("number"),
                                    bookStype.getString("number"), temp);
                                clone.set("number", number);// 账簿编码
                            }
                            // 默认凭证类型需要为当前组织可用的凭证类型
                            Object voucherType = obj.get(VOUCHER_TYPE_FIELD);
                            if (voucherType instanceof DynamicObject) {
                                setVoucherType(clone, orgObj, (DynamicObject)voucherType);
                            }
                            // 年结损益科目需要为当前组织可用的科目
                            Object profileAccount = obj.get(ACCOUNT_VIEW_FIELD);
                            if (profileAccount instanceof DynamicObject) {
                                setProfileAccount(clone, orgObj, (DynamicObject)profileAccount);
                            }
                            successObjs.add(clone);
                            i++;
                        }
                    }
                }
                
            }
        } catch (KDBizException exp) {
        	// Re-thrown with the same error code and the original message as the single format
        	// argument.
        	throw new KDBizException(exp.getErrorCode(), new Object[] { exp.getMessage() });
        }
        // Replacement happens only when clones exist. For example, a book with three organizations
        // is saved as three books, and the multi-organization entity itself is not saved.
        if (!successObjs.isEmpty()) {
            args.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        DynamicObject[] successObjs = args.getDataEntities();
        for (DynamicObject obj : successObjs) {
            // Cached book versions are cleared for every saved book, keyed by organization and
            // book type.
            AccSysUtil.clearAccountBookVersionsFromCache(obj.getLong("org_id"), obj.getLong("bookstype_id"));
        }
        // 现金流量重算
        for (String msg : reCalculateMsg) {
            String[] msgs = msg.split("_");
            long orgId = Long.parseLong(msgs[0]);
            long booktypeId = Long.parseLong(msgs[1]);
            // 账簿凭证最大期间
            Long vperiodId = getMaxVchPeriodId(orgId, booktypeId);
            // The range runs from the queued period to the larger of it and the latest voucher
            // period. For example, queued 300 with vouchers up to 305 gives 305. With no vouchers,
            // or a latest period of 0, the range ends at 300.
            long endperiodid = (vperiodId != null && vperiodId > Long.parseLong(msgs[2])) ? vperiodId : Long.parseLong(msgs[2]);
            // Restricting to the queued period's period type keeps periods from other calendars
            // out of the id range.
            QFilter ftypeId = new QFilter("periodtype", "=", PeriodUtil.getTypeid(Long.parseLong(msgs[2])));
            QFilter fid1 = new QFilter("id", ">=", Long.parseLong(msgs[2]));
            QFilter fid2 = new QFilter("id", "<=", endperiodid);
            DynamicObjectCollection col = QueryServiceHelper.query("bd_period", "id", 
					new QFilter[] { fid1, fid2, ftypeId }, "id");
            if (!col.isEmpty()) {
            	// 只是更新一下现金流量
				for (DynamicObject obj : col) {
					// Each period in the range is recalculated in ascending id order.
					calculate(orgId, booktypeId, obj.getLong("id"));
				}
            }
        }
	    }

        private Long getMaxVchPeriodId(long orgId, long btId) {
			// The query counts vouchers whose status is not 'A'. When none match, MAX yields SQL
			// NULL and getLong returns 0, so null comes back only if no row at all is returned.
			return DB.query(DBRoute.of("gl"),
					"select max(fperiodid) endperiod from t_gl_voucher where forgid=? and fbooktypeid=? and fbillstatus!='A'",
					new Object[] { orgId, btId }, new ResultSetHandler<Long>() {

						@Override
						public Long handle(ResultSet resultSet) throws Exception {
							if (resultSet.next()) {
								return resultSet.getLong("endperiod");
							}
							return null;
						}
					});
		}
        
        /**
         * calculate runs in a new transaction each time and repeats until it reports 0.
         * reCalculate then runs for the period in its own new transaction, which is marked for
         * rollback and re-thrown on any exception. The result is always true.
         */
        private boolean calculate(long orgId, long bookTypeId, long periodId) {
    		int count = 0;
     		ICalculator calculator = CalculatorFactory.createCashflowCalculator();
     		do {
     			try (TXHandle txh = TX.requiresNew()) {
     				count = calculator.calculate(orgId, bookTypeId);
     			} 
     		} while (count > 0);
     		try (TXHandle txh = TX.requiresNew()) {
     			try {
     				calculator.reCalculate(orgId, bookTypeId, periodId);
     			} catch (Exception ex) {
     				txh.markRollback();
     				throw ex;
     			}
     		} 
     		return true;
     	}
	 
    private void setVoucherType(DynamicObject clone, DynamicObject org, DynamicObject voucherType) {
        Long orgId = (Long)org.getPkValue();
        // The default voucher type is kept only if it is among the types assigned to this
        // organization. Otherwise the clone's value is cleared, while the source entity keeps it.
        List<Object> dataIds = getAssignBaseDataIdsBySingleOrg(orgId, VOUCHER_TYPE_ENTITY);
        // 默认凭证类型必须在当前组织可用范围内
        if (!dataIds.contains(voucherType.getPkValue())) {
            clone.set(VOUCHER_TYPE_FIELD, null);
        }
    }

    private void setProfileAccount(DynamicObject clone, DynamicObject org, DynamicObject profileAccount) {
        Long orgId = (Long)org.getPkValue();
        // The same rule applies to the year-end profit account, using the account-view entity.
        List<Object> dataIds = getAssignBaseDataIdsBySingleOrg(orgId, ACCOUNT_VIEW_ENTITY);
        // 年结损益科目必须在当前组织可用范围内
        if (!dataIds.contains(profileAccount.getPkValue())) {
            clone.set(ACCOUNT_VIEW_FIELD, null);
        }
    }

    private List<Object> getAssignBaseDataIdsBySingleOrg(Long orgId, String entity) {
        // The base-data filter selects the records assigned to the organization. An exists check
        // runs before the query, and rows with a null id are skipped. When nothing matches, the
        // list is empty, so any set default is cleared.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
        List<Object> dataIds = new ArrayList<>(8);
        if (QueryServiceHelper.exists(entity, new QFilter[] { filter })) {
            QueryServiceHelper.query(entity, "id", new QFilter[] { filter }).forEach(dyo -> {
                if (dyo.get("id") != null) {
                    dataIds.add(dyo.get("id"));
                }
            });
        }
        return dataIds;
    }
    

}
