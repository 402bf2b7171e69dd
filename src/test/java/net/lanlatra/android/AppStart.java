package net.lanlatra.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.lanlatra.android.view.Authentication;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: the cloud stand-in, the server setting pointed at it, the app from its manifest
 * (Application, then the launcher activity), and what that screen shows. Not part of the test suite.
 */
public class AppStart extends StandInTest {
    /**
     * Prints instead of asserting, so only a crash while starting the app fails it.
     */
    @Test
    public void start() {
        System.out.println("Cloud stand-in: " + cloud.getBaseUrl() + " (account " + EMAIL + " / " + PASSWORD + ")");
        Authentication screen = Robolectric.buildActivity(Authentication.class).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Hidden views are skipped together with their children, so only what the user sees is
        // listed.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText and Button are checked before TextView because both subclass it. Empty
        // TextViews are left out.
        if (view instanceof EditText) {
            System.out.println("  field: " + ((EditText) view).getHint());
        } else if (view instanceof Button) {
            System.out.println("  button: " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
