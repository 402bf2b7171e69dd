package net.lanlatra.android;

import static org.junit.Assert.*;

import net.lanlatra.android.view.Authentication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Authentication a = Robolectric.buildActivity(Authentication.class).setup().get();
        assertNotNull(a);
    }
}
