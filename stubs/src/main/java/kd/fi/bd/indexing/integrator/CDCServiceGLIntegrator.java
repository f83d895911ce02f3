// Stand-in for the host platform (its other module, fi.bd): CDCServiceGLIntegrator, written from its callers.
package kd.fi.bd.indexing.integrator;

public class CDCServiceGLIntegrator {
}
