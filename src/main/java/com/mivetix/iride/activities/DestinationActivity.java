package com.mivetix.iride.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.mivetix.iride.R;

// SHELL: to be written by its step.
public class DestinationActivity extends SherlockActivity {

    public static boolean requestRideLockout = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destination);
    }
}
