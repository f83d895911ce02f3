// Stand-in for the host platform: SumQuery, written from its callers.
package kd.bos.list.query.impl;

public class SumQuery {
}
