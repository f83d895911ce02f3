package kd.fi.gl.util;

public class MD5 {
}
