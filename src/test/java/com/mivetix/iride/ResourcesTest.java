package com.mivetix.iride;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The compiled resources carry the ids of the first commit's R classes. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void layoutInflatesByItsIdWithItsViews() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.activity_welcome, null);
        assertTrue(root.findViewById(R.id.header) instanceof LinearLayout);
        assertTrue(root.findViewById(R.id.button_login) instanceof Button);
        assertTrue(root.findViewById(R.id.button_register) instanceof Button);
        assertNotNull(root.findViewById(R.id.left_offset));
        assertNotNull(root.findViewById(R.id.right_offset));
    }
}
