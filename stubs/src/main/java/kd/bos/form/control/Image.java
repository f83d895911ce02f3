// Stand-in for the host platform: Image, written from its callers.
package kd.bos.form.control;

public class Image extends Control {
    private String url;
    public void setUrl(String url) { this.url = url; }
    public String getUrl() { return url; }
}
