package kd.fi.gl.formplugin.multilingual;

public class MultilingualImportPlugin {
}
