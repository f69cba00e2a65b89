/*
 * Lists each payment type from PaymentType except credit card, rebuilding the list on every
 * resume. In read-only mode a tap makes the tapped type the default and closes the host activity;
 * otherwise taps do nothing. When hosted by HomeActivity, it also installs an action-bar header
 * whose list button toggles the sliding menu.
 */
package com.mivetix.iride.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.mivetix.iride.R;
import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.adapters.PaymentMethodAdapter;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.Utils;
import com.mivetix.iride.interfaces.Item;
import com.mivetix.iride.model.PaymentTypeModel;
import com.mivetix.iride.runtime.PaymentType;

import java.util.ArrayList;

public class StaticPaymentMethodsFragment extends BasicFragment implements
        AdapterView.OnItemClickListener {

    private static final String TAG = "Static Payment Methods Fragment";

    /**
     * Set by readOnly(). Call it before the view first resumes: the adapter receives the flag only
     * when it is created, while onItemClick reads it on every tap.
     */
    private boolean mReadOnly;


    private ListView mListView;
    private PaymentMethodAdapter mCardAdapter;
    private ArrayList<Item> mItems;
    private Context mContext;
    private SlidingMenu mMenu;

    public StaticPaymentMethodsFragment() {
        // Makes the fragment take part in the host's options menu.
        setHasOptionsMenu(true);
    }

    public void readOnly() {
        mReadOnly = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_static_payment_methods, null);
        mContext = getSherlockActivity();

        SherlockFragmentActivity sherlockActivity = getSherlockActivity();
        if (sherlockActivity instanceof HomeActivity) {
            HomeActivity homeActivity = (HomeActivity) sherlockActivity;
            mMenu = homeActivity.getSlidingMenu();

            // The header is added only when the host is a HomeActivity, because the sliding menu
            // it toggles comes from that activity.
            View header = inflater.inflate(R.layout.main_header, null);
            ImageButton btnList = (ImageButton) header.findViewById(R.id.btn_list);
            btnList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMenu.toggle(true);
                }
            });
            LinearLayout layoutButton = (LinearLayout) header.findViewById(R.id.layoutButton);
            // INVISIBLE hides the button area but keeps its space in the header layout.
            layoutButton.setVisibility(View.INVISIBLE);
            ActionBar actionBar = sherlockActivity.getSupportActionBar();
            FormHelper.setFormHeader(actionBar, header);
        }

        mListView = (ListView) view.findViewById(R.id.list_view);
        mListView.setOnItemClickListener(this);
        // The empty view is shown while the list has no items, for example before the first resume
        // fills it.
        mListView.setEmptyView(view.findViewById(R.id.empty_view));
        mItems = new ArrayList<Item>();
        // A view made anew (back from the back stack) gets its own adapter over the new list.
        mCardAdapter = null;

        Utils.setFontForAllView((ViewGroup) view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MenuFragment.selectItem(R.id.menu_link_payment_methods);

        // Clearing before refilling stops repeated resumes from listing the same types twice. The
        // adapter holds this same list, so it only needs a change notice.
        mItems.clear();
        if (mCardAdapter == null) {
            mCardAdapter = new PaymentMethodAdapter(mContext, mItems, mReadOnly);
            mListView.setAdapter(mCardAdapter);
        } else {
            mCardAdapter.notifyDataSetChanged();
        }

        int i = 0;
        for (PaymentType.PaymentTypeEntity type : PaymentType.getPaymentTypes()) {
            // Credit card is skipped. Since i rises by one per insert, each item goes at the end
            // and the PaymentType order is kept.
            if (type != PaymentType.PaymentTypeEntity.CREDIT_CARD) {
                mItems.add(i++, new PaymentTypeModel(type));
            }
        }
        mCardAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Item item = mItems.get(position);
        if (mReadOnly) {
            // The cast holds because onResume adds only PaymentTypeModel items.
            PaymentTypeModel paymentType = (PaymentTypeModel) item;
            PaymentType.setDefaultPaymentType(paymentType.getPaymentType(), "SPMF1");
            getActivity().finish();
        }
    }
}
