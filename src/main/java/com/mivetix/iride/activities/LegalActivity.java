/*
 * Shows the legal terms page in a web view under a back header whose button closes the screen.
 */
package com.mivetix.iride.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.mivetix.iride.R;
import com.mivetix.iride.helper.ConsumerIDs;
import com.mivetix.iride.helper.FormHelper;

/**
 * The legal terms: the company's terms URL from the config, else R.string.legal_path, shown in
 * a web view under a back header.
 */
public class LegalActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);

        // The header is inflated without a parent and handed to the action bar through FormHelper.
        View header = getLayoutInflater().inflate(R.layout.back_header, null);
        ImageButton backTo = (ImageButton) header.findViewById(R.id.btn_list);
        backTo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        FormHelper.setFormHeader(getSupportActionBar(), header);

        WebView webView = (WebView) findViewById(R.id.web_view);
        // The page loads once, when the screen is created; the URL choice is left to ConsumerIDs.
        webView.loadUrl(ConsumerIDs.getCompanyTermsURL(this));
    }
}
