// Stand-in for the host platform (its other module, fi.bd): JsonObjectAdapter, written from its callers.
package kd.fi.bd.model;

public class JsonObjectAdapter {
}
