/*
 * Wraps one extended data entity so the validation code can pass it around and later get the
 * original back.
 */
package kd.fi.gl.validate.bigdata;

import kd.bos.entity.ExtendedDataEntity;

/**
 * 校验数据包包装
 */
public class ExtDataEntityWrapper {

    private final ExtendedDataEntity extendedDataEntity;

    public ExtDataEntityWrapper(ExtendedDataEntity extendedDataEntity) {
        this.extendedDataEntity = extendedDataEntity;
    }

    public ExtendedDataEntity getExtendedDataEntity() {
        return extendedDataEntity;
    }
}
