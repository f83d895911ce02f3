package kd.fi.gl.common;

/*
  * 结转损益-生成凭证模式
  */
public class TransPLCreateVoucherMode {

    /**
     * 普通模式
     */
    public static final String COMMONMODE = "0";

    /**
     *按辅助项生成分录
     */
    public static final String ASSTACCOUNT = "1";
}
