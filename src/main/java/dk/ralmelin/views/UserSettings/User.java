/*
 * Holds a user's name, phone number as an int and mail, all set once by the constructor and only
 * read back through getters.
 */
package dk.ralmelin.views.UserSettings;

public class User {
    public static String USERS_KEY = ":users";
    private String mName;
    public int getPhone() {
        return mPhone;
    }

    public String getName() {
        return mName;
    }

    public String getMail(){
        return mMail;
    }

    private int mPhone;
    private String mMail;

    public User(String userName, int userPhone, String userMail) {
        mName = userName;
        mPhone = userPhone;
        mMail = userMail;
    }
}
