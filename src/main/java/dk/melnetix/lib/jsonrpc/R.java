package dk.melnetix.lib.jsonrpc;

public final class R {
    private R() {
        // empty private constructor to avoid instantiation
    }
}
