package kd.fi.gl.finalprocessing.amort.plantype;

/**
 * @Description 待摊折算法
 *
 */
public class EndLocalTargetEntryGenerator extends AbstractTargetEntryGenerator {

}
