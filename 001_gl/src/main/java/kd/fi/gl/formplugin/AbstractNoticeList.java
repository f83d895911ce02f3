package kd.fi.gl.formplugin;

public abstract class AbstractNoticeList extends kd.bos.list.plugin.AbstractListPlugin {
}
