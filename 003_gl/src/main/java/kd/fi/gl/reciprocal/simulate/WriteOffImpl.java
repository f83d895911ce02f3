/*
 * Runs a simulated reciprocal write-off for a list of schemes and returns one combined DataSet,
 * which can be grouped and summed; it also starts the FIFO automatic write-off for a single
 * scheme. The simulation first queries the schemes' leaf accounts to get each account's direction
 * and its assist flex fields. It then fills every scheme's assist map with those fields and
 * computes one result per scheme, using AccCurrentOptService for balance-mode schemes shown by
 * amount and ReciprocalSimulateEngine for all others. The per-scheme results are unioned, and an
 * empty, fully typed DataSet stands in when there is nothing to combine.
 */
package kd.fi.gl.reciprocal.simulate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.enums.WriteOffMode;
import kd.fi.gl.enums.writeoff.WriteOffField;
import kd.fi.gl.reciprocal.FifoAutoWriteOffService;
import kd.fi.gl.reciprocal.RcpWriteOffUtils;
import kd.fi.gl.reciprocal.ReciprocalContext;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.simulate.balance.AccCurrentOptService;
import kd.fi.gl.reciprocal.simulate.balance.WriteOffParam;
import kd.fi.gl.reciprocal.simulate.balance.vo.AssistVO;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.DataSetUtils;

public class WriteOffImpl implements WriteOff {

	private static final Log LOGGER = LogFactory.getLog(WriteOffImpl.class);

	@Override
	public DataSet schemeSimulateWriteOff(List<ReciprocalScheme> schemelist, List<WriteOffField> groupFields,
			List<WriteOffField> sumFields, List<String> flexFiels) {
		// 模拟核销
		DataSet result = schemeSimulateWriteOff(schemelist);
		// 按部分字段分组求和
		if (groupFields.size() > 0) {
			// The group key is each groupFields column plus every flex column, so rows with
			// different assist values stay separate; each sumFields column is summed within a
			// group.
			List<String> groupList = groupFields.stream().map(WriteOffField::getFiled).collect(Collectors.toList());
			groupList.addAll(flexFiels);
			GroupbyDataSet groupbyDataSet = result.groupBy(groupList.toArray(new String[groupList.size()]));
			for (WriteOffField field : sumFields) {
				groupbyDataSet.sum(field.getFiled());
			}
			return groupbyDataSet.finish();
		} else {
			// With no group fields, the simulation is returned as is, and sumFields and flexFiels
			// are ignored.
			return result;
		}

	}

	@Override
	public DataSet schemeSimulateWriteOff(List<ReciprocalScheme> schemes) {
		if (DebugTrace.enable()){
			LOGGER.info("==WriteOffImpl schemes:{}",schemes);
		}
		if (Objects.isNull(schemes) || schemes.size() == 0) {
			return buildEmptyDs();
		}

		// After the loop, bookedDate holds the last scheme's date, and that single date drives the
		// account query for all schemes.
		List<Long> acctLst = new ArrayList<>(schemes.size());
		Date bookedDate = new Date();
		for (ReciprocalScheme scheme : schemes) {
			bookedDate = scheme.getBookedDate();
			acctLst.addAll(scheme.getAccountList());
		}
		// Keeps account rows whose masterid is among the schemes' accounts, whose check item is
		// enabled, that are leaf accounts and that are in effect on bookedDate (startdate < date
		// <= enddate).
		QFilter filter = new QFilter("masterid", "in", acctLst);
		filter.and("checkitementry.enaccheck", "=", "1");// 核算项目-核算属性
		filter.and("startdate", "<", bookedDate);// 生效日期
		filter.and("enddate", ">=", bookedDate);// 失效日期
		filter.and("isleaf", "=", "1");// 末级
		DynamicObjectCollection acctDyns = QueryServiceHelper.query("bd_accountview",
				"masterid,dc,checkitementry.asstactitem.flexfield", filter.toArray());

		Set<String> flexFields = new HashSet<>(acctDyns.size());
		Map<Long, Integer> acctDcMap = new HashMap<>(acctDyns.size());
		// The query goes through checkitementry, so one account can return several rows; the map
		// keeps one direction per account while the set gathers every flex field.
		for (DynamicObject acctDyn : acctDyns) {
			acctDcMap.put(acctDyn.getLong("masterid"), acctDyn.getInt("dc"));
			flexFields.add(acctDyn.getString("checkitementry.asstactitem.flexfield"));
		}

		// 补齐核算项目
		for (ReciprocalScheme scheme : schemes) {
			// Each scheme gets an AssistVO for every flex field found on any queried account, and
			// existing entries are kept; this changes the caller's scheme objects.
			for (String flexField : flexFields) {
				AssistVO assistVO = scheme.getAssistVOMap().get(flexField);
				if (Objects.isNull(assistVO)) {
					scheme.getAssistVOMap().put(flexField, new AssistVO(flexField));
				}
			}
		}

		List<DataSet> singleWoffRs = new ArrayList<>(8);
		for (ReciprocalScheme scheme : schemes) {
			long pTime=System.currentTimeMillis();
			//余额核销模式且按金额展示时 走 balance 表模拟核销
			if(WriteOffMode.BALANCE==scheme.getWriteOffMode() && scheme.isShowByamount()){
				// Each account and child org pair adds one DataSet, e.g. 2 accounts and 3 child
				// orgs give 6 results.
				for (long accId : scheme.getAccountList()) {
					for (Long childOrg : scheme.getChildOrgs()) {
						WriteOffParam writeOffParam = new WriteOffParam(childOrg, scheme.getBookType(),
								scheme.getAccountTableId(), scheme.getBookedDate());
						writeOffParam.setAccount(accId);
						Integer acctDc = acctDcMap.get(accId);
						// No direction means the query returned no row for this account, so it is
						// skipped.
						if (Objects.isNull(acctDc)) {
							LOGGER.info("simulateWriteOff scheme 方向: {}",acctDc);
							continue;
						}
						writeOffParam.setAccountDc(acctDc);
						writeOffParam.setCurrencys(new HashSet<>(scheme.getCurrencyList()));
						writeOffParam.setAssistVOMap(scheme.getAssistVOMap());
						AccCurrentOptService currentOptService = new AccCurrentOptService(writeOffParam);
						singleWoffRs.add(currentOptService.balanceWriteOff());
					}
				}
				if (DebugTrace.enable()){
					LOGGER.info(" simulateWriteOff balanceSimulateWriteOff");
				}
			}else {
				//走模拟核销引擎
				ReciprocalSimulateEngine engine = new ReciprocalSimulateEngine(Collections.singletonList(scheme));
				// The engine gets a one-scheme list, so each scheme yields its own DataSet.
				DataSet singleWroff = engine.run();
				if (DebugTrace.enable()){
					DataSetHelper.logDataSet("==singleWroff:",singleWroff);
				}
				singleWoffRs.add(singleWroff);
				if (DebugTrace.enable()){
					LOGGER.info(" simulateWriteOff schemeSimulateWriteOff");
				}
			}
			long aTime=System.currentTimeMillis();
			LOGGER.info("engine.run() Reciprocal Simulate Time"+((aTime-pTime)));
		}
		// This case arises when every balance-mode pair was skipped or a scheme had no child orgs
		// or accounts.
		if (singleWoffRs.size() == 0) {
			LOGGER.info("simulateWriteOff singleWoffRs 结果为空");
			return buildEmptyDs();
		}
		DataSet unionResult = singleWoffRs.get(0);
		// The first result fixes the column list, and each later result is projected to those
		// columns so the union lines them up.
		String selFieldStr = String.join(",", DataSetUtils.getFields(unionResult));
		for (int i = 1; i < singleWoffRs.size(); i++) {
			unionResult = unionResult.union(singleWoffRs.get(i).select(selFieldStr));
		}
		return unionResult;
	}

	@Override
	public void schemeAutoWriteOff(ReciprocalScheme scheme) {
		ReciprocalContext context = new ReciprocalContext(scheme, false);
		FifoAutoWriteOffService fifoWriteOff = new FifoAutoWriteOffService(context);
		// 自动核销
		fifoWriteOff.autoWriteOff();
	}

	/**
	 * Builds an empty DataSet from every write-off field name and type, so callers get the same
	 * columns as a real result.
	 */
	private static DataSet buildEmptyDs() {
		List<WriteOffField> fields = RcpWriteOffUtils.writeoffAllField();
		List<String> buildFields = new ArrayList<>(16);
		List<DataType> buildDt = new ArrayList<>(16);
		for (WriteOffField field : fields) {
			buildFields.add(field.getFiled());
			buildDt.add(field.getType());
		}
		return RcpWriteOffUtils.buildWriteOffDs(buildFields, buildDt).build();
	}
}
