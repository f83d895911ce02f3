// Stand-in for the host platform: Container, written from its callers.
package kd.bos.form.container;

public class Container {
}
