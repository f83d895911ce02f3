package kd.fi.gl.cache;

/**
 * Namespaces for the distributed cache; the constant name is prefixed to each key, so renaming one
 * makes earlier entries unreachable.
 */
public enum CacheModule {

    /**
     * 初始化期初结束
     */
    reciEndInit,
    /**
     * 总账会计平台化账簿
     */
    book,

    /**
     * 总账平台化账簿版本
     */
    bookVersion,

    /**
     * 判断是否为业务凭证
     */
    ISBIZVOUCHER,

    /**
     * 结账
     */
    periodClose,

    /**
     * 会计体系变更
     */
    accSys,

    /**
     * 链上应收：enableBlockChain
     */
    blockChain,
    /**
     * 总账报表
     */
    report,

    /**
     * 初始化
     */
    init,

    /**
     * 冲销相关缓存key
     */
    writeoff,

    /**
     * 现金流量附表填报借贷方向
     */
    cashflowps,

     /**
     * 会计平台发送实物凭证自动合并计算任务，缓存上次发送数据的日期
     */
    acnotice;

}
