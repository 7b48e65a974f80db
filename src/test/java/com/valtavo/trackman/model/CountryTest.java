/*
 * Checks that a country's flag is the drawable named by its code, with " UK" still finding uk, and
 * that an unknown code falls back to the launcher icon.
 */
package com.valtavo.trackman.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.quick.vpn2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CountryTest {

    @Test
    public void flagIsTheDrawableNamedByTheCodeElseTheLauncherIcon() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(R.drawable.uk, shadowOf(new Country(" UK", Collections.emptyList()).getFlag(app)).getCreatedFromResId());
        assertEquals(R.mipmap.ic_launcher, shadowOf(new Country("xx", Collections.emptyList()).getFlag(app)).getCreatedFromResId());
    }
}
