// Stand-in for the host platform: IQingDataProvider, written from its callers.
package kd.bos.entity.qing;

public interface IQingDataProvider {
    QingMeta getMeta(String pageId);
    QingData getData(String pageId, int startRow, int limit);
}
