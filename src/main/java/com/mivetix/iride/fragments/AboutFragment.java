/*
 * Builds the About screen. Its header list button opens the sliding menu, and three buttons dial
 * the dispatch phone, open an email chooser addressed to the dispatch email, and open
 * LegalActivity. Both contact values are read from ConsumerIDs once, when the view is created, and
 * are kept in fields that the click handlers read later. The call button is hidden when no phone
 * number is stored.
 */
package com.mivetix.iride.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.mivetix.iride.R;
import com.mivetix.iride.activities.HomeActivity;
import com.mivetix.iride.activities.LegalActivity;
import com.mivetix.iride.application.IRideApplication;
import com.mivetix.iride.helper.ConsumerIDs;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.Utils;

public class AboutFragment extends BasicFragment {

    private String mDispatchPhone;
    private String mDispatchEmail;
    private Context mContext;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, null);
        mContext = getActivity();

        // The header is inflated separately because setFormHeader installs it in the action bar
        // rather than in this layout.
        View header = inflater.inflate(R.layout.main_header, null);
        ImageButton btn_list = (ImageButton) header.findViewById(R.id.btn_list );
        btn_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity)getActivity()).getSlidingMenu().toggle(true);
                FormHelper.hideKeyboard(getActivity());
            }
        });

        // When getActivity returns null, the application context stands in for reading ConsumerIDs
        // and for launching LegalActivity.
        if (mContext==null){
            mContext = IRideApplication.getContext();
        }
        mDispatchEmail = ConsumerIDs.getCompanyEmail(mContext);
        mDispatchPhone = ConsumerIDs.getCompanyPhone(mContext);


        LinearLayout mCallDispatchButton = (LinearLayout) view.findViewById(R.id.buttonCallDispatch);
        /**
         * Hide the call button if there is no phone number
         */
        if (Utils.notNullNotEmpty(mDispatchPhone)){
            mCallDispatchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uri = "tel:" + mDispatchPhone;
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(uri));
                    startActivity(intent);
                }
            });
        }
        else {
            mCallDispatchButton.setVisibility(View.GONE);
        }


        LinearLayout mEmailDispatchButton = (LinearLayout) view.findViewById(R.id.buttonEmailDispatch);


        // The email button stays active even without a stored address; in that case sendEmail
        // simply leaves the recipient out.
        mEmailDispatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 sendEmail(mDispatchEmail, "Customer Support", null);
            }
        });

        LinearLayout mLegalButton = (LinearLayout) view.findViewById(R.id.buttonLegal);

        mLegalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, LegalActivity.class);
                startActivity(intent);
            }
        });


        FormHelper.setFormHeader(getSherlockActivity().getSupportActionBar(), header);
        Utils.setFontForAllView((ViewGroup) view);

        return view;
    }


    /**
     * Each null argument is left out of the intent, and callers here always pass a null body. The
     * chooser lets the user pick a mail app, and if no app can take the intent, an alert is shown
     * instead.
     */
    private void sendEmail(String toAddress, String subject, String body) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text"); //this is mail
            if (toAddress != null)
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{toAddress});
            if (subject != null)
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (body != null)
                intent.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            FormHelper.alert(mContext, "Can not find email client");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks About as the selected side-menu entry each time this screen resumes.
        MenuFragment.selectItem(R.id.menu_link_about);
    }
}
