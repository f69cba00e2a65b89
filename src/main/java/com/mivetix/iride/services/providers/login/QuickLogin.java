/*
 * Runs a login behind a progress dialog and, once signed in, loads the user's credit cards before
 * opening HomeActivity. The dialog's onShow starts TransportationJsonClientUsage.login. On success
 * the card request replaces the login request in mAction, so onDismiss targets whichever request
 * is current, and every outcome of the card request opens the home screen. A login failure logs
 * the session out, shows the error and runs the optional failure callback. Dismissing the dialog
 * before the current request is finished interrupts it and logs out.
 */
package com.mivetix.iride.services.providers.login;

import android.content.Context;
import android.content.Intent;

import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.ProgressService;
import com.mivetix.iride.helper.SessionManager;
import com.mivetix.iride.model.CreditCardModel;
import com.mivetix.iride.runtime.ConsumerSession;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;
import com.mivetix.iride.services.http.RequestAction;
import com.mivetix.iride.services.providers.logout.LogoutProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickLogin
{
    private static final String TAG = "Quick Login";

    /**
     * Same as the four-argument form, with no failure callback.
     */
    public static void login(Context context, String email, String password)
    {
        login(context, email, password, null);
    }

    public static void login(final Context context, final String email, final String password, final Runnable failureCallback)
    {
        // A null email or password does nothing at all: no dialog and no callback.
        if (email != null && password != null)
        {
            ProgressService.dismissProgress("loginprogressdismiss");

            ProgressService.showProgress(context, false, new ProgressService.ProgressFactory()
            {
                @Override
                public ProgressService.XProgressDialog buildProgressDialog(Context context)
                {
                    return new ProgressService.XProgressDialog(context, "Logging in...")
                    {
                        // Holds the request in flight, first the login and then the credit card
                        // request, so that onDismiss can interrupt it.
                        private RequestAction mAction;

                        @Override
                        public void onShow()
                        {
                            this.mAction = TransportationJsonClientUsage.login(context, email, password, new AuthorizeCallback()
                            {
                                // Shared by every credit card outcome, so the user reaches the
                                // home screen even when the cards fail to load.
                                private void openHomeActivity()
                                {
                                    Console.wtf(TAG, "openHomeActivity");

                                    ProgressService.dismissProgress("QuickLogin1");

                                    Intent intent = new Intent(context, HomeActivity.class);
                                    context.startActivity(intent);
                                }

                                @Override
                                public void onSuccess()
                                {
                                    // The default card is cleared first so a card set before this
                                    // login isn't kept; it stays null unless the card list below
                                    // yields one.
                                    ConsumerSession.setDefaultCreditCard(null);

                                    // Assigning the card request to mAction lets a dismiss during
                                    // card loading interrupt this request instead of the login
                                    // request.
                                    mAction = TransportationJsonClientUsage.getCreditCards(context, new TransportationJsonResponseHandler.TransportationCallback()
                                    {
                                        private static final int DEFAULT_CREDIT_CARD_INDEX = 0;

                                        @Override
                                        public void onStart()
                                        {
                                            super.onStart();
                                            Console.wtf(TAG, "onStart creditcard call");
                                        }

                                        @Override
                                        public void onFinish()
                                        {
                                            super.onFinish();
                                            Console.wtf(TAG, "onFinish creditcard call");
                                        }

                                        // An object instead of an array opens the home screen
                                        // without setting a default card.
                                        @Override
                                        public void onSuccess(JSONObject response)
                                        {
                                            Console.wtf(TAG, "onSuccess1 creditcard call");
                                            openHomeActivity();
                                        }

                                        @Override
                                        public void onSuccess(JSONArray response)
                                        {
                                            Console.wtf(TAG, "onSuccess2 creditcard call");

                                            // Only the first card (index 0) becomes the default,
                                            // and an empty array leaves none set.
                                            if (response.length() > 0)
                                                try
                                                {
                                                    CreditCardModel creditCard = CreditCardModel.fromJSON(response.getJSONObject(DEFAULT_CREDIT_CARD_INDEX));
                                                    ConsumerSession.setDefaultCreditCard(creditCard);
                                                }
                                                catch (Exception exception)
                                                {
                                                    // No default card is set when the first entry can't be parsed
                                                }
                                            openHomeActivity();
                                        }

                                        @Override
                                        public void onFailure(String message)
                                        {
                                            Console.wtf(TAG, "onFailure creditcard call");

                                            // A card failure doesn't block the login: the home
                                            // screen is still opened and the error is only shown
                                            // as a toast.
                                            openHomeActivity();

                                            FormHelper.showShortToast(context, "Can't load credit cards: " + message);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(LoginException exception)
                                {
                                    // logoutUser is called on a new SessionManager before the
                                    // dialog closes and the message from getErrorMessage is shown.
                                    SessionManager session = new SessionManager(context);
                                    session.logoutUser();
                                    ProgressService.dismissProgress("QuickLogin2");
                                    FormHelper.alert(context, exception.getErrorMessage());
                                    if (failureCallback != null)
                                        failureCallback.run();
                                }
                            });
                        }

                        @Override
                        public void onDismiss()
                        {
                            // Only a request that isn't finished counts as a cancellation: it is
                            // interrupted and the user is logged out with the reason "Login
                            // canceled".
                            if (this.mAction != null && !this.mAction.isRequestFinished())
                            {
                                this.mAction.interruptRequest();
                                LogoutProvider.logout(context, "Login canceled", false);
                            }
                        }
                    };
                }
            });
        }
    }
}
