/*
 * Declares one callback for cancelling a media process.
 */
package cn.velravia.app.util;

public interface IDMediaProcess {

    void CallCancel();

}
