package kd.fi.gl.util;

public class SubsiDiaryLeftQueryHelper {
}
