/*
 * Binds each new JSON-RPC call object to the data source's current server URL.
 */
package dk.ralmelin.data;

import dk.melnetix.lib.jsonrpc.JsonRpcClientCall;

public class ERPublizonClientCall extends JsonRpcClientCall {

    public ERPublizonClientCall() {
        setUrl(ERPublizonDataSource.getInstance().getServerUrl());
    }
}
