/*
 * Callback where success carries nothing and error carries an ERPublizonSupported object instead
 * of a code and message.
 */
package dk.ralmelin.data.Delegates;

import dk.ralmelin.data.ObjectModel.ERPublizonSupported;

public interface ERPublizonSupportedListener {

    void success();

    void error(ERPublizonSupported result);
}
