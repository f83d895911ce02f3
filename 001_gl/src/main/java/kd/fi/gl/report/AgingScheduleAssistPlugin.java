/*
 * Checks the query filter of an aging schedule report before it runs and supplies the check items
 * of an account. verifyQuery rejects the query with a tip when the booked date or the expiry date
 * is missing, or when the filter yields no reciprocal scheme. Only after all three checks pass
 * does it prepare the query parameters.
 */
package kd.fi.gl.report;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.ReciprocalUtils;

public class AgingScheduleAssistPlugin extends AssistRptFilterPlugin {
  private static final String BOOKEDDATE = "bookeddate";
  private static final String EXPIREDATE = "expiredate";

  @Override
  public boolean verifyQuery(ReportQueryParam queryParam) {
    // 过滤集合
    FilterInfo filterInfo = queryParam.getFilter();
    if (filterInfo.getDate(BOOKEDDATE) == null) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择记账日期。",
          "AgingScheduleReportPlugin_3", "fi-gl-formplugin"));
      return false;
    }
    if (filterInfo.getDate(EXPIREDATE) == null) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择截止日期。",
          "AgingScheduleReportPlugin_4", "fi-gl-formplugin"));
      return false;
    }

    // Schemes are loaded from the whole filter, so an empty list stops the query with a tip.
    List<ReciprocalScheme> reciprocalSchemes = ReciprocalUtils.loadRcpSchemes(filterInfo);
    /* 未找到核销方案时提示 */
    if (reciprocalSchemes.size() < 1) {
      this.getView().showTipNotification(ResManager.loadKDString("当前选择的会计科目不存在核销方案，请前往往来核销方案列表进行设置。",
          "AgingScheduleReportPlugin_5", "fi-gl-formplugin"));
      return false;
    }
    // Parameter setup runs only after every check has passed.
    beforeQuerySetParam(queryParam);
    return true;
  }

  @Override
  protected Set<Long> getAssistByAcc(long accId) {
    // A LinkedHashSet keeps the query order and drops duplicate items.
    Set<Long> result = new LinkedHashSet<>();

    // 根据科目ID查询科目的核算项设置
    QFilter accFilter = new QFilter("id", "=", accId);
    // The query returns one row per check-item entry of the account.
    DynamicObjectCollection cols =
        QueryServiceHelper.query("bd_accountview",
            "checkitementry.asstactitem assist,checkitementry.enaccheck enaccheck",
            new QFilter[] {accFilter});
    for (DynamicObject col : cols) {
      // 只取启用核算的核算项
      if (col.getBoolean("enaccheck")) {
        result.add(col.getLong("assist"));
      }
    }

    return result;
  }
}
