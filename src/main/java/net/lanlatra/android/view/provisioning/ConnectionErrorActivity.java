/*
 * Error screen whose single try-again button hands the resource reference's select-Wi-Fi intent to
 * finishWithResult. The static accessors give the click listener its settings and that call.
 */
package net.lanlatra.android.view.provisioning;

import RadioThermostat.com.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.support.ThemeAttributes;

import net.lanlatra.android.view.AddDeviceActivity;

public class ConnectionErrorActivity extends AddDeviceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.connection_error_activity);

        setupRetryButton();
    }

    public final void setupRetryButton() {
        findViewById(R.id.try_again_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is read from the resource reference at click time, not when the
                // screen opened.
                launchIntent(ConnectionErrorActivity.this, getSettings(ConnectionErrorActivity.this).getResourceReference().getSelectWifiIntent());
            }
        });
    }

    /**
     * Static accessors give the click listener the settings and finishWithResult.
     */
    public static ThemeAttributes getSettings(ConnectionErrorActivity activity) {
        return activity.themeAttributes;
    }

    public static void launchIntent(ConnectionErrorActivity activity, Intent intent) {
        activity.finishWithResult(intent);
    }
}
