package kd.fi.gl.reciprocal.simulate;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.fi.gl.enums.writeoff.WriteOffField;
import kd.fi.gl.reciprocal.ReciprocalScheme;

/**
 * reciprocal调用engine.
 *
 */
public interface WriteOff {

    /**
     * Each call returns a new WriteOffImpl instance.
     */
    static WriteOff getWriteOffInstance() {
        return new WriteOffImpl();
    }

    /**
     * 获取核销币试算数据包
     * @param schemelist
     * @param groupFields
     * @param sumFields
     * @param flexFiels
     * @return
     */
    DataSet schemeSimulateWriteOff(List<ReciprocalScheme> schemelist, List<WriteOffField> groupFields, List<WriteOffField> sumFields, List<String> flexFiels);

    /**
     * 获取核销币试算数据包
     * @param schemelist
     * @return
     */
    DataSet schemeSimulateWriteOff(List<ReciprocalScheme> schemelist);

    /**
     * 生成核销类型单据
     * @param scheme
     */
    void schemeAutoWriteOff(ReciprocalScheme scheme);

}
