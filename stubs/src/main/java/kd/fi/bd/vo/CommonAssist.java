// Stand-in for the host platform (its other module, fi.bd): CommonAssist, written from its callers.
package kd.fi.bd.vo;

public class CommonAssist {
}
