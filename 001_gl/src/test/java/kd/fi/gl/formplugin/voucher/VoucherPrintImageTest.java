/*
 * Checks the two print plug-ins: VoucherPrintImage leaves the main voucher data as it is, and asks
 * getImageInfoInsideBatch for an image data source. VoucherPrintImageNew asks the same on loading
 * custom data. The call is seen in CallLog, and in both cases no image rows come back.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.standin.CallLog;
import kd.bos.cache.ThreadCache;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

/** Job 7: printing passes the vouchers through and asks the (not rebuilt) image service for their images. */
class VoucherPrintImageTest {
    @Test
    void printsVouchersAndAsksForImages() {
        DynamicObjectType type = new DynamicObjectType("gl_voucher");
        List<DynamicObject> vouchers = new ArrayList<>(Collections.singletonList(new DynamicObject(type)));
        // The main source is gl_voucher, with the flag true and pk 1, and it holds one voucher
        // object.
        CustomPrintDataEntitiesArgs main = new CustomPrintDataEntitiesArgs("p1", "gl_voucher", true, Arrays.asList(1L), null, type, null, vouchers);
        new VoucherPrintImage().customPrintDataEntities(main);
        // assertSame: the very same voucher object stays first in the list.
        assertSame(vouchers.get(0), main.getDataEntities().get(0));

        // Clears CallLog, so only the calls of the image request are checked.
        CallLog.clear();
        // The image source, flagged false with pks 1 and 2, starts with an empty list.
        CustomPrintDataEntitiesArgs images = new CustomPrintDataEntitiesArgs("p1", "image", false, Arrays.asList(1L, 2L), null,
                new DynamicObjectType("image"), null, new ArrayList<>());
        new VoucherPrintImage().customPrintDataEntities(images);
        assertEquals(0, images.getDataEntities().size());
        assertTrue(CallLog.calls().toString().contains("getImageInfoInsideBatch"), CallLog.calls().toString());
    }

    @Test
    void newPrintAsksForTheVouchersImages() {
        // Clears ThreadCache and CallLog, so the call check sees only this load.
        ThreadCache.clear();
        CallLog.clear();
        CustomDataSource ds = new CustomDataSource();
        // Pk 1 is the voucher whose images are asked for.
        ds.setPkId(1L);
        CustomDataLoadEvent e = new CustomDataLoadEvent(ds);
        new VoucherPrintImageNew().loadCustomData(e);
        assertEquals(0, e.getCustomDataRows().size());
        assertTrue(CallLog.calls().toString().contains("getImageInfoInsideBatch"), CallLog.calls().toString());
    }
}
