package kd.fi.gl.formplugin.importexport.builder;

public interface IImportBuilder {
}
