/*
 * Holds the operate option shared by one batch validation run and exposes it to the code that uses
 * it.
 */
package kd.fi.gl.validate.bigdata;

import kd.bos.dataentity.OperateOption;

/**
 * 一次批量校验共用的上下文：操作选项及子类的缓存
 */
public class Context {

    private final OperateOption option;

    public Context(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }
}
