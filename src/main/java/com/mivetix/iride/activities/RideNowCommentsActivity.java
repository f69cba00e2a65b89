/*
 * Shows a single field where the user types a ride-now pickup comment. Submit returns the text
 * with RESULT_OK under the comments extra key and finishes. The header back button and the home
 * item finish without setting a result, so the caller gets the default RESULT_CANCELED and no
 * data.
 */
package com.mivetix.iride.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.mivetix.iride.R;
import com.mivetix.iride.helper.Console;
import com.mivetix.iride.helper.FormHelper;
import com.mivetix.iride.helper.Utils;

public class RideNowCommentsActivity extends SherlockFragmentActivity {

    /**
     * Request code for callers that start this screen for a result.
     */
    public final static int REQUEST_ADD_RIDENOW_COMMENT = 94;

    public final static String TAG = "RideNowCommentsActivity";

    private EditText mPickupCommentsET;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_ridenowcomments);

        // Set header
        View header = getLayoutInflater().inflate(R.layout.back_header, null);
        ImageButton list_btn = (ImageButton) header.findViewById(R.id.btn_list);
        list_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without setResult, so the caller sees a cancel.
                finish();
            }
        });



        mPickupCommentsET = (EditText) findViewById(R.id.textPickupCommentsET);

        ((Button) findViewById(R.id.buttonSubmit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comments = FormHelper.textFromEdit(mPickupCommentsET);
                Intent returnIntent = new Intent();
                // Uses the same literal key as the comments extra in RideInformationActivity, so
                // readers of either screen can use one key.
                returnIntent.putExtra("AppResources.EXTRA_COMMENTS", comments);
                Console.wtf(TAG, "putting comments: " + comments);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        FormHelper.setFormHeader(getSupportActionBar(), header);

        // Runs after setContentView, so the app font reaches every view in the inflated layout.
        Utils.setFontForAllView((ViewGroup) getWindow().getDecorView());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        // Returns false for any other item, leaving it unhandled.
        return false;
    }

}
