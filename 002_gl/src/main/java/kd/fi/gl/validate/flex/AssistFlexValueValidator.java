/*
 * Finds the non-detail and disabled values of an assistant-data dimension within its assistant
 * type. Both queries go through the shared FlexValueDataGetter with the assistant type as the
 * cache key.
 */
package kd.fi.gl.validate.flex;

import java.util.Set;

import kd.bos.entity.flex.FlexProperty;
import kd.fi.gl.util.QFBuilder;

/**
 * 辅助资料类核算维度值校验：按辅助资料类别取禁用、非明细的值
 */
public class AssistFlexValueValidator extends AbstractFlexValueValidator {

    @Override
    public Set<Long> getParentDataSet(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty) {
        // The assistant type string is parsed as a Long, so a non-numeric type throws
        // NumberFormatException. Parent and disabled results live in separate caches, so reusing
        // the same key for both does not clash.
        QFBuilder filter = new QFBuilder("group", "=", Long.valueOf(flexProperty.getAssistantType())).add("isleaf", "=", Boolean.FALSE);
        return flexValueDataGetter.getParentDataSet(flexProperty.getAssistantType(), filter, "bos_assistantdata_detail", "id");
    }

    @Override
    public Set<Long> getDisableDataSet(FlexValueDataGetter flexValueDataGetter, FlexProperty flexProperty) {
        QFBuilder filter = new QFBuilder("group", "=", Long.valueOf(flexProperty.getAssistantType())).add("enable", "=", Boolean.FALSE);
        return flexValueDataGetter.getDisableDataSet(flexProperty.getAssistantType(), filter, "bos_assistantdata_detail", "id");
    }
}
