/*
 * Holds one static helper that batch-saves assist data and maps each entry's concatenated value to
 * its saved id.
 */
package kd.fi.gl.reciprocal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.flex.FlexService;

public class FlexSaveService {

    /**
     * The private constructor throws, so this utility class is never instantiated.
     */
    private FlexSaveService() {
        throw new IllegalStateException("FlexSaveService class");
    }

    /**
     * 批量保存辅助信息，返回辅助信息值与id的对应关系
     */
    public static Map<String, Long> batchSaveFlexData(MainEntityType flexEntityType, List<FlexEntireData> flexEntireDatas) {
        Map<String, Long> valAndIdMap = new HashMap<>(flexEntireDatas.size());
        FlexService.batchSaveFlexData(flexEntityType, flexEntireDatas);
        for (FlexEntireData flexEntireData : flexEntireDatas) {
            // Ids are read after the save call; when concatenated values are equal, the last id
            // wins.
            valAndIdMap.put(flexEntireData.concatFlexData(), flexEntireData.getId());
        }
        return valAndIdMap;
    }
}
