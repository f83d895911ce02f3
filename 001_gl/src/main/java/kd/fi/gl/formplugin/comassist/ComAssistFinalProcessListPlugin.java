/*
 * List plugin that shows only the balanced accounting dimension columns of the current common
 * assist table and widens dimension filters to also match empty values. beforeCreateListColumns
 * hides or reshapes the comassist columns, and beforeBindData writes the same decision into each
 * column's user column settings. setFilter loosens the query filters and adds data permission
 * filters for each balanced dimension. All three read the table through getCommonAssistTable from
 * the parent plugin.
 */
package kd.fi.gl.formplugin.comassist;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.enums.ControlVisible;
import kd.fi.gl.util.GLUtil;

public class ComAssistFinalProcessListPlugin extends CommonAssistListPlugin {

    /**
     * Compare operator text of an is not null filter, matched against QFilter.getCP().
     */
    private static final String NOT_NULL_CP = "is not null";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        Optional<ComAssistTable> commonAssistTable = getCommonAssistTable();

        List<ListColumn> comAssistListColumnList = args.getListColumns().stream().filter(ListColumn.class::isInstance)
            .map(ListColumn.class::cast).filter(column -> column.getFieldKey().startsWith("comassist"))
            .collect(Collectors.toList());

        if (commonAssistTable.isPresent()) {
            comAssistListColumnList.forEach(comAssistColumn -> {
                // The dimension key is the part of the field key before the first dot, for example
                // comassist1.name gives comassist1.
                Optional<CommonAssist> commonAssist =
                    commonAssistTable.get().getCommonAssist(comAssistColumn.getFieldKey().split("\\.")[0]);
                // Columns of dimensions missing from the table or not balanced are hidden; without
                // any table every comassist column is hidden.
                if (commonAssist.isPresent() && commonAssist.get().isBalanced) {
                    ComAssistService.modifyListColumn(commonAssist.get(), comAssistColumn);
                } else {
                    comAssistColumn.setVisible(ControlVisible.hide.value);
                }
            });
        } else {
            comAssistListColumnList.forEach(comAssistColumn -> comAssistColumn.setVisible(ControlVisible.hide.value));
        }
    }

    /**
     * 按启用的核算维度控制辅助核算列在用户列设置中的显示
     *
     * @param e 事件参数
     */
    @Override
    public void beforeBindData(EventObject e) {
        Optional<ComAssistTable> commonAssistTable = getCommonAssistTable();
        if (e.getSource() instanceof BillList) {
            List<ListColumn> comAssistListColumnList =
                ((BillList)e.getSource()).getShowListColumns().stream().filter(ListColumn.class::isInstance)
                    .map(ListColumn.class::cast).filter(column -> column.getFieldKey().startsWith("comassist"))
                    .collect(Collectors.toList());
            if (commonAssistTable.isPresent()) {
                comAssistListColumnList.forEach(comAssistColumn -> {
                    Optional<CommonAssist> commonAssist =
                        commonAssistTable.get().getCommonAssist(comAssistColumn.getFieldKey().split("\\.")[0]);
                    Optional<Map<String, Object>> userConfigColumnSettings =
                        Optional.ofNullable(comAssistColumn.getUserConfigColumnSettings());
                    int visible =
                        (commonAssist.isPresent() && commonAssist.get().isBalanced) ? ControlVisible.show.value : ControlVisible.hide.value;
                    if (visible == ControlVisible.show.value) {
                        // Show uses putIfAbsent, so any visible value already in the settings is
                        // kept, while hide overwrites it; columns without user settings are left
                        // as they are.
                        userConfigColumnSettings.ifPresent(config -> config.putIfAbsent("visible", ControlVisible.show.value));
                    } else {
                        userConfigColumnSettings.ifPresent(config -> config.put("visible", ControlVisible.hide.value));
                    }
                });
            } else {
                comAssistListColumnList.forEach(comAssistColumn -> {
                    Optional<Map<String, Object>> userConfigColumnSettings =
                        Optional.ofNullable(comAssistColumn.getUserConfigColumnSettings());
                    userConfigColumnSettings.ifPresent(config -> config.put("visible", ControlVisible.hide.value));

                });
            }
        }
    }

    /**
     * 核算维度条件同时匹配空值，并按启用的核算维度追加数据权限过滤
     *
     * @param e 事件参数
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 核算维度字段的条件放宽为包含空值
        List<QFilter> qFilters = e.getQFilters();
        for (QFilter qFilter : qFilters)
        {
            String property = qFilter.getProperty();
            if (property.contains("comassist"))
            {
                // A name filter other than is not null also matches rows where the property is
                // empty or absent, so for example comassist1.name like A% then also returns rows
                // with no dimension value; every other comassist filter gains an equals-null
                // alternative.
                if (property.contains("name") && !qFilter.getCP().equals(NOT_NULL_CP))
                {
                    qFilter.or(QFilter.emptyOrNotExists(property));
                }
                else
                {
                    qFilter.or(new QFilter(property, "=", null));
                }
            }
        }

        getCommonAssistTable().ifPresent(x -> x.getBalancedCommonAssists().forEach(comAssist -> {
            // A data permission filter is added only for balanced dimensions that the user has not
            // already filtered by id in custom filters, and rows with a null dimension value still
            // pass it.
            if (CollectionUtils.isEmpty(GLUtil.getCustomFilterIds(getView(), comAssist.key + ".fbasedataid.id"))) {
                ComAssistService.getDataPermIds(comAssist, getOrgID(), "id")
                    .ifPresent(ids -> e.getDataPermQFilters()
                        .add(new QFilter(comAssist.key + ".fbasedataid.id", "in", ids)
                            .or(new QFilter(comAssist.key + ".fbasedataid.id", "=", null))));
            }
        }));
    }

}
