/*
 * Hands out a new, unconfigured DestEntryGenerator; call build before generating entries.
 */
package kd.fi.gl.finalprocessing.amort.dest;

import kd.fi.gl.voucher.carryover.genentry.IEntryGenerator;

/**
 * @Description 摊销源对方分录工厂
 *
 */
public class DestEntryGeneratorFactory {
    public static IEntryGenerator get(){
        return new DestEntryGenerator();
    }
}
