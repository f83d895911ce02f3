/*
 * Runs the close task the way the scheduler does and checks which closes it accepts for one book.
 * closeTo builds a close request for org 1 and book type 2 toward a given period, dispatches it as
 * a job carrying the request as JSON, and decodes the first close result from the task's data. The
 * test seeds periods 2024-1 to 2024-3 and a book already in February, then closes to February
 * twice, before and after January is recorded as opened again.
 */
package kd.fi.gl.report.closeperiod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.constant.closeperiod.ClosePeriodInfo;
import kd.fi.gl.constant.closeperiod.ClosePeriodResultInfo;
import kd.fi.gl.formplugin.Rows;

/** Job 45: the close task's period rules, as the scheduler runs it. */
class ClosePeriodTaskTest {
    /**
     * Ids are 120240000 plus the month number, as the seeding loop builds them: 120240001 is month
     * 1, 120240002 month 2.
     */
    private static final long JAN = 120240001L;
    private static final long FEB = 120240002L;

    @Test
    void aClosedPeriodIsRefusedUnlessItWasOpenedAgainThenItIsClosedInPlace() {
        Rows.reset();
        ClosePeriodCheckExecutor.clear();
        for (int m = 1; m <= 3; m++) {
            Rows.save("bd_period", "id", 120240000L + m, "number", "2024-" + m, "periodtype", 5L, "periodyear", 2024, "periodnumber", m, "isadjustperiod", false);
        }
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 2L, "periodtype", 5L, "curperiod", Rows.ref("bd_period", FEB));
        assertFalse(closeTo(FEB).isSuccess());   // closing January: the book is already in February
        // Recording January as opened again for org 1 and book type 2 makes the same close
        // acceptable.
        Rows.save("gl_openedperiod", "org", 1L, "booktype", 2L, "period", JAN);
        assertTrue(closeTo(FEB).isSuccess());    // January was opened again: closing it takes it out of the opened periods
        assertFalse(QueryServiceHelper.exists("gl_openedperiod", null));
        // The book stays in February: the reopened January is closed in place rather than moving
        // the book on.
        assertEquals(FEB, QueryServiceHelper.queryOne("gl_accountbook", "curperiod", null).getLong("curperiod"));
    }

    private static ClosePeriodResultInfo closeTo(long period) {
        ClosePeriodInfo info = new ClosePeriodInfo();
        info.setFormId("gl_accountbook");
        info.setTypeFieldName("bookstype");
        info.setAwaitPeriodId(period);
        // Org and book type travel as one org_booktype string, here 1_2.
        info.setOrgAndBookType(Collections.singletonList("1_2"));
        JobInfo job = new JobInfo();
        job.setId(UUID.randomUUID().toString());
        job.setTaskClassname("kd.fi.gl.report.closeperiod.ClosePeriodTask");
        job.setParams(Collections.singletonMap("closeInfo", JSON.toJSONString(info)));
        JobForm.dispatch(job, null, null);
        // The task's data is a JSON object whose closeresult array holds Base64-serialized
        // results; one book was sent, so only the first is read.
        String data = ExecutorService.getInstance().task(job.getId()).getData();
        return SerializationUtils.deSerializeFromBase64(JSON.parseObject(data).getJSONArray("closeresult").getString(0));
    }
}
