/*
 * Provides one shared marker object; the private constructor stops other code from calling new.
 */
package kd.fi.gl.report.assistbalance;

import java.io.Serializable;

/**
 * 进程内唯一的占位单例
 */
public class PlaceHolder implements Serializable {

    public static final PlaceHolder Instance = new PlaceHolder();

    private PlaceHolder() {
    }
}
