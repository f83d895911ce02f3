// Stand-in for the host platform: Distinctable, written from its callers.
package kd.bos.orm.query;

public class Distinctable {
}
