/*
 * Validates profit-and-loss transfer schemes before vouchers are generated. For each scheme it
 * supplies the base validator with a TransPLService built from the scheme's org and book type.
 */
package kd.fi.gl.finalprocessing.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.finalprocess.info.scheme.TransPLScheme;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;
import kd.fi.gl.finalprocess.service.impl.TransPLService;

/**
 * 损益结转方案生成凭证校验
 */
public class TransPLProgramsGenVchValidator extends FinalProcessingGenVchValidator {

    /**
     * The property names of the org and book references on the scheme. The same names are also
     * passed to the base validator.
     */
    private final String org;
    private final String book;

    public TransPLProgramsGenVchValidator(String org, String book) {
        super(org, book);
        this.org = org;
        this.book = book;
    }

    @Override
    protected AbstractEndingProcessingService getEndingProcessService(DynamicObject scheme) {
        // Reads the ids of the two referenced objects. If either reference is empty,
        // getDynamicObject returns null and this call throws.
        long orgId = scheme.getDynamicObject(org).getLong("id");
        long bookTypeId = scheme.getDynamicObject(book).getLong("id");
        return new TransPLService(new TransPLScheme(AccSysUtil.getBookFromAccSys(orgId, bookTypeId)));
    }
}
