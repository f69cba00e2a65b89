package com.mivetix.iride.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Session manager class for Shared Preference.
 */

public class SessionManager {

    /**
     * These keys are stored in the "i_ride_preferences" file and read back by the getters below.
     */
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_FIRST_NAME = "first_name";
    public static final String KEY_LAST_NAME = "last_name";
    public static final String KEY_PHONE = "phone";
    private static final String PREFERENCE_NAME = "i_ride_preferences";
    private static final String IS_LOGIN = "is_logged_in";
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    private Context mContext;

    /**
     * SessionManager constructor.
     *
     * @param context the context
     */
    public SessionManager(Context context) {
        this.mContext = context;
        mSharedPreferences = this.mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // A single editor is reused for every write; each write method commits its own changes
        // synchronously.
        mEditor = mSharedPreferences.edit();
    }

    /**
     * Creates login session.
     *
     * @param email    the email
     * @param password the password
     * @param user_id  the user id
     */
    public void createLoginSession(String email, String password, String user_id) {
        mEditor.putBoolean(IS_LOGIN, true);
        mEditor.putString(KEY_EMAIL, email);
        // The password is stored in encoded form and decoded in getPassword.
        mEditor.putString(KEY_PASSWORD, EncryptionHelper.encode(password));
        mEditor.putString(KEY_USER_ID, user_id);
        mEditor.commit();
    }

    /**
     * Sets profile info.
     *
     * @param firstName the first name
     * @param lastName  the last name
     * @param phoneNum  the phone num
     */
    public void setProfileInfo(String firstName, String lastName, String phoneNum) {
        mEditor.putString(KEY_FIRST_NAME, firstName);
        mEditor.putString(KEY_LAST_NAME, lastName);
        mEditor.putString(KEY_PHONE, phoneNum);
        mEditor.commit();
    }

    /**
     * Get user profile data's.
     *
     * @return the user data's
     */
    public String getFirstName() {
        return mSharedPreferences.getString(KEY_FIRST_NAME, null);
    }

    public String getLastName() {
        return mSharedPreferences.getString(KEY_LAST_NAME, null);
    }

    public String getUserID() {
        return mSharedPreferences.getString(KEY_USER_ID, null);
    }

    public String getEmail() {
        return mSharedPreferences.getString(KEY_EMAIL, null);
    }

    public void setEmail(String email) {
        mEditor.putString(KEY_EMAIL, email);
        mEditor.commit();
    }

    public String getPhone() {
        return mSharedPreferences.getString(KEY_PHONE, null);
    }

    public String getPassword() {
        // Passes null to decode when no password has been stored.
        return EncryptionHelper.decode(mSharedPreferences.getString(KEY_PASSWORD, null));
    }

    public void setPassword(String password) {
        mEditor.putString(KEY_PASSWORD, EncryptionHelper.encode(password));
        mEditor.commit();
    }

    /**
     * Clear sharedpreferences and log out the user, keeping the email.
     */
    public void logoutUser() {
        // The email is read before clearing so the login screen can keep it after logout; IS_LOGIN
        // and all other keys are removed.
        String email = getEmail();
        mEditor.clear();
        mEditor.commit();
        // Runs a second commit after the clear.
        setEmail(email);
    }

    /**
     * Is checked user already logged in.
     *
     * @return the boolean
     */
    public boolean isLoggedIn() {
        return mSharedPreferences.getBoolean(IS_LOGIN, false);
    }
}
