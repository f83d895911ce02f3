package kd.fi.gl.formplugin.importexport.builder.repository;

public class AcctBuilder {
}
