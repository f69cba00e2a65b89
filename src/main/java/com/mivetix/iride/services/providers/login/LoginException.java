/*
 * Carries a login failure either as one of the numbered codes below or, with code -1, as free
 * text, and turns it into a message for the user.
 */
package com.mivetix.iride.services.providers.login;

public class LoginException extends Exception
{
    /**
     * The codes double as indexes into MESSAGES, so a new code needs its name added there at the
     * same position.
     */
    public static final int AUTHORIZATION_PROCESS_CAN_NOT_BE_PERFORMED = 0;
    public static final int CONNECTION_PROBLEM = 1;
    public static final int REDIRECT_URL_NOT_FOUND = 2;
    public static final int INVALID_REDIRECT_URL = 3;
    public static final int INVALID_EMAIL_OR_PASSWORD = 4;
    public static final int INVALID_REQUEST = 5;
    public static final int UNHANDLED_EXCEPTION = 6;
    public static final int CONNECT_TIMEOUT = 7;
    public static final int SERVER_NOT_AVAILABLE = 8;

    private static final String[] MESSAGES = {
        "AUTHORIZATION_PROCESS_CAN_NOT_BE_PERFORMED",
        "CONNECTION_PROBLEM",
        "REDIRECT_URL_NOT_FOUND",
        "INVALID_REDIRECT_URL",
        "INVALID_EMAIL_OR_PASSWORD",
        "INVALID_REQUEST",
        "UNHANDLED_EXCEPTION",
        "CONNECT_TIMEOUT",
        "SERVER_NOT_AVAILABLE"
    };

    private int mErrorCode;
    private String mMessage;

    /**
     * The code must be one of the constants 0–8, because getMessage indexes MESSAGES with it
     * directly.
     */
    public LoginException(int code)
    {
        this.mErrorCode = code;
    }

    public LoginException(String message)
    {
        this.mErrorCode = -1;
        this.mMessage = message;
    }

    /**
     * Keeps only the wrapped exception's message, which may be null; code -1 makes getMessage
     * return that text.
     */
    public LoginException(Throwable exception)
    {
        this.mErrorCode = -1;
        this.mMessage = exception.getMessage();
    }

    public int getErrorCode()
    {
        return this.mErrorCode;
    }

    @Override
    public String getMessage()
    {
        if (this.mErrorCode != -1)
            return LoginException.MESSAGES[this.mErrorCode];
        else
            return this.mMessage;
    }


    public String getErrorMessage()
    {
        return getErrorMessage(this);
    }

    /**
     * Codes 0, 1, 4, 7 and 8 get a readable sentence and the rest fall back to getMessage, e.g.
     * code 3 yields the constant name "INVALID_REDIRECT_URL" and code -1 the stored text.
     */
    private static String getErrorMessage(LoginException exception)
    {
        switch (exception.getErrorCode())
        {
        case AUTHORIZATION_PROCESS_CAN_NOT_BE_PERFORMED:
            return "Authorization process can not be performed. Please check your internet connection or credentials.";
        case CONNECTION_PROBLEM:
            return "No internet connection.";
        case INVALID_EMAIL_OR_PASSWORD:
            return "Invalid email or password.";
        case CONNECT_TIMEOUT:
            return "Timed out to connect to server.";
        case SERVER_NOT_AVAILABLE:
            return "Server not available.";
        default:
            return exception.getMessage();
        }
    }
}
