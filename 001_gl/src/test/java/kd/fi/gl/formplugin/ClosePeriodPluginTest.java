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
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.constant.closeperiod.ClosePeriodInfo;
import kd.bos.dataentity.serialization.SerializationUtils;

/** Job 45: the close-period form sends the close request and moves companies to closed / failed as the close service reports. */
class ClosePeriodPluginTest {
    @Test
    void closeRequestThenClosedAndRefusedCompanies() {
        Rows.reset();
        CallLog.clear();
        Rows.save("bd_period", "id", 11L, "number", "202401", "periodtype", 1L);
        Rows.save("bd_period", "id", 12L, "number", "202402", "periodtype", 1L);
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "curperiod", 11L);
        Rows.save("gl_accountbook", "org", 2L, "bookstype", 7L, "curperiod", 11L);
        ClosePeriodInfo info = new ClosePeriodInfo();
        info.setFormId("gl_accountbook");
        info.setTypeFieldName("bookstype");
        info.setOrgFieldName("org");
        info.setBooktype("7");
        info.setOrgs(Arrays.asList(1L, 2L));
        info.setAwaitPeriodId(11L);

        FormView parent = new FormView(new FormShowParameter(), new FormDataModel("gl_closeperiod"));
        parent.getModel().setValue("periodedit", BusinessDataServiceHelper.loadSingle(11L, "bd_period"));
        FormHost<ClosePeriodPlugin> h = FormHost.of(ClosePeriodPlugin.class, "gl_closeperiodprogress");
        h.parameter().setCustomParam("closeInfo", SerializationUtils.toJsonString(info));
        h.parameter().setAppId("gl");
        h.view().setParentView(parent);
        h.controls(Label.class, "awaitaccountnum1", "awaitaccountnum2", "finishaccountnum", "finishaccountnum1", "failaccountnum",
                "notaccountnum", "finishname", "finishedname", "awaitname", "awaitingname")
                .controls(Image.class, "imageap", "failed_image").control("progressbarap", new ProgressBar())
                .entry("awaitentryentity", "company_name", "cur_company_period", "company_period", "curperiod", "company_id")
                .entry("finishentryentity", "finish_name", "finish_period", "cur_finish_period", "currperiod", "finish_id", "warninginfo")
                .entry("failedentryentity", "failed_name", "cur_failed_period", "failed_period", "failed_curperiod", "faield_id");
        h.open();
        assertEquals(2, h.model().getEntryRowCount("awaitentryentity"));
        assertTrue(CallLog.calls().stream().anyMatch(c -> c.contains("fi.gl.closeperiod_queue")), CallLog.calls().toString());

        // the close service reports: company 1 closed, company 2 refused by its checks
        CacheHelper.getDistributeCache(CacheModule.periodClose).put("companyState" + h.view().getPageId(), "{\"1\":\"1\",\"2\":\"2\"}");
        ((ProgressBar) h.view().getControl("progressbarap")).tick();
        assertEquals(0, h.model().getEntryRowCount("awaitentryentity"));
        assertEquals(1L, h.model().getEntryEntity("finishentryentity").get(0).getLong("finish_id"));
        assertEquals(2L, h.model().getEntryEntity("failedentryentity").get(0).getLong("faield_id"));
        assertEquals("1", ((Label) h.view().getControl("finishaccountnum")).getText());
        h.view().close();
        assertEquals("12", h.view().getReturnData());
    }
}
