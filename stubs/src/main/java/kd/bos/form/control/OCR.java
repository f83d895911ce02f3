// Stand-in for the host platform: OCR, written from its callers.
package kd.bos.form.control;

public class OCR {
}
