/*
 * Runs a full period close, from the progress form to the queue worker. The form reads serialized
 * close info and lists both companies as waiting. It posts a request on the close-period queue,
 * where the subscribed consumer runs the registered initialization check. Company 1 has ended
 * initialization and moves to period 12, while company 2 has not and is refused. A progress-bar
 * tick makes the form poll the result into its finished and failed grids. Subscriptions and checks
 * are cleared at the end, so later tests start without them.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.CallLog;
import kd.bos.standin.FormHost;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.fi.gl.closeperiod.plugin.InitializeStatusChecker;
import kd.fi.gl.report.closeperiod.ClosePeriodConsumer;
import kd.fi.gl.constant.closeperiod.ClosePeriodInfo;
import kd.bos.dataentity.serialization.SerializationUtils;

/** Job 45: the close-period form sends the close request; the queue's close worker closes company 1 and refuses company 2 by its checks. */
class ClosePeriodPluginTest {
    @Test
    void closeRequestThenClosedAndRefusedCompanies() {
        Rows.reset();
        CallLog.clear();
        Rows.save("bd_period", "id", 11L, "number", "202401", "periodtype", 1L, "periodyear", 2024, "periodnumber", 1, "isadjustperiod", false);
        Rows.save("bd_period", "id", 12L, "number", "202402", "periodtype", 1L, "periodyear", 2024, "periodnumber", 2, "isadjustperiod", false);
        // Both books start in period 11, and period 12 is the target.
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "curperiod", 11L, "periodtype", 1L);
        Rows.save("gl_accountbook", "org", 2L, "bookstype", 7L, "curperiod", 11L, "periodtype", 1L);
        Rows.save("gl_endinit", "org", 1L, "bookstype", 7L, "isendinit", true);   // company 2 has not ended its initialization
        ClosePeriodCheckExecutor.clear();
        // Only the initialization check is registered, so company 2's refusal comes from it alone.
        ClosePeriodCheckExecutor.register(BizAppServiceHelp.getAppIdByAppNumber("gl"), new CheckItemDetail("init", "初始化检查", InitializeStatusChecker.class.getName()));
        // The consumer must be subscribed before the form opens, or the posted request would have
        // no worker.
        MQFactory.subscribe("fi.gl.closeperiod_queue", new ClosePeriodConsumer());
        ClosePeriodInfo info = new ClosePeriodInfo();
        info.setFormId("gl_accountbook");
        info.setTypeFieldName("bookstype");
        info.setOrgFieldName("org");
        info.setBooktype("7");
        info.setOrgs(Arrays.asList(1L, 2L));
        // The target period id 12 is what the form returns when it closes.
        info.setAwaitPeriodId(12L);

        FormView parent = new FormView(new FormShowParameter(), new FormDataModel("gl_closeperiod"));
        // The parent page holds the chosen period, which the progress form can read from its
        // parent.
        parent.getModel().setValue("periodedit", BusinessDataServiceHelper.loadSingle(12L, "bd_period"));
        FormHost<ClosePeriodPlugin> h = FormHost.of(ClosePeriodPlugin.class, "gl_closeperiodprogress");
        // The close info reaches the form as a JSON string in a custom parameter.
        h.parameter().setCustomParam("closeInfo", SerializationUtils.toJsonString(info));
        h.parameter().setAppId("gl");
        h.view().setParentView(parent);
        // Every label, image, progress bar and grid the plugin writes to is registered before
        // opening.
        h.controls(Label.class, "awaitaccountnum1", "awaitaccountnum2", "finishaccountnum", "finishaccountnum1", "failaccountnum",
                "notaccountnum", "finishname", "finishedname", "awaitname", "awaitingname")
                .controls(Image.class, "imageap", "failed_image").control("progressbarap", new ProgressBar())
                .entry("awaitentryentity", "company_name", "cur_company_period", "company_period", "curperiod", "company_id")
                .entry("finishentryentity", "finish_name", "finish_period", "cur_finish_period", "currperiod", "finish_id", "warninginfo")
                .entry("failedentryentity", "failed_name", "cur_failed_period", "failed_period", "failed_curperiod", "faield_id");
        h.open();
        // Before the first poll, both companies sit in the waiting grid.
        assertEquals(2, h.model().getEntryRowCount("awaitentryentity"));
        // The call log shows that a message went to the close-period queue.
        assertTrue(CallLog.calls().stream().anyMatch(c -> c.contains("fi.gl.closeperiod_queue")), CallLog.calls().toString());

        ((ProgressBar) h.view().getControl("progressbarap")).tick();   // the form polls what the worker reported
        assertEquals(0, h.model().getEntryRowCount("awaitentryentity"));
        assertEquals(1L, h.model().getEntryEntity("finishentryentity").get(0).getLong("finish_id"));
        // Company 2 is in the failed grid, whose id field is named faield_id.
        assertEquals(2L, h.model().getEntryEntity("failedentryentity").get(0).getLong("faield_id"));
        assertEquals("1", ((Label) h.view().getControl("finishaccountnum")).getText());
        // Company 1's book now points to period 12, while company 2's stays on 11.
        assertEquals("12/11", QueryServiceHelper.queryOne("gl_accountbook", "curperiod", new QFilter("org", "=", 1L).toArray()).getString("curperiod")
                + "/" + QueryServiceHelper.queryOne("gl_accountbook", "curperiod", new QFilter("org", "=", 2L).toArray()).getString("curperiod"));
        // Subscribing null removes the consumer, so later tests do not close books.
        MQFactory.subscribe("fi.gl.closeperiod_queue", null);
        ClosePeriodCheckExecutor.clear();
        h.view().close();
        // On close the form returns the target period id as text.
        assertEquals("12", h.view().getReturnData());
    }
}
