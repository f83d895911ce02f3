// Stand-in for the host platform (its other module, fi.bd): Context, written from its callers.
package kd.fi.bd.model;

public class Context {
}
