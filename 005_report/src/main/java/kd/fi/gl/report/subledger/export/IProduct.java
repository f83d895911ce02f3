package kd.fi.gl.report.subledger.export;

/**
 * 这个类型的实例，代表数据按维度聚合后的数据。
 */
public interface IProduct {
}
