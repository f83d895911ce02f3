/*
 * Drives CheckItemExecuteCallBackServiceImpl.executeCheckItems with a JSON CheckItemExecutionParam
 * and checks its JSON verdict, as well as its handling of blank and malformed input. The test
 * registers one GL check item by class name, saves two opened periods for org 1 and book type 7,
 * and runs item GL01 with values matching that org, book type and period 202402.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckItemExecutionParam;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.standin.DataStore;
import kd.bos.util.JSONUtils;
import org.junit.jupiter.api.Test;

/** Job 46: the close-period check centre calls back into GL to run its check items. */
class CheckItemExecuteCallBackServiceImplTest {

    private final CheckItemExecuteCallBackServiceImpl service = new CheckItemExecuteCallBackServiceImpl();

    @Test
    void theGlCheckItemsRunAndTheirVerdictComesBack() throws Exception {
        DataStore.reset();
        // clear comes before register so that items registered by earlier tests do not run as
        // well.
        ClosePeriodCheckExecutor.clear();
        ClosePeriodCheckExecutor.register("gl", new CheckItemDetail("GL01", "opened periods",
                "kd.fi.gl.closeperiod.plugin.OpenedPeriodCloseChecker"));
        Fixture.save("gl_openedperiod", "org", 1L, "booktype", 7L, "period", 202401L);
        Fixture.save("gl_openedperiod", "org", 1L, "booktype", 7L, "period", 202402L);
        String json = service.executeCheckItems(JSONUtils.toString(
                new CheckItemExecutionParam("gl", "7", 1L, 202402L, Collections.singletonList("GL01"), null)));
        // Opened period 202401 lies before the checked period 202402, so the item reports FAIL
        // together with its message.
        assertTrue(json.contains("FAIL") && json.contains("历史已经打开的期间必须要结账。"), json);
        // A blank string gives null, while text that is not JSON throws KDBizException.
        assertNull(service.executeCheckItems(""));
        assertThrows(KDBizException.class, () -> service.executeCheckItems("not json"));
    }
}
