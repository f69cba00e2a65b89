package com.mivetix.iride.services.providers.login;

public class AuthorizeModel
{
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_STATE = "state";
    private static final char AMPERSAND = '&';

    private String mAccessToken;
    private String mState;

    private AuthorizeModel()
    {}

    /**
     * Parses a URL fragment such as "access_token=abc&state=12345678"; a value whose key is absent
     * is null.
     */
    public static AuthorizeModel fromLine(String line)
    {
        AuthorizeModel model = new AuthorizeModel();
        model.mAccessToken = AuthorizeModel.getValue(line, KEY_ACCESS_TOKEN);
        model.mState = AuthorizeModel.getValue(line, KEY_STATE);
        return model;
    }

    // Value follows "key=" and runs up to the next '&' or the end of the line; null without the key
    private static String getValue(String line, String key)
    {
        if (line.indexOf(key) == -1)
            return null;
        int start = line.indexOf(key) + key.length() + 1;
        int amp = line.indexOf(AMPERSAND, start);
        if (amp != -1)
            return line.substring(start, amp);
        else
            return line.substring(start);
    }

    public String getAccessToken()
    {
        return this.mAccessToken;
    }

    public String getState()
    {
        return this.mState;
    }
}
