// Stand-in for the host platform: IQuery, written from its callers.
package kd.bos.entity.list;

public interface IQuery {
}
