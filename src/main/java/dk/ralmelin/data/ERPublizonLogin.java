/*
 * Holds one library login's two support flags, retailer id and card number, all fixed at
 * construction.
 */
package dk.ralmelin.data;

public class ERPublizonLogin {

    private boolean mRalmelin;
    private boolean mLydbog;
    private int mRetailerId;
    private String mCardNumber;

    /**
     * Names differ between the constructor and the getters: elbSupport is returned by getRalmelin
     * and lydbogSupport by getLydbog.
     */
    public ERPublizonLogin(boolean elbSupport, boolean lydbogSupport, int retailerId, String cardNumber) {
        mRalmelin = elbSupport;
        mLydbog = lydbogSupport;
        mRetailerId = retailerId;
        mCardNumber = cardNumber;
    }

    public boolean getRalmelin() {
        return mRalmelin;
    }
    public boolean getLydbog() {
        return mLydbog;
    }
    public int getRetailerId() {
        return mRetailerId;
    }
    public String getCardNumber() { return mCardNumber; }
}
