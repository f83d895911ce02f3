/*
 * Declares transferring a balance and undoing that transfer.
 */
package kd.fi.gl.accountref.transferbal;

public interface IAccountRefBalTransfer {

    void transBal();

    void unTransBal();
}
