/*
 * Exports one report per organization as an xlsx file inside a scheduled task. execute takes the
 * report list control of the parent page from the session, decodes the Base64 query parameter and
 * looks up organization names. For each organization it then updates progress, narrows the filter
 * through setOrg, reruns the query and writes the visible columns to a workbook. Each file URL is
 * queued in UrlManager under the task id for the progress form to take.
 */
package kd.fi.gl.report.exportall.multiorg.task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDException;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportList;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.model.schema.JobExecuteFormSchema;

/**
 * 多组织引出报表：按组织逐个查询报表（父页面 parentpageid 的报表列表，查询条件 queryparam 为 Base64），
 * 每个组织写一个 Excel 文件，下载地址交给 UrlManager，进度界面取到后即下载。
 * 参数 orgIds 为要引出的组织id列表。
 */
public class MultipleOrgReportExportTask extends AbstractTask {
    private static final JobExecuteFormSchema SCHEMA = JobExecuteFormSchema.INSTANCE;

    /** 各任务已生成、待下载的文件地址 */
    public static class UrlManager {
        /**
         * Queues are kept per task id within this JVM; consume polls from the head, so files are
         * taken in the order they were published.
         */
        private static final Map<String, Deque<String>> URLS = new ConcurrentHashMap<>();

        private UrlManager() {
        }

        public static void publish(String taskId, String url) {
            URLS.computeIfAbsent(taskId, k -> new ArrayDeque<>()).add(url);
        }

        /** 取走一个待下载地址；没有时为 null */
        public static String consume(String taskId) {
            Deque<String> urls = URLS.get(taskId);
            return urls == null ? null : urls.poll();
        }
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        ReportList list = (ReportList) SessionManager.getCurrent().getView((String) params.get("parentpageid")).getControl("reportlistap");
        ReportQueryParam queryParam = SerializationUtils.deSerializeFromBase64((String) params.get("queryparam"));
        // Ids may arrive as any number or string type; each is converted through its string form
        // to Long.
        List<Long> orgIds = ((List<?>) params.get("orgIds")).stream().map(o -> Long.valueOf(o.toString())).collect(Collectors.toList());
        Map<Long, String> orgNames = new HashMap<>();
        // A single query fetches all names; an id with no bos_org row has no entry and maps to
        // null.
        QueryServiceHelper.query("bos_org", "id,name", new QFilter("id", "in", orgIds).toArray())
                .forEach(o -> orgNames.put(o.getLong("id"), o.getString("name")));
        for (int i = 0; i < orgIds.size(); i++) {
            Long orgId = orgIds.get(i);
            Map<String, Object> data = new HashMap<>();
            data.put(SCHEMA.Param_SubTaskName.toString(), orgNames.get(orgId));
            data.put(SCHEMA.totalNum.toString(), orgIds.size());
            data.put(SCHEMA.onGoingNum.toString(), i + 1);
            // Progress is set before each organization: with 3 organizations the bar reads 0, 33
            // and 66, and the update after the loop sets 100.
            ExecutorService.getInstance().getTaskDao().updateProgress(taskId, i * 100 / orgIds.size(), orgNames.get(orgId), data);
            // setOrg changes the shared query filter before the query runs again on the parent
            // page's list control.
            setOrg(queryParam.getFilter(), orgId);
            list.submitTask(queryParam, null);
            // The file is written from the list's report model after this organization's query,
            // and its URL is queued for the form.
            UrlManager.publish(taskId, writeFile(list.getReportModel(), orgNames.get(orgId)));
        }
        ExecutorService.getInstance().getTaskDao().updateProgress(taskId, 100, null, null);
        ExecutorService.getInstance().task(taskId).setTaskEnd(true);
    }

    /** 查询条件设为一个组织 */
    protected void setOrg(FilterInfo filter, Long orgId) {
        filter.addFilterItem("org", orgId);
    }

    private String writeFile(IReportListModel model, String orgName) {
        try (Workbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet();
            // Only visible columns go into the sheet; row 0 holds captions, falling back to the
            // field key when a column has no caption.
            List<AbstractReportColumn> columns = model.getColumns().stream().filter(c -> !c.isHide()).collect(Collectors.toList());
            Row head = sheet.createRow(0);
            for (int c = 0; c < columns.size(); c++) {
                head.createCell(c).setCellValue(columns.get(c).getCaption() == null ? columns.get(c).getFieldKey()
                        : columns.get(c).getCaption().getLocaleValue());
            }
            for (int r = 0; r < model.getRowCount(); r++) {
                DynamicObject data = model.getRowData(r);
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < columns.size(); c++) {
                    Object value = data.get(columns.get(c).getFieldKey());
                    // Base-data values are written by their name property and everything else
                    // through toString, with null as an empty cell, so every cell is text.
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).get("name");
                    }
                    row.createCell(c).setCellValue(value == null ? "" : value.toString());
                }
            }
            wb.write(out);
            // The bytes go to the temporary file cache with 3600 as the timeout argument; the
            // returned URL is what publish queues.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(orgName + ".xlsx", out.toByteArray(), 3600);
        } catch (IOException e) {
            // An IOException while writing is rethrown unchecked, which ends the task at this
            // organization.
            throw new IllegalStateException(e);
        }
    }
}
