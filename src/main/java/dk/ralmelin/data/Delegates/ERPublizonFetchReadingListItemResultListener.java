/*
 * Callback delivering read-later items in a HashMap keyed by String, or an error code and message.
 */
package dk.ralmelin.data.Delegates;

import dk.ralmelin.data.ObjectModel.ERPublizonReadLaterListItem;

import java.util.HashMap;

public interface ERPublizonFetchReadingListItemResultListener {

    void getResult(HashMap<String, ERPublizonReadLaterListItem> resultList);

    void getError(int errorCode, String errorMessage);
}
