/*
 * Shows the user's stored credit cards together with the other payment types in a pull-to-refresh
 * list, reloading them each time the screen resumes or is pulled down. refreshCards empties the
 * list, then posts a job on ActionQueue that opens a progress dialog; the dialog's onShow starts
 * the card request, and the success, failure and object-answer callbacks as well as dismissal all
 * end in onRequestComplete. That method puts the non-card payment types at the head of the list,
 * refreshes the adapter, ends the pull animation and reports the job done to the queue. In
 * read-only mode a tap picks the default card or payment type and closes the activity; otherwise a
 * card opens for editing. Inside HomeActivity the header's plus button opens CreditCardActivity to
 * add a card.
 */
package com.mivetix.iride.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.CreditCardActivity;
import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.adapters.PaymentMethodAdapter;
import com.mivetix.iride.helper.ActionQueue;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.ProgressService;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.interfaces.Item;
import com.mivetix.iride.model.CreditCardModel;
import com.mivetix.iride.model.PaymentTypeModel;
import com.mivetix.iride.runtime.ConsumerSession;
import com.mivetix.iride.runtime.PaymentType;
import com.mivetix.iride.services.TransportationJsonClientUsage;
import com.mivetix.iride.services.TransportationJsonResponseHandler;
import com.mivetix.iride.services.http.RequestAction;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RefreshablePaymentMethodsFragment extends BasicFragment
        implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener<ListView> {

    /**
     * Log tag used with Console.wtf throughout this fragment.
     */
    private static final String TAG = "Refreshable Payment Methods Fragment";

    private PullToRefreshListView mListView;
    /**
     * Wraps mItems directly, so each change to mItems has to be followed by notifyDataSetChanged
     * for the rows to match.
     */
    private PaymentMethodAdapter mCardAdapter;
    /**
     * Holds the payment types first and the cards after them; onItemClick reads it at one less
     * than the tapped list position.
     */
    private ArrayList<Item> mItems;
    private Context mContext;
    private SlidingMenu mMenu;
    /**
     * Passed to the adapter only when the adapter is built, and read again on each tap to decide
     * whether a tap selects or opens an item.
     */
    private boolean mReadOnly;
    /**
     * Set for one second after each completed refresh, or until the next answer arrives. While it is
     * set, the non-card payment types are not added again, which keeps quick repeated completions
     * from inserting duplicates.
     */
    private boolean didJustRun = false;

    public RefreshablePaymentMethodsFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * Has to be called before refreshCards builds the adapter, since the adapter receives the flag
     * only once, at construction.
     */
    public void readOnly() {
        mReadOnly = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_refreshable_payment_methods, null);
        mContext = getSherlockActivity();

        SherlockFragmentActivity ctx = getSherlockActivity();
        // Only HomeActivity supplies a sliding menu, so only there is the custom header with the
        // menu toggle and the add-card button installed.
        if (ctx instanceof HomeActivity) {
            mMenu = ((HomeActivity) ctx).getSlidingMenu();
            View headerView = inflater.inflate(R.layout.main_header, null);
            ImageButton addPayment = (ImageButton) headerView
                    .findViewById(R.id.buttonExtra);
            if (addPayment.getVisibility() == View.INVISIBLE) {
                addPayment.setVisibility(View.VISIBLE);
            }
            ImageButton btnList = (ImageButton) headerView
                    .findViewById(R.id.btn_list);
            btnList.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mMenu.toggle(true);
                }
            });
            // The extra header button becomes a plus that opens CreditCardActivity with no card,
            // for adding one.
            addPayment.setImageResource(R.drawable.ico_plus);
            addPayment.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent creditCardIntent = new Intent(mContext,
                            CreditCardActivity.class);
                    startActivity(creditCardIntent);

                }
            });

            LinearLayout layoutButton = (LinearLayout) headerView
                    .findViewById(R.id.layoutButton);
            layoutButton.setVisibility(View.VISIBLE);

            FormHelper.setFormHeader(ctx.getSupportActionBar(), headerView);
        }

        mListView = (PullToRefreshListView)root.findViewById(R.id.list_view);
        mListView.setOnItemClickListener(this);
        // The empty view is shown while mItems is empty, which includes the time between clearing
        // the list and the answer arriving.
        mListView.setEmptyView(root.findViewById(R.id.empty_view));
        mListView.setOnRefreshListener(this);

        mItems = new ArrayList<Item>();
        // A view made anew (back from the back stack) gets its own adapter over the new list.
        mCardAdapter = null;

        Utils.setFontForAllView((ViewGroup) root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads from the server, so coming back from CreditCardActivity shows cards
        // added or edited there.
        MenuFragment.selectItem(R.id.menu_link_payment_methods);
        refreshCards();
    }

    public void refreshCards() {
        // The list is emptied at once and the adapter told, so old rows are not shown while the
        // new request is under way.
        mItems.clear();
        if (mCardAdapter == null) {
            mCardAdapter = new PaymentMethodAdapter(mContext, mItems, mReadOnly);
            mListView.setAdapter(mCardAdapter);
        } else {
            mCardAdapter.notifyDataSetChanged();
        }

        // The load runs as a job posted on ActionQueue, and reports its end through
        // callback.onActionCompleted, which onRequestComplete calls.
        ActionQueue.postAction(new ActionQueue.ActionContainer() {

            @Override
            public void invokeAction(final ActionQueue.Callback callback) {
                ProgressService.dismissProgress("refresh cards");

                ProgressService.showProgress(mContext, false,
                        new ProgressService.ProgressFactory() {
                            @Override
                            public ProgressService.XProgressDialog buildProgressDialog(Context ctx) {

                                return new ProgressService.XProgressDialog(ctx,
                                        mContext.getString(R.string.please_wait)
                                ) {

                                    // Set in onShow to the card request so that onDismiss can
                                    // interrupt it.
                                    private RequestAction mAction;

                                    // Common ending for success, failure, the object answer and
                                    // dismissal. Non-card payment types are inserted at indexes 0,
                                    // 1, 2 and so on, ahead of any cards already present and in
                                    // the order getPaymentTypes returns them; for example, with
                                    // types A, CREDIT_CARD, B and two loaded cards, the list
                                    // becomes A, B, card1, card2.
                                    private void onRequestComplete() {

                                        PaymentType.PaymentTypeEntity[] paymentTypes = PaymentType.getPaymentTypes();
                                        Console.wtf(TAG, "num entries = " + paymentTypes.length);
                                        if(!paymentTypes.equals(null)) {
                                            int index = 0;
                                            for(PaymentType.PaymentTypeEntity aPaymentType : paymentTypes) {
                                                Console.wtf(TAG, "adding method" + aPaymentType.getName());
                                                if(aPaymentType != PaymentType.PaymentTypeEntity.CREDIT_CARD) {
                                                    PaymentTypeModel next = new PaymentTypeModel(aPaymentType);
                                                    // A type already in the list (by PaymentTypeModel
                                                    // equality) is skipped, and while didJustRun is set
                                                    // every type is skipped.
                                                    if(!mItems.contains(next) && !didJustRun) {
                                                        mItems.add(index++, next);
                                                    }
                                                }
                                            }
                                        }
                                        didJustRun = true;
                                        // Clears the flag again 1000 ms later through a Handler on
                                        // the looper of the thread that runs this method.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                didJustRun = false;
                                            }
                                        }, 1000);
                                        // Builds the adapter if none exists yet, then notifies it
                                        // in either case so the new rows are drawn.
                                        if (mCardAdapter == null) {
                                            mCardAdapter = new PaymentMethodAdapter(mContext, mItems,
                                                    mReadOnly);
                                            mListView.setAdapter(mCardAdapter);
                                        }
                                        mCardAdapter.notifyDataSetChanged();
                                        // Call onRefreshComplete when the list has been refreshed.
                                        mListView.onRefreshComplete();
                                        // Reports the queued job finished.
                                        callback.onActionCompleted();
                                    }

                                    @Override
                                    public void onShow() {
                                        // The request starts only once the dialog is on screen, so
                                        // the dialog is showing for the whole time the request
                                        // runs.
                                        mAction = TransportationJsonClientUsage
                                                .getCreditCards(
                                                        mContext,
                                                        new TransportationJsonResponseHandler.TransportationCallback() {

                                                            @Override
                                                            public void onSuccess(
                                                                    JSONArray response) {
                                                                // The list is filled from this answer alone, and the
                                                                // payment types are added anew: a refresh asked for
                                                                // meanwhile may have filled it already.
                                                                mItems.clear();
                                                                // Reset so that onRequestComplete adds the payment
                                                                // types to the freshly cleared list even if an
                                                                // earlier completion happened within the last
                                                                // second.
                                                                didJustRun = false;
                                                                for (int i = 0; i < response
                                                                        .length(); i++) {
                                                                    try {
                                                                        // An entry for which fromJSON returns null or throws
                                                                        // is skipped, and the remaining entries still load.
                                                                        CreditCardModel card = CreditCardModel
                                                                                .fromJSON(response
                                                                                        .getJSONObject(i));
                                                                        if (card != null)
                                                                            mItems.add(card);
                                                                    } catch (Exception e) {
                                                                    }
                                                                }
                                                                // Sets the default card to the first item. The item
                                                                // is cast to CreditCardModel, so at this point
                                                                // mItems must hold only cards, which holds because
                                                                // the list was cleared above and the payment
                                                                // types are added afterwards.
                                                                if (!mItems.isEmpty())
                                                                    ConsumerSession
                                                                            .setDefaultCreditCard((CreditCardModel) mItems
                                                                                    .get(0));

                                                                ProgressService
                                                                        .dismissProgress("RPMFrag3");
                                                                onRequestComplete();
                                                            }

                                                            @Override
                                                            public void onFailure(
                                                                    String errorMessage) {
                                                                // On failure no cards are added: the list keeps what
                                                                // it held, the payment types are added, and the
                                                                // server's message is shown in an alert.
                                                                ProgressService
                                                                        .dismissProgress("RPMFrag2");
                                                                onRequestComplete();

                                                                FormHelper
                                                                        .alert(mContext,
                                                                                errorMessage);
                                                            }

                                                            // An object answer adds no cards; only the payment
                                                            // types end up in the list.
                                                            @Override
                                                            public void onSuccess(
                                                                    JSONObject response) {
                                                                ProgressService
                                                                        .dismissProgress("RPMFrag1");
                                                                onRequestComplete();
                                                            }

                                                        });
                                    }

                                    @Override
                                    public void onDismiss() {
                                        // Closing the dialog interrupts the card request and still
                                        // runs the common ending, so the pull animation stops and
                                        // the job is reported done.
                                        mAction.interruptRequest();
                                        onRequestComplete();
                                    }
                                };
                            }
                        });
            }

            @Override
            public String toString() {
                // Fixed label for this queued job.
                return "get_credit_cards";
            }
        });
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // The pull header's last-updated text is set to the current date and time, abbreviated,
        // before the reload starts.
        String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);

        // Update the LastUpdatedLabel
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        refreshCards();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Position 0 does not map to an item; position n maps to mItems index n - 1, so tapping
        // position 1 picks the first entry of mItems.
        if(position > 0) {
            Item item = mItems.get(position - 1);
            if (item instanceof CreditCardModel) {
                CreditCardModel card = (CreditCardModel) item;
                // In read-only mode the tapped card becomes the default card and credit card
                // becomes the default payment type, then the activity closes.
                if (mReadOnly) {
                    ConsumerSession.setDefaultCreditCard(card);
                    PaymentType.setDefaultPaymentType(PaymentType.PaymentTypeEntity.CREDIT_CARD, "RPMF1");
                    getActivity().finish();
                } else {
                    Intent intent = new Intent(mContext,
                            CreditCardActivity.class);
                    // Otherwise the card is passed to CreditCardActivity as an extra for editing.
                    intent.putExtra("CreditCardActivity.CARD_OBJECT", card);
                    startActivity(intent);
                }
            } else {
                if(mReadOnly) {
                    Console.wtf(TAG, "if did run");
                    // Any item that is not a card is a PaymentTypeModel, the only other kind this
                    // fragment puts into mItems.
                    PaymentTypeModel paymentType = (PaymentTypeModel) item;
                    PaymentType.setDefaultPaymentType(paymentType.getPaymentType(), "RPMF2");
                    getActivity().finish();
                } else {
                    Console.wtf(TAG, "else did run");
                    // In editing mode a tapped payment type closes this activity and starts
                    // HomeActivity through the stored context.
                    Intent intent = new Intent(mContext, HomeActivity.class);
                    getActivity().finish();
                    mContext.startActivity(intent);
                }
            }
        }
    }
}
