// Stand-in for the host platform: BaseShowParameter, written from its callers.
package kd.bos.base;

public class BaseShowParameter {
}
