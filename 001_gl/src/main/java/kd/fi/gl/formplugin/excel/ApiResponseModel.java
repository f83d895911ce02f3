package kd.fi.gl.formplugin.excel;

public class ApiResponseModel {
}
