package dk.melnetix.lib.infoobject.jsonrpc;

import dk.melnetix.lib.infoobject.InfoGalleryManager;
import dk.melnetix.lib.jsonrpc.JsonRpcClientCall;

/**
 * A JSON-RPC call aimed at the InfoGallery server.
 */
public class InfoGalleryJsonRpcClientCall extends JsonRpcClientCall {

	public InfoGalleryJsonRpcClientCall() {
		setUrl(InfoGalleryManager.getInstance().getServerUrl());
	}
}
