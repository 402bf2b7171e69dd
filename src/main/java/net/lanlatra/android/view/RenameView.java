/*
 * Lets the user rename one thermostat. onCreate looks up the thermostat by the "uuid" extra and
 * closes at once, with no animation, if the extra or the thermostat is missing. The current name
 * is appended to the field only on first creation: onRetainNonConfigurationInstance returns TRUE
 * to mark a recreation, so the name is not appended a second time to text that is already present.
 * Both the keyboard action and the save button call saveName, which stores a changed, non-empty
 * name and always finishes with RESULT_OK.
 */
package net.lanlatra.android.view;

import RadioThermostat.com.R;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import net.lanlatra.android.model.Thermostat;

public class RenameView extends PollingActivity {
    public String thermostatUuid;
    public Thermostat thermostat;
    public EditText nameField;
    public Button saveButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // With no session, nothing is set up.
        if (session == null) return;
        
        Bundle extras = getIntent().getExtras();        
        if (extras != null) {
            thermostatUuid = extras.getString("uuid");
        }        
        if (thermostatUuid == null) {
            finish();
            // Passing zero for both animations closes the screen with no transition.
            overridePendingTransition(0, 0);
            return;
        }
        thermostat = session.getThermostat(thermostatUuid);
        if (thermostat == null) {
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        
        setContentView(R.layout.rename_view);
        
        nameField = findViewById(R.id.thermostat_name);
        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {            
            public boolean onEditorAction(TextView view, int id, KeyEvent event) {
                // Done, Next or a released Enter key all save, the same as the button.
                if ((id == EditorInfo.IME_ACTION_DONE) || (id == EditorInfo.IME_ACTION_NEXT) || 
                		((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) && 
                		(event.getAction() == KeyEvent.ACTION_UP)) {
                    saveName(view);
                    return true;
                }
                return false;
            }
        });
        
        Object retained = getLastNonConfigurationInstance();
        // A retained Boolean means a configuration change; on a fresh start
        // getLastNonConfigurationInstance gives null and the name is filled in.
        if ((retained instanceof Boolean) == false) {
	        nameField.append( thermostat.getName() );
        }
        
        saveButton = findViewById(R.id.set_btn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                saveName(v);                
            }
        });
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Only the type matters: onCreate checks for a Boolean to detect recreation.
        return Boolean.TRUE;
    }

    @Override
    public void refreshView() {        
    }

    public final void saveName(View source) {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden first, using the window token of whichever view triggered the
        // save.
        imm.hideSoftInputFromWindow(source.getWindowToken(), 0);
        
        String newName = nameField.getText().toString().trim();
        // Example: "  Den " is trimmed to "Den" and saved if the current name differs. A blank
        // entry or the same name is not saved.
        if ((newName.length() > 0) && (newName.equals(thermostat.getName()) == false)) {
			FlurryAgent.logEvent("Renamed Thermostat");
			thermostat.setName(newName);
        	// Persists the new name through the app under the thermostat's UUID, after the
        	// in-memory model is updated.
        	app.setThermostatName(thermostat.getUUID(), thermostat.getName());
        }
        // RESULT_OK is returned even when nothing was saved.
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }
}
