package kd.fi.gl.finalprocessing.amort.plantype;

/**
 * @Description 分摊凭证折算法
 *
 */
public class VouchernoTargetEntryGenerator extends AbstractTargetEntryGenerator {
}
