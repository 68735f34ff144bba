package dk.ralmelin.data.ObjectModel;

/**
 * Outcome of a createLoan call: the server's code (0 means success) and its message.
 */
public class ERPublizonLoanCreation {
    private int mErrorCode;
    private String mErrorMessage;

    public ERPublizonLoanCreation(int code, String message) {
        this.mErrorCode = code;
        this.mErrorMessage = message;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
