// Stand-in for the host platform: Image, written from its callers.
package kd.bos.form.control;

public class Image {
}
