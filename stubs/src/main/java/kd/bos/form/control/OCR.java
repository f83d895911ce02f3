// Stand-in for the host platform: OCR, written from its callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.OCRListener;

/** The OCR control: scanning is an outside service, not rebuilt; the calls are recorded. */
public class OCR extends Control {
    private final List<OCRListener> listeners = new ArrayList<>();
    public void addOCRListener(OCRListener l) { listeners.add(l); }
    public List<OCRListener> getOCRListeners() { return listeners; }
    public void scanAndOCR() { kd.bos.standin.CallLog.record("OCR.scanAndOCR", key); }
    public void loadPicture(String url) { kd.bos.standin.CallLog.record("OCR.loadPicture", key, url); }
}
