package com.mivetix.iride.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.mivetix.iride.R;

// SHELL: to be written by its step.
public class RideActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride);
    }
}
