/*
 * Callback delivering reservations as a Map keyed by String, or an error code and message.
 */
package dk.ralmelin.data.Delegates;

import dk.ralmelin.data.ObjectModel.ERPublizonReservation;

import java.util.Map;

public interface ERPublizonGetReservationsResultListener {

    void getResult(Map<String, ERPublizonReservation> result);

    void getError(int errorCode, String errorMessage);
}
