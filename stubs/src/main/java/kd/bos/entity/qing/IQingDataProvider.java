// Stand-in for the host platform: IQingDataProvider, written from its callers.
package kd.bos.entity.qing;

public interface IQingDataProvider {
}
