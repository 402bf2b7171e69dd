/*
 * Lets the user type a network name, pick its security type and, when that type needs one, a
 * password. The type lives in securityType, starting at NONE. Dialog 0 changes it, and
 * updateSecurityFields then shows its name and shows or hides the password row. Connect builds a
 * WifiNetwork from these inputs, stores it in the resource reference and starts the
 * CONFIGURE_NETWORK step. For a ThermostatSetupFlow whose model is not GEO, the picker offers only
 * types that ApSecurityType can map.
 */
package net.lanlatra.android.view.provisioning;

import RadioThermostat.com.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.support.ThemeAttributes;
import app.setup.wifi.ApSecurityType;
import app.setup.wifi.ThermostatSetupFlow;
import c.a.a.n.setup.ResourceReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lanlatra.android.model.WifiNetwork;
import net.lanlatra.android.model.WifiSecurityType;
import net.lanlatra.android.view.AddDeviceActivity;

public class WifiManualEntryActivity extends AddDeviceActivity {

    public EditText networkNameInput;

    public TextView securityTypeText;
    public View securityTypeView;

    public Button connectButton;
    public View passwordView;
    public TextView passwordText;

    /**
     * Starting value, shown by the updateSecurityFields call in onCreate until the user picks
     * another.
     */
    public WifiSecurityType securityType = WifiSecurityType.NONE;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wifi_manual_entry_activity);

        networkNameInput = findViewById(R.id.network_name);
        securityTypeText = findViewById(R.id.wifi_security_type_text);
        securityTypeView = findViewById(R.id.wifi_security_type_view);
        connectButton = findViewById(R.id.connect_button);

        passwordView = findViewById(R.id.password_view);
        passwordText = findViewById(R.id.password_text);

        setupListeners();
        // Runs once at creation so the label and password row match the starting type before any
        // pick.
        updateSecurityFields();
    }

    public final void setupListeners() {

        connectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String ssid = networkNameInput.getText().toString();

                // Read at click time, so the latest pick from the dialog is used.
                final WifiSecurityType securityType = getSecurityType(WifiManualEntryActivity.this);

                WifiNetwork network = new WifiNetwork(ssid, securityType);

                // The password is read only for types that need one, so text left in a hidden
                // field is never sent.
                if (securityType.isPasswordRequired()) {
                    String password = getPasswordText(WifiManualEntryActivity.this).getText().toString();
                    network.setPassword(password);
                }

                ResourceReference resourceReference =
                    getSettings(WifiManualEntryActivity.this).getResourceReference();

                resourceReference.setNetwork(network);

                // Unlike the other next-step launches here, this one passes no request code.
                startActivityWithSlide(
                    resourceReference.getNextIntent(ResourceReference.ProvisioningStep.CONFIGURE_NETWORK));
            }
        });

        securityTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 0 is the security type picker built in onCreateDialog.
                showDialogIfVisible(0);
            }
        });
    }

    @Override
    public Dialog onCreateDialog(int id) {

        if (id == 0) {
            // Starts from every WifiSecurityType value, in declaration order.
            List<WifiSecurityType> securityTypes = Arrays.asList(WifiSecurityType.values());

            // Only a ThermostatSetupFlow whose model is not GEO filters the list; any other flow,
            // or a GEO model, offers every type.
            if (
                themeAttributes.getResourceReference() instanceof ThermostatSetupFlow &&
                ((ThermostatSetupFlow) themeAttributes.getResourceReference()).getModel() != ThermostatSetupFlow.ThermostatModel.GEO
            ) {
                List<WifiSecurityType> filteredSecurityTypes = new ArrayList<WifiSecurityType>();

                for (WifiSecurityType securityType : securityTypes) {
                    // A type stays only when fromSecurityType maps it to non-null. For example,
                    // four values with one mapping to null leave three choices.
                    if (ApSecurityType.fromSecurityType(securityType) != null) {
                        filteredSecurityTypes.add(securityType);
                    }
                }

                securityTypes = filteredSecurityTypes;
            }

            // Final copy held by the click listener, so which indexes the same list the names were
            // built from.
            final List<WifiSecurityType> items = new ArrayList<WifiSecurityType>(securityTypes);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Choose Wi-Fi security type");
            builder.setItems(
                getDisplayNames(items),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WifiManualEntryActivity.setSecurityType(WifiManualEntryActivity.this, items.get(which));
                        // setSecurityType stores the pick first, so the refresh shows the new
                        // label and password row.
                        refreshSecurityFields(WifiManualEntryActivity.this);
                    }
                });

            return builder.create();

        } else {
            // Any other id is left to the parent's dialogs.
            return super.onCreateDialog(id);
        }
    }

    public final String[] getDisplayNames(List<WifiSecurityType> securityTypes) {
        // Names keep the list's order, so the index which returned by setItems maps back to the
        // right type.
        String[] displayNames = new String[securityTypes.size()];

        for (int i = 0; i < securityTypes.size(); i++) {
            displayNames[i] = securityTypes.get(i).getDisplayName();
        }

        return displayNames;
    }

    public final void updateSecurityFields() {
        securityTypeText.setText(securityType.getDisplayName());

        boolean hidePassword = !securityType.isPasswordRequired();
        passwordView.setVisibility(hidePassword ? View.GONE : View.VISIBLE);
    }

    public static EditText getNetworkNameInput(WifiManualEntryActivity activity) {
        return activity.networkNameInput;
    }

    public static WifiSecurityType getSecurityType(WifiManualEntryActivity activity) {
        return activity.securityType;
    }

    public static WifiSecurityType setSecurityType(
        WifiManualEntryActivity activity,
        WifiSecurityType securityType
    ) {
        activity.securityType = securityType;

        return securityType;
    }

    public static TextView getPasswordText(WifiManualEntryActivity activity) {
        return activity.passwordText;
    }

    public static ThemeAttributes getSettings(WifiManualEntryActivity activity) {
        return activity.themeAttributes;
    }

    public static void refreshSecurityFields(WifiManualEntryActivity activity) {
        activity.updateSecurityFields();
    }
}
