// Stand-in for the host platform (its other module, fi.bd): ExtLogFactory, written from its callers.
package kd.fi.bd.logger;

public class ExtLogFactory {
}
