/*
 * Callback delivering an ERPublizonQuota, or an error code and message.
 */
package dk.ralmelin.data.Delegates;

import dk.ralmelin.data.ObjectModel.ERPublizonQuota;

public interface ERPublizonFetchQuotaResultListener {

    void getQuota(ERPublizonQuota quota);

    void getError(int errorCode, String errorMessage);
}
