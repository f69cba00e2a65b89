/*
 * Reports how a login ended: success, or failure with a LoginException.
 */
package com.mivetix.iride.services.providers.login;

public interface AuthorizeCallback
{
    void onFailure(LoginException exception);
    void onSuccess();
}
