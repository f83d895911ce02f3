// Stand-in for the host platform: ORM, written from its callers.
package kd.bos.orm;

public class ORM {
}
