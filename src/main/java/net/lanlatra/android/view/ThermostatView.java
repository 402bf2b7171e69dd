/*
 * Drives the main screen for one thermostat. It finds the device by the uuid in the launching
 * intent and redraws every panel from the session model in refreshView. Taps become local model
 * updates plus app requests, followed by a refresh broadcast. Target changes are staged in
 * targetOffset and committed through handler-delayed runnables (arrow press, optional timed-hold
 * choice, commit), which may end in a prompt offering to write the new target into the schedule.
 * Only one view in the messaging area is visible at a time, chosen by showOnlyStatusView, and that
 * choice also decides which text views updateStatusTexts fills. Adjustment state survives a
 * configuration change through the Bundle built in onRetainNonConfigurationInstance and read back
 * at the end of onCreate.
 */
package net.lanlatra.android.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import RadioThermostat.com.R;

import app.support.DebugLog;
import app.support.FormatUtils;
import app.firmware.DiagLogTask;
import app.popup.ControlListener;
import app.popup.ControlPopup;
import app.popup.MessagePopup;
import app.popup.PercentLabel;
import app.popup.PopupBase;
import app.popup.WeatherLabel;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.lanlatra.android.model.FanMode;
import net.lanlatra.android.model.FeatureType;
import net.lanlatra.android.model.HoldMode;
import net.lanlatra.android.model.Location;
import net.lanlatra.android.model.Schedule;
import net.lanlatra.android.model.ScheduleSettings;
import net.lanlatra.android.model.ScheduleType;
import net.lanlatra.android.model.Thermostat;
import net.lanlatra.android.model.ThermostatMode;
import net.lanlatra.android.model.ThermostatStatus;
import net.lanlatra.android.view.schedule.AdvancedSchedule;
import net.lanlatra.android.view.schedule.ScheduleIntroView;
import net.lanlatra.android.view.schedule.SevenDaySchedule;
import net.lanlatra.android.view.schedule.WeekdaySatSunSchedule;
import net.lanlatra.android.view.schedule.WeekdayWeekendSchedule;
import net.lanlatra.android.widget.CostDifferenceView;
import net.lanlatra.android.widget.TemperatureView;

/**
 * Activity that implements ControlListener and passes itself into each ControlPopup it opens. Its
 * overridden setHold, setThermostatMode and setFanMode each dismiss the popup first, then either
 * return early, open a dialog, or update the local model, send the change through app and
 * broadcast a refresh.
 */
public class ThermostatView extends SetAwayActivity implements ControlListener {
	public static final String LOG_TAG = ThermostatView.class.getSimpleName();

	/**
	 * Identifies the thermostat to show. It is read from the "uuid" extra in onCreate, and while
	 * it is null refreshView finishes the activity instead of drawing anything.
	 */
	public String thermostatUuid = null;
    /**
     * Re-fetched from the session on every refreshView. It is null until the first refresh, and
     * the click handlers and runnables read it without a null check, so they depend on a refresh
     * having run first.
     */
    public Thermostat thermostat;
    /**
     * Location of the thermostat, also refreshed in refreshView. The away button, the receiver's
     * away confirmation and all time formatting use its time zone and id.
     */
    public Location location;
    /**
     * Accumulated arrow adjustment in display units: steps of 1 in Fahrenheit and 0.5 in Celsius.
     * It is added to currentTarget for display and for the commit, reset to 0 after every commit,
     * and also reset when setTargetRange sees a new setpoint or mode.
     */
    public double targetOffset = 0;
    /**
     * True while the efficient-schedule prompt is on offer. The yes and no buttons act only while
     * it is set, and refreshView ranks the prompt above every status view except the cost
     * estimate.
     */
    public boolean efficiencyPromptShown = false;
    /**
     * The last committed target change that may be offered as a schedule change. It is set in
     * commitTargetRunnable and cleared when the prompt is answered, times out or is judged
     * ineligible in showEfficiencyPrompt.
     */
    public PendingChange pendingChange = null;
    
    public Button awayButton;
    public ProgressBar refreshProgress;
    public ImageButton refreshButton;
    public ImageButton settingsButton;
    public ImageButton offersButton;
    public ImageButton performanceButton;
    public LinearLayout divider1;
    public LinearLayout divider2;
    public TextView nameText;
    public RelativeLayout mainPanel;

    public RelativeLayout temperaturePanel;
    public LinearLayout temperatureTransparency;
    public RelativeLayout awayFlag;
    public TemperatureView indoorTemp;
    public TemperatureView targetTemp;
    public View adjustTarget;
    public ImageButton scheduleButton;
    public PercentLabel humidityWidget;
    public WeatherLabel weatherWidget;
    public Button downArrow;
    public Button upArrow;
    public TextView autoLabel;

    public RelativeLayout messagingPanel;
    public LinearLayout messagingTransparency;
    public TextView defaultStatus;
    public TextView defaultTransitionMessage;
    public ProgressBar processingBar;
    public TextView processingMessage;
    public TextView confirmationMessage;
    public CostDifferenceView costDifferenceView;
    
    public RelativeLayout drView;
    public TextView drMessage;
    public Button optOutButton;
    public TextView drStatus;
    
    public RelativeLayout smartShiftView;
    public TextView smartShiftMessage;
    public TextView smartShiftTransitionMessage;
    public TextView smartShiftStatus;
    
    public RelativeLayout smartShiftOverrideView;
    public TextView smartShiftOverrideText;
    
    public RelativeLayout timedHoldView;
    public TextView timedHoldMessage;
    public Button timedHoldEditButton;

    public RelativeLayout reconnectView;
    public TextView reconnectStatus;
    public Button reconnectButton;

    public RelativeLayout offlinePanel;
    public LinearLayout offlineTransparency;
    public TextView offlineStatus;
    
    public LinearLayout buttonsLayout;
    public RelativeLayout modeButton;
    public RelativeLayout fanButton;
    public RelativeLayout holdButton;
    public TextView modeLabel;
    public ImageView modeIcon;
    public TextView fanLabel;
    public ImageView fanIcon;
    public TextView holdLabel;
    public ImageView holdIcon;

    public TextView activeStatusText;
    public TextView secondaryStatusText;
    
    public RelativeLayout efficientScheduleChange;
    public TextView efficientScheduleMessage;
    public Button efficiencyYesButton;
    public Button efficiencyNoButton;
    
    public Handler handler;
    public double targetStep; // Step applied per arrow press
    /**
     * Lower bound for the displayed target in display units, set by setTargetRange from the
     * thermostat limits; stepTargetDown stops once the shown value is no longer above it.
     */
    public double minTarget;
    /**
     * Upper bound for the displayed target in display units; stepTargetUp stops once the shown
     * value is no longer below it.
     */
    public double maxTarget;
    /**
     * Thermostat setpoint for targetMode, converted to Celsius when the session uses Celsius, so
     * it is always in the same units as targetOffset.
     */
    public double currentTarget;
    /**
     * Mode whose setpoint currentTarget holds. It also chooses between the heat and cool
     * transition for timed holds and the duration dialog.
     */
    public ThermostatMode targetMode;
    /**
     * Time until which a committed target change should last. It is passed to
     * app.setTargetTemperature and cleared after every commit, so stale values never carry into
     * the next adjustment.
     */
    public Date holdUntil;
    /**
     * Label of the chosen hold duration. It feeds the timed-hold message, becomes the first entry
     * of the duration dialog and supplies the analytics "until" value.
     */
    public String duration;
    /**
     * Dialog text chosen by the opt-out button; dialog 601 shows it as its message.
     */
    public String optOutMessage;
    /**
     * Event id captured by the opt-out button; dialog 601 marks and opts out only the event with
     * this id.
     */
    public long drEventId;

    /**
     * Popup currently added to a panel, or null. handleSettingTap compares its setting to toggle
     * it, showTargetLocked compares its message, and dismissPopup removes it.
     */
    public PopupBase activePopup;

    /**
     * Set only when the firmware dialog becomes due, and carried across configuration changes with
     * the rest of the retained state.
     */
    public String thermostatName;

    /**
     * Boxed so null means no unit has been applied yet; refreshView compares it with
     * session.useFahrenheit to notice a unit change and recompute targetStep.
     */
    public Boolean useFahrenheit;
    
    /**
     * Duration in milliseconds of each of the two stages of the popup slide-in animation.
     */
    private static final long ANIMATION_DURATION = 300;

    /**
     * Posted by displayConfirmation to fade the confirmation after 5 seconds. The fade ends with a
     * refreshView, which then picks the next status view.
     */
    public Runnable hideStatusRunnable = new Runnable() {
        @Override
        public void run() {
            fadeOutView(confirmationMessage);
        }
    };
    
    /**
     * Fires 2 seconds after the last arrow press, because each press removes and reposts it. When
     * the thermostat supports timed holds and its hold mode is no hold, temporary hold or smart
     * recovery, it shows the timed-hold choice, which commits later; in every other case it
     * commits at once.
     */
    public Runnable timedHoldRunnable = new Runnable() {
        @Override
        public void run() {
            if (thermostat.getSupportsTimedHold() && (
                    thermostat.getHoldMode() == HoldMode.NO_HOLD ||
                    thermostat.getHoldMode() == HoldMode.TEMPORARY_HOLD ||
                    thermostat.getHoldMode() == HoldMode.SMART_RECOVERY)) {

                showTimedHold();
            } else {
                commitTargetRunnable.run();
            }
        }
    };

    /**
     * Sends the staged target to the thermostat. It runs from timedHoldRunnable, 4 seconds after
     * showTimedHold, or from the duration dialog. The timed-hold edit button cancels the delayed
     * run, so only the dialog commits in that case.
     */
    public Runnable commitTargetRunnable = new Runnable() {
        @Override
        public void run() {
            
            // When the arrows ended back at the starting value nothing is sent, but the cleanup
            // below still runs and the prompt check finds no pending change.
            if (targetOffset != 0) {
                if (thermostat.getThermostatMode() != null) {
                    // Marks TARGET as processing so the following refresh shows the processing
                    // message while the request is outstanding.
                    session.setSettingProcessing(
                            thermostat.getUUID(), ThermostatStatus.Setting.TARGET, true);
                
                    // Example: currentTarget 70 and three up presses give targetOffset 3, so 73 is
                    // the new target.
                    double newTarget = currentTarget + targetOffset;

                    // Convert the target and offset back from display units
                    if (!useFahrenheit) {
                        newTarget = FormatUtils.celsiusToFahrenheit(newTarget);
                        targetOffset = FormatUtils.celsiusDeltaToFahrenheit(targetOffset);
                    }

                    // The local model is updated right away so the refresh shows the new value.
                    // Any mode other than COOL, including EMERGENCY_HEAT, writes the heat
                    // setpoint. The recent transition for that mode becomes the calendar point the
                    // schedule prompt works from.
                    Date transition = null;
                    if (thermostat.getThermostatMode() == ThermostatMode.COOL) {
                        thermostat.setCoolSetpoint(newTarget);
                        transition = thermostat.getRecentCoolTransition();
                    } else {
                        thermostat.setHeatSetpoint(newTarget);
                        transition = thermostat.getRecentHeatTransition();
                    }

                    // Sends the value in Fahrenheit together with holdUntil, which is null when no
                    // timed hold was chosen.
                    app.setTargetTemperature(thermostat.getUUID(), thermostat.getThermostatMode(), newTarget, holdUntil);
                    
                    // Analytics parameters. The "until" value turns every "next scheduled (...)"
                    // label into "next scheduled" and is N/A when no duration was chosen.
                    Map<String,String> params = new HashMap<String,String>();
                    params.put("mode", thermostat.getThermostatMode().name());
                    params.put("newTarget", "" + newTarget);
                    params.put("offset", "" + targetOffset);
                    String until = "N/A";
                    if (duration != null) {
                        until = duration.startsWith("next scheduled") ? "next scheduled" : duration;
                    }
                    params.put("until", until);
                    FlurryAgent.logEvent("Changed Target", params);

                    // This local variable hides the field. When the location is missing no
                    // pendingChange is recorded, so showEfficiencyPrompt below finds nothing to
                    // offer.
                    Location location = session.getLocation(thermostat.getLocationId());
                    if (location != null) {
                    	// The transition is placed in the location's time zone so the schedule
                    	// lookups use the thermostat's local day and time.
                    	Calendar transitionCalendar = Calendar.getInstance(location.getTimeZone());
                    	transitionCalendar.setTime(transition);
                    	pendingChange = new PendingChange(targetOffset, transitionCalendar, thermostat.getThermostatMode(), newTarget);
                    }
                }
            }

            // These resets run on every path, including when nothing was sent, so the next
            // adjustment starts from a clean state.
            targetOffset = 0;
            holdUntil = null;
            duration = null;

            // Hiding the adjustment views lets refreshView fall back to its normal status view
            // order; otherwise their visibility would keep them on top.
            costDifferenceView.setVisibility(View.GONE);
            smartShiftOverrideView.setVisibility(View.GONE);
            timedHoldView.setVisibility(View.GONE);

            // Runs before the refresh broadcast so efficiencyPromptShown is already set when
            // refreshView chooses which status view to show.
            showEfficiencyPrompt();

            // Triggers refreshView through the receiver registered in initReceiver, rather than
            // calling refreshView directly.
            sendBroadcast(new Intent("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL"));
        }
    };

    /**
     * Posted 15 seconds after the prompt appears. The flag and pendingChange are cleared and both
     * buttons disabled before the 2-second fade starts, so taps during the fade do nothing and the
     * refresh at its end no longer selects the prompt.
     */
    public Runnable efficiencyTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
        	efficiencyPromptShown = false;
        	pendingChange = null;
        	efficiencyNoButton.setEnabled(false);
        	efficiencyYesButton.setEnabled(false);
        	Animation fadeOutAnimation = new AlphaAnimation(1f, 0f);
        	fadeOutAnimation.setDuration(2000);
        	fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					FlurryAgent.logEvent("Efficient schedule notification fading without interaction");
					refreshView();
				}
        	});
        	efficientScheduleChange.startAnimation(fadeOutAnimation);
        }
    };
    
    @Override
    public void initReceiver() {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL")) {
                    refreshView();
                } else if (action.equals("RadioThermostat.com.AUTH_EXCEPTION_BROADCAST_SIGNAL")) {
                    handleAuthException(intent);
                } else if (action.equals("RadioThermostat.com.SET_AWAY_SUCCESSFUL_BROADCAST_SIGNAL")) {
                    String locationId = intent.getStringExtra("locationId");
                    // Compares against the location loaded by the last refreshView.
                    if (location.getId().equals(locationId)) {
                        displayConfirmation(String.format(getResources().getString(R.string.thermostat_view_set_away_successful), location.getName()));
                    }                    
                } else if (action.equals("RadioThermostat.com.SET_HOLD_SUCCESSFUL_BROADCAST_SIGNAL")) {
                    String uuid = intent.getStringExtra("uuid");
                    if (thermostat.getUUID().equals(uuid)) {
                        displayConfirmation(getResources().getString(R.string.thermostat_view_set_hold_successful));
                    }
                }

            }
        };
        
        // Only the receiver is set here; onCreate adds the away and hold actions the registrar
        // listens for.
        receiverRegistrar.setReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Returns early when the superclass left no session, before any view or listener is set
        // up, so every view field stays null in that case.
        super.onCreate(savedInstanceState);

        if (session == null) {
            return;
        }
        
        // These two actions are added here, before initReceiver registers the receiver. The receiver
        // also handles the refresh and auth actions, which are not added in this class.
        receiverRegistrar.addAction("RadioThermostat.com.SET_AWAY_SUCCESSFUL_BROADCAST_SIGNAL");
        receiverRegistrar.addAction("RadioThermostat.com.SET_HOLD_SUCCESSFUL_BROADCAST_SIGNAL");
        
        // Created on the UI thread during onCreate; it runs every delayed target, prompt and
        // confirmation runnable, and removeCallbacks on it is how pending steps are cancelled.
        handler = new Handler();

        setContentView(R.layout.thermostat_view);

        // Without extras thermostatUuid stays null and the first refreshView finishes the
        // activity.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            thermostatUuid = extras.getString("uuid");
        }

        nameText = findViewById(R.id.thermostat_name);

        awayButton = findViewById(R.id.away_btn);
        // Toggles away for the whole location, not just this thermostat, choosing the opposite of
        // the location's current away state.
        awayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	dismissPopup();
                boolean newAwayState = !location.isAway();
                FlurryAgent.logEvent("Button pressed: " + (newAwayState ? "Set Away" : "End Away") + " from ThermostatView");
                setAwayWithCheck(newAwayState, location.getId());
            }
        });
        
        refreshProgress = findViewById(R.id.refresh_progress);
        refreshButton = findViewById(R.id.refresh_btn);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FlurryAgent.logEvent("Button pressed: Refresh from ThermostatView");
                // Sets the session's updating flag so refreshView keeps showing the spinner
                // instead of the refresh button while the flag stays set.
                session.updating = true;
                refreshButton.setVisibility(View.INVISIBLE);
                refreshProgress.setVisibility(View.VISIBLE);
                // Requests fresh settings and weather; the results reach this screen through
                // refresh broadcasts.
                app.fetchAllSettings(true, true);
                app.refreshWeather(true);
            }
        });

        settingsButton = findViewById(R.id.settings_btn);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FlurryAgent.logEvent("Button pressed: Settings");
                Intent intent = new Intent(ThermostatView.this, SettingsView.class);
                intent.putExtra("uuid", thermostatUuid);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });
        
        // The offers button is looked up only when both the theme and the app state enable it, so
        // offersButton stays null otherwise and the divider check below depends on that.
        if (themeAttributes.programOffersEnabled && app.getAppState().programOfferEnabled) {
            offersButton = findViewById(R.id.offers_btn);
            offersButton.setVisibility(View.VISIBLE);
            offersButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    FlurryAgent.logEvent("Button pressed: Program Offers");
                    Intent intent = new Intent(ThermostatView.this, ProgramOffersWidgetView.class);
                    startActivityForResult(intent, 0);
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                }
            });
        }

        performanceButton = findViewById(R.id.performance_btn);
        performanceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FlurryAgent.logEvent("Button pressed: Runtime");
                Intent intent = new Intent(ThermostatView.this, RuntimeView.class);
                intent.putExtra("locationId", location.getId());
                intent.putExtra("uuid", thermostatUuid);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });

        scheduleButton = findViewById(R.id.schedule_btn);
        scheduleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FlurryAgent.logEvent("Button pressed: Schedule");
                // Goes through checkScheduleEdit, which may show a reason popup or a dialog
                // instead of opening the editor.
                checkScheduleEdit();
            }
        });

        // Show dividers if in portrait mode
        if (getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_PORTRAIT) {
            if (performanceButton != null) {
                divider1 = findViewById(R.id.divider_1);
                divider1.setVisibility(View.VISIBLE);
            }

            if (offersButton != null) {
                divider2 = findViewById(R.id.divider_2);
                divider2.setVisibility(View.VISIBLE);
            }
        }
        
        mainPanel = findViewById(R.id.main_panel);
        // A tap anywhere on the main panel closes an open popup.
        mainPanel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismissPopup();
            }
        });
        
        temperaturePanel = findViewById(R.id.temperature_panel);
        temperatureTransparency = findViewById(R.id.temperature_panel_transparency);
        
        // Thermostat temps
        awayFlag = findViewById(R.id.away_flag);
        indoorTemp = findViewById(R.id.indoor_temp);
        targetTemp = findViewById(R.id.target_temp);
        // Passes a null source, so a target tap never takes the disabled-message path in
        // handleSettingTap; it only opens or closes the target popup.
        targetTemp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                handleSettingTap(null, ThermostatStatus.Setting.TARGET);
            }
        });
        
        adjustTarget = findViewById(R.id.adjust_target);

        weatherWidget = new WeatherLabel(
                "Outdoor: ",
                (TextView) findViewById(R.id.weather_temp),
                (ImageView) findViewById(R.id.weather_icon)
        );

        // The humidity value itself is set on each refresh through setValue.
        humidityWidget = new PercentLabel("Humidity: ", (TextView) findViewById(R.id.humidity));

        upArrow = findViewById(R.id.up_arrow);
        // showTargetLocked both detects and explains a lock; when it returns true the press is
        // dropped and no step is applied or scheduled.
        upArrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	if (showTargetLocked()) return;
            	dismissPopup();
                stepTargetUp();
            }
        });

        downArrow = findViewById(R.id.down_arrow);
        // Same checks as the up arrow, then a step down.
        downArrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	if (showTargetLocked()) return;
            	dismissPopup();
                stepTargetDown();
            }
        });
        
        autoLabel = findViewById(R.id.auto_label);
                
        messagingPanel = findViewById(R.id.messaging_panel);
        messagingTransparency = findViewById(R.id.messaging_panel_transparency);
        
        defaultStatus = findViewById(R.id.default_status);
        defaultTransitionMessage = findViewById(R.id.default_transition_message);
        processingBar = findViewById(R.id.processing);
        processingMessage = findViewById(R.id.processing_message);
        confirmationMessage = findViewById(R.id.confirmation_message);
        costDifferenceView = findViewById(R.id.cost_diff_view);

        reconnectView = findViewById(R.id.reconnect_view);
        reconnectStatus = findViewById(R.id.reconnect_status);
        reconnectButton = findViewById(R.id.reconnect_button);
        // Starts a diagnostics upload for the thermostat's address and uuid, then opens the
        // connection flow with its name and address, flagged as coming from this screen.
        reconnectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FlurryAgent.logEvent("Button pressed: Connect Thermostat");
                
                new DiagLogTask().execute(
                        thermostat.getIpAddress(), thermostat.getUUID(),
                        "Connect Thermostat Diagnostics Collected");
                
                Intent intent = new Intent(ThermostatView.this, AddDeviceConnectView.class);
                intent.putExtra("name", thermostat.getName());
                intent.putExtra("ip", thermostat.getIpAddress());
                intent.putExtra("fromThermostatView", true);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });
        
        drView = findViewById(R.id.dr_view);
        drMessage = findViewById(R.id.dr_message);
        drStatus = findViewById(R.id.dr_status);
        optOutButton = findViewById(R.id.opt_out_button);
        // Prefers the active event over the next one. If neither allows opting out, optOutMessage
        // and drEventId keep their earlier values when dialog 601 opens.
        optOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FlurryAgent.logEvent("Button pressed: Opt Out");
                if (thermostat.getActiveDr() != null && thermostat.getActiveDr().allowsOptOut()) {
                	optOutMessage = getResources().getString(R.string.thermostat_view_opt_out_dialog_message_current);
                	drEventId = thermostat.getActiveDr().getEventId();
                } else if (thermostat.getNextDr() != null && thermostat.getNextDr().allowsOptOut()) {
                	optOutMessage = getResources().getString(R.string.thermostat_view_opt_out_dialog_message_next);
                	drEventId = thermostat.getNextDr().getEventId();
                }
                showDialogIfVisible(601);
            }
        });
        
        smartShiftView = findViewById(R.id.smart_shift_view);
        smartShiftMessage = findViewById(R.id.smart_shift_message);
        smartShiftTransitionMessage = findViewById(R.id.smart_shift_transition_message);
        smartShiftStatus = findViewById(R.id.smart_shift_status);
        
        smartShiftOverrideView = findViewById(R.id.smart_shift_override_view);
        smartShiftOverrideText = findViewById(R.id.smart_shift_override_message);
        
        timedHoldView = findViewById(R.id.timed_hold_view);
        timedHoldMessage = findViewById(R.id.timed_hold_message);
        timedHoldEditButton = findViewById(R.id.timed_hold_edit_button);
        // Cancelling the pending commit makes the duration dialog the only way this adjustment is
        // sent, either by a choice or by cancelling the dialog.
        timedHoldEditButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FlurryAgent.logEvent("Button pressed: Edit Adjust Until");
                handler.removeCallbacks(commitTargetRunnable);
                showDialogIfVisible(606);
            }
        });
        
        // Efficiency prompt UI
        
        efficientScheduleChange = findViewById(R.id.efficient_schedule_change);
        efficientScheduleMessage = findViewById(R.id.efficient_schedule_message);
        
        efficiencyYesButton = findViewById(R.id.efficiency_yes_button);
        // Accepts the offer. The proposal is read for analytics before setCurrentSetpoint edits
        // the schedule, then the whole schedule is sent. The flag check ignores taps after the
        // prompt was answered or timed out.
        efficiencyYesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	if (efficiencyPromptShown) {
	            	efficiencyPromptShown = false;
	            	handler.removeCallbacks(efficiencyTimeoutRunnable);
            		if (pendingChange != null) {
	            		ScheduleSettings settings = thermostat.getSchedule().getScheduleSettings(pendingChange.mode);
	            		String uuid = thermostat.getUUID();
	            		// Plays a confirmation sound before the request is sent.
	            		playSoundResource(R.raw.ching);
	            		// Marks SCHEDULE as processing so the refresh below shows the schedule
	            		// processing message.
	            		session.setSettingProcessing(uuid, ThermostatStatus.Setting.SCHEDULE, true);
	            		Map<String,String> params = settings.getProposedScheduleChange(pendingChange.target, pendingChange.untilCalendar, pendingChange.mode);
	            		settings.setCurrentSetpoint(pendingChange.target, pendingChange.untilCalendar);
	            		
	            		// Adjust for deadband if using a Carrier thermostat
	            		if (thermostat.isCarrier() && thermostat.getDeadband() != null) {
	            			Schedule schedule = thermostat.getSchedule();
	            			// The schedule for the other mode is adjusted against the one just
	            			// changed using the thermostat's deadband; skipped when that schedule
	            			// is missing.
	            			ScheduleSettings oppositeSettings = schedule.getScheduleSettings(pendingChange.mode == ThermostatMode.HEAT ? ThermostatMode.COOL : ThermostatMode.HEAT);
	            			if (oppositeSettings != null)
	            				oppositeSettings.adjustTempsForDeadband(settings, thermostat.getDeadband());
	            		}
	            		
	            		// Sends the thermostat's complete schedule after the local edits.
	            		app.setSchedule(uuid, thermostat.getLocationId(), thermostat.getSchedule(), false);
	            		FlurryAgent.logEvent("Button pressed: Enable more efficient schedule", params);
	            		pendingChange = null;
            		}
            		refreshView();
            	}
            }
        });
        
        efficiencyNoButton = findViewById(R.id.efficiency_no_button);
        // Declines the offer: only logs the proposal and clears the pending change; the schedule
        // is left as it was.
        efficiencyNoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	if (efficiencyPromptShown) {
	            	efficiencyPromptShown = false;
	            	handler.removeCallbacks(efficiencyTimeoutRunnable);
            		if (pendingChange != null) {
	            		ScheduleSettings settings = thermostat.getSchedule().getScheduleSettings(pendingChange.mode);
	            		Map<String,String> params = settings.getProposedScheduleChange(pendingChange.target, pendingChange.untilCalendar, pendingChange.mode);
	            		
	            		FlurryAgent.logEvent("Button pressed: Decline more efficient schedule", params);
	            		pendingChange = null;
            		}
            		refreshView();
            	}
            }
        });
        
        offlinePanel = findViewById(R.id.offline_panel);
        offlineTransparency = findViewById(R.id.offline_transparency);
        offlineStatus = findViewById(R.id.offline_status);
        
        buttonsLayout = findViewById(R.id.buttons);
        
        modeButton = findViewById(R.id.mode_button);
        // The three setting buttons share one layout, so each looks up its own label and icon
        // inside itself and sets its caption text.
        modeLabel = modeButton.findViewById(R.id.current_setting);
        modeIcon = modeButton.findViewById(R.id.setting_icon);
        ((TextView) modeButton.findViewById(R.id.label)).setText("Mode");
        modeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FlurryAgent.logEvent("Button pressed: Change Mode");
                handleSettingTap(modeButton, ThermostatStatus.Setting.MODE);
            }
        });

        fanButton = findViewById(R.id.fan_button);
        fanLabel = fanButton.findViewById(R.id.current_setting);
        fanIcon = fanButton.findViewById(R.id.setting_icon);
        ((TextView) fanButton.findViewById(R.id.label)).setText("Fan");
        fanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	FlurryAgent.logEvent("Button pressed: Change Fan");
                handleSettingTap(fanButton, ThermostatStatus.Setting.FAN);
            }
        });

        holdButton = findViewById(R.id.hold_button);
        holdLabel = holdButton.findViewById(R.id.current_setting);
        holdIcon = holdButton.findViewById(R.id.setting_icon);
        ((TextView) holdButton.findViewById(R.id.label)).setText("Hold");
        holdButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FlurryAgent.logEvent("Button pressed: Change Hold");
                handleSettingTap(holdButton, ThermostatStatus.Setting.HOLD);
            }
        });



        // Restores what onRetainNonConfigurationInstance saved. "tmode" and "until" are written
        // only when set, so they are read only when present; a missing "eventId" reads as 0.
        if (getLastNonConfigurationInstance() instanceof Bundle) {
            Bundle savedState = (Bundle) getLastNonConfigurationInstance();

            pendingLocationId = savedState.getString("awayLocationIdParam");
            targetOffset = savedState.getDouble("offset");
            currentTarget = savedState.getDouble("currentTarget");
            if (savedState.get("tmode") != null) {
                targetMode = ThermostatMode.valueOf(savedState.getString("tmode"));
            }
            if (savedState.get("until") != null) {
                holdUntil = new Date(savedState.getLong("until"));
            }
            duration = savedState.getString("duration");
            
            thermostatName = savedState.getString("name");
            optOutMessage = savedState.getString("optOutMessage");
            drEventId =  savedState.getLong("eventId");
        }

    }
    
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        if (600 == id) {
            // Without a loaded thermostat there is no name for the message, so the superclass
            // handles the id.
            if (thermostat == null) {
                return super.onCreateDialog(id);
            }
            
            dialog = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(
                                R.string.thermostat_view_firmware_update_dialog_title))
                        .setMessage(String.format(getResources().getString(
                                R.string.thermostat_view_firmware_update_dialog_message), 
                                    thermostat.getName()))
                        .setPositiveButton(getResources().getString(
                                R.string.thermostat_view_firmware_update_dialog_positive), 
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, 
                                            int which) {
                                        FlurryAgent.logEvent("Button pressed from dialog: "
                                                + "ThermostatView Update Firmware");
                                        Intent intent = new Intent(ThermostatView.this, UpdateFirmwareView.class);
                                        intent.putExtra("uuid", thermostatUuid);
                                        startActivityForResult(intent, 0);
                                        overridePendingTransition(R.anim.slide_left_in, 
                                                R.anim.slide_left_out);
                                        // Either answer stores the current time as the last
                                        // firmware query, which keeps isUpgradeDue false for the
                                        // next 7 days.
                                        app.getPreferences().setFirmwareQueryDate(thermostatUuid, (new Date()).getTime());
                                    }})
                        .setNegativeButton(getResources().getString(
                                R.string.thermostat_view_firmware_update_dialog_negative), 
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, 
                                            int which) {
                                        app.getPreferences().setFirmwareQueryDate(thermostatUuid, (new Date()).getTime());
                                    }})
                        .create();
        } else if (601 == id) {
            dialog =  new AlertDialog.Builder(this)
                            .setMessage(optOutMessage)
                            .setPositiveButton(getResources().getString(
                                    R.string.thermostat_view_opt_out_dialog_positive), 
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            FlurryAgent.logEvent("Opted Out of DR event");
                                            
                                            // Marks only the event whose id the opt-out button
                                            // captured, so the local model matches the request
                                            // before the refresh redraws the event view.
                                            if (thermostat.getActiveDr() != null
                                                    && thermostat.getActiveDr().getEventId() == drEventId) 
                                            {
                                                thermostat.getActiveDr().setOptedOut(true);
                                            } else if (thermostat.getNextDr() != null 
                                                    && thermostat.getNextDr().getEventId() == drEventId) 
                                            {
                                                thermostat.getNextDr().setOptedOut(true);
                                            }
                                            
                                            app.optOut(thermostatUuid, drEventId);
                                            
                                            sendBroadcast(new Intent(
                                                    "RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL"));                                          
                                        }})
                            .setNegativeButton(getResources().getString(
                                    R.string.thermostat_view_opt_out_dialog_negative), 
                                    null)
                            .create();
        } else if (602 == id) {
            dialog =  new AlertDialog.Builder(this)
                            .setMessage(getResources().getString(
                                    R.string.thermostat_view_smart_shift_auto_dialog_message))
                            .setPositiveButton(getResources().getString(
                                    R.string.thermostat_view_smart_shift_auto_dialog_positive), 
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            FlurryAgent.logEvent("SmartShift disabled");
                                            
                                            // Clears SmartShift locally, sends schedule id 0, then
                                            // calls setThermostatMode again; the retry reaches the
                                            // normal mode-change path only if isSmartShift now
                                            // reports false.
                                            thermostat.setIsSmartShift(false);
                                            app.setScheduleId(thermostatUuid, 0);
                                            
                                            setThermostatMode(ThermostatMode.AUTO);
                                        }})
                            .setNegativeButton(getResources().getString(
                                    R.string.thermostat_view_smart_shift_auto_dialog_negative), 
                                    null)
                            .create();
        } else if (603 == id) {
            dialog =  new AlertDialog.Builder(this)
                            .setMessage(getResources().getString(
                                    R.string.thermostat_view_setup_schedule_dialog_message))
                            .setPositiveButton(getResources().getString(
                                    R.string.thermostat_view_setup_schedule_dialog_positive), 
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Positive answer starts the guided setup flow; the
                                            // negative answer below opens the editor directly.
                                            Intent intent = new Intent(ThermostatView.this, ScheduleIntroView.class);
                                            intent.putExtra("uuid", thermostatUuid);
                                            startActivityForResult(intent, 0);
                                            overridePendingTransition(R.anim.slide_up, 0);
                                        }})
                            .setNegativeButton(getResources().getString(
                                    R.string.thermostat_view_setup_schedule_dialog_negative), 
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            openScheduleEditor();
                                        }})
                            .create();
        } else if (604 == id) {
            dialog =  new AlertDialog.Builder(this)
                            .setMessage(getResources().getString(
                                    R.string.thermostat_view_edit_schedule_smart_shift_dialog_message))
                            .setPositiveButton(getResources().getString(
                                    R.string.thermostat_view_edit_schedule_smart_shift_dialog_positive), 
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            openScheduleEditor();
                                        }})
                            .setNegativeButton(getResources().getString(
                                    R.string.thermostat_view_edit_schedule_smart_shift_dialog_negative), 
                                    null)
                            .create();
        } else if (605 == id) {
            dialog =  new AlertDialog.Builder(this)
                            .setMessage(getResources().getString(
                                    R.string.thermostat_view_variable_period_schedule_dialog_message))
                            .setPositiveButton(getResources().getString(
                                    R.string.thermostat_view_variable_period_schedule_dialog_positive), 
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(ThermostatView.this, ScheduleIntroView.class);
                                            intent.putExtra("uuid", thermostatUuid);
                                            startActivityForResult(intent, 0);
                                            overridePendingTransition(R.anim.slide_up, 0);
                                        }})
                            .setNegativeButton(getResources().getString(
                                    R.string.thermostat_view_variable_period_schedule_dialog_negative), 
                                    null)
                            .create();
        } else if (606 == id) {
            // LinkedHashMap keeps insertion order, so the index the dialog reports maps back to
            // the same label. The current duration label comes first with -1, meaning the next
            // scheduled transition; if it equals one of the fixed labels, the single entry stays
            // in first place with that fixed number of minutes.
            final Map<String,Integer> durations = new LinkedHashMap<String,Integer>();
            durations.put(duration, -1);
            durations.put("30 minutes", 30);
            durations.put("1 hour", 60);
            durations.put("2 hours", 120);
            durations.put("4 hours", 240);
            durations.put("6 hours", 360);
            dialog = new AlertDialog.Builder(this)
                        .setTitle("Adjust until: ")
                        .setItems(
                                durations.keySet().toArray(new CharSequence[] { }), 
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        String label = durations.keySet().toArray(
                                                new CharSequence[] { })[which].toString();
                                        // Looks up the minutes for the chosen label through the
                                        // same ordered key set used to build the list.
                                        int minutes = durations.get(label);
                                        
                                        // -1 holds until the next transition for targetMode; any
                                        // other value counts minutes from now, e.g. 120 gives now
                                        // plus 7,200,000 ms.
                                        if (minutes == -1) {
                                            Date transition = 
                                                    targetMode == ThermostatMode.HEAT ?
                                                            thermostat.getNextHeatTransition()
                                                                : thermostat.getNextCoolTransition();
                                            holdUntil = transition;
                                            ThermostatView.this.duration = "next scheduled";
                                        } else {
                                            holdUntil = new Date(System.currentTimeMillis() + minutes * 60000);
                                            ThermostatView.this.duration = label;
                                        }
                                        
                                        commitTargetRunnable.run();
                                    }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Cancelling the dialog still commits, ending the hold at the next
                            // scheduled transition for targetMode.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Date transition = 
                                        targetMode == ThermostatMode.HEAT
                                            ? thermostat.getNextHeatTransition()
                                            : thermostat.getNextCoolTransition();
                                holdUntil = transition;
                                ThermostatView.this.duration = "next scheduled";
                                commitTargetRunnable.run();
                            }
                        })
                        .create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        dismissPopup();
    }
    
    @Override
    public void refreshView() {
        if (thermostatUuid == null) {
            DebugLog.warn(LOG_TAG, "uuid null, finishing activity");
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        
        thermostat = session.getThermostat(thermostatUuid);
        if (thermostat == null) {
            DebugLog.warn(LOG_TAG, "thermostat null, finishing activity");
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        // The target version is only logged here; isUpgradeDue reads it again when deciding on the
        // dialog.
        String target = session.getTargetFirmwareVersion();
        if (target == null) {
            DebugLog.warn(LOG_TAG, "target firmware version null, not going to check for upgrade");
        }

        location = session.getLocation(thermostat.getLocationId());
        if (location == null) {
            DebugLog.warn(LOG_TAG, "location null, finishing activity");
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        
        nameText.setText(thermostat.getName());

        if (session.updating) {
            refreshButton.setVisibility(View.INVISIBLE);
            refreshProgress.setVisibility(View.VISIBLE);
        } else {
            refreshButton.setVisibility(View.VISIBLE);
            refreshProgress.setVisibility(View.INVISIBLE);
        }
        
        // INVISIBLE rather than GONE keeps the button's space in its layout.
        boolean hasUsage = location.hasFeature(FeatureType.USAGE);
        performanceButton.setVisibility((hasUsage == true) ? View.VISIBLE : View.INVISIBLE);

        // This early return leaves the popups, target values and status views as they were; only
        // the offline status text is updated.
        if (thermostat.isOffline() && !thermostat.isDirectlyConnected()) {
            awayButton.setVisibility(View.GONE);
            
            temperaturePanel.setVisibility(View.GONE);
            messagingPanel.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.GONE);

            offlinePanel.setVisibility(View.VISIBLE);

            scheduleButton.setVisibility(View.INVISIBLE);

            // The offline panel has its own status text, assigned directly because
            // showOnlyStatusView is not used on this path.
            activeStatusText = offlineStatus;

            updateStatusTexts(false, null);

            return;
        }
        
        // Steps and converted values are recalculated only when the unit setting changes. The step
        // is 1 in Fahrenheit and 0.5 in Celsius.
        if (useFahrenheit == null || useFahrenheit != session.useFahrenheit) {
    		useFahrenheit = session.useFahrenheit;
        	targetStep = 1;
        	if (!useFahrenheit)
        		targetStep = .5;
        }

        temperaturePanel.setVisibility(View.VISIBLE);
        messagingPanel.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.VISIBLE);

        offlinePanel.setVisibility(View.GONE);

        scheduleButton.setVisibility(View.VISIBLE);

        // Ambient temperature is passed with the unit flag for the view to format.
        indoorTemp.setTemperature(thermostat.getAmbientTemp(), useFahrenheit);
        humidityWidget.setValue(thermostat.getHumidity());
        
        // The fan controls are left untouched when the fan mode is unknown; the switch handles ON,
        // AUTO and CIRCULATE.
        if (thermostat.getFanMode() != null) {
            fanLabel.setText(thermostat.getFanModeDescription(
                    thermostat.getFanMode()).toUpperCase());
            fanLabel.setTextColor(getResources().getColor(R.color.on_teal));
            switch (thermostat.getFanMode()) {
            case ON:
                fanIcon.setImageResource(R.drawable.icon_on);
                break;
            case AUTO:
                fanIcon.setImageResource(R.drawable.icon_auto);
                break;
            case CIRCULATE:
                fanIcon.setImageResource(R.drawable.icon_circulate);
                break;
            }            
        }
        
        // disableTarget only swaps the arrow drawables below; presses are actually blocked by
        // showTargetLocked. showNextTransitionMessage decides whether the transition text may
        // reach the secondary status line.
        boolean disableTarget;
        boolean showNextTransitionMessage;
        
        // Three exclusive states: thermostat away, locked demand-response event, or normal. A
        // selected button means disabled, and handleSettingTap then shows a reason instead of the
        // control popup.
        if (thermostat.isAway()) {
            awayButton.setVisibility(View.VISIBLE);
            awayButton.setText(getResources().getString(R.string.end_away_label));
            awayButton.setSelected(true);

            awayFlag.setVisibility(View.VISIBLE);
            modeButton.setSelected(true);
            holdButton.setSelected(true);
            holdLabel.setTextColor(getResources().getColor(R.color.medium_grey));
            holdLabel.setText("DISABLED");
            holdIcon.setImageResource(R.drawable.icon_disabled);
            scheduleButton.setSelected(true);
            disableTarget = true;
            showNextTransitionMessage = false;
        } else if (thermostat.inLockedDrEvent()) {
            awayFlag.setVisibility(View.GONE);
            modeButton.setSelected(false);
            holdButton.setSelected(true);
            holdLabel.setTextColor(getResources().getColor(R.color.medium_grey));
            holdLabel.setText("DISABLED");
            holdIcon.setImageResource(R.drawable.icon_disabled);
            awayButton.setVisibility(View.GONE);
            scheduleButton.setSelected(true);
            disableTarget = true;
            showNextTransitionMessage = true;
        } else {
            awayFlag.setVisibility(View.GONE);
            modeButton.setSelected(false);
            holdButton.setSelected(false);
            
            // The away button is hidden when Location.inLockedDrEvent holds for the location's
            // thermostats; otherwise it mirrors the location's away state.
            if (Location.inLockedDrEvent(session.getThermostatsForLocation(location.getId()))) {
                awayButton.setVisibility(View.GONE);
            } else if (location.isAway()) {
                awayButton.setVisibility(View.VISIBLE);
                awayButton.setText(getResources().getString(R.string.end_away_label));
                awayButton.setSelected(true);
            } else {
                awayButton.setVisibility(View.VISIBLE);
                awayButton.setText(getResources().getString(R.string.set_away_label));
                awayButton.setSelected(false);
            }
            
            // An active SmartShift disables hold but keeps the arrows usable; pressing them then
            // shows the SmartShift override notice instead of the cost estimate.
            if (thermostat.isSmartShiftActive()) {
                holdButton.setSelected(true);
                holdLabel.setTextColor(getResources().getColor(R.color.medium_grey));
                holdLabel.setText("DISABLED");
                holdIcon.setImageResource(R.drawable.icon_disabled);
                disableTarget = false;
                showNextTransitionMessage = true;
            } else if (thermostat.getHoldMode() == HoldMode.PERMANENT_HOLD) {
                holdLabel.setTextColor(getResources().getColor(R.color.on_teal));
                holdLabel.setText("ON");
                holdIcon.setImageResource(R.drawable.icon_on);
                scheduleButton.setSelected(true);
                disableTarget = false;
                showNextTransitionMessage = false;
            } else {
                holdLabel.setTextColor(getResources().getColor(R.color.medium_grey));
                holdLabel.setText("OFF");
                holdIcon.setImageResource(R.drawable.icon_off);
                // With hold off, the schedule button is disabled only while the thermostat is
                // offline.
                scheduleButton.setSelected(thermostat.isOffline());
                disableTarget = false;
                showNextTransitionMessage = true;
            }
        }
        
        if (thermostat.getThermostatMode() != null) {
            modeLabel.setText(thermostat.getThermostatMode().getLabel().toUpperCase());
            // The arrows get the enabled drawables first; the disableTarget check after the switch
            // swaps them back when needed.
            upArrow.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrow_up));
            downArrow.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrow_down));
            autoLabel.setVisibility(View.GONE);
            switch (thermostat.getThermostatMode()) {
            case OFF:
                modeLabel.setTextColor(getResources().getColor(R.color.medium_grey));
                modeIcon.setImageResource(R.drawable.icon_off);
                adjustTarget.setVisibility(View.INVISIBLE);
                // OFF disables the hold button unless a permanent hold is already on, which leaves
                // a permanent hold tappable so its popup can still open.
                if (thermostat.getHoldMode() != HoldMode.PERMANENT_HOLD) {
                    holdButton.setSelected(true); // Disables hold
                }
                break;
            case HEAT:
            case EMERGENCY_HEAT:
                modeLabel.setTextColor(getResources().getColor(R.color.heating_red));
                modeIcon.setImageResource(R.drawable.icon_heat);
                if (thermostat.getHeatSetpoint() != null) {
                	// Setpoints and limits come from the model in Fahrenheit and are converted for
                	// display. setTargetRange keeps any staged offset when the value and mode are
                	// unchanged.
                	setTargetRange(useFahrenheit ? thermostat
                            .getHeatSetpoint() : FormatUtils.fahrenheitToCelsius(thermostat.getHeatSetpoint()),
                    		ThermostatMode.HEAT,
                    		useFahrenheit ? thermostat.getMinHeatSetpoint() : FormatUtils.fahrenheitToCelsius(thermostat.getMinHeatSetpoint()),
                    		useFahrenheit ? thermostat.getMaxHeatSetpoint() : FormatUtils.fahrenheitToCelsius(thermostat.getMaxHeatSetpoint()));
                    adjustTarget.setVisibility(View.VISIBLE);
                    targetTemp.setVisibility(View.VISIBLE);
                    // Shows the staged value, so a refresh during an adjustment keeps the number
                    // the user has reached.
                    targetTemp.updateTemperature(currentTarget + targetOffset, useFahrenheit, false);
                    costDifferenceView.setIsHeat(true);
                    // Arrow selection states are opposite for heating and cooling: down is
                    // selected in heat, up in cool.
                    upArrow.setSelected(false);
                    downArrow.setSelected(true);
                } else {
                    adjustTarget.setVisibility(View.INVISIBLE);
                }
                break;
            case COOL:
                modeLabel.setTextColor(getResources().getColor(R.color.cooling_blue));
                modeIcon.setImageResource(R.drawable.icon_cool);
                if (thermostat.getCoolSetpoint() != null) {
                	setTargetRange(useFahrenheit ? thermostat
                            .getCoolSetpoint() : FormatUtils.fahrenheitToCelsius(thermostat.getCoolSetpoint()),
                    		ThermostatMode.COOL,
                    		useFahrenheit ? thermostat.getMinCoolSetpoint() : FormatUtils.fahrenheitToCelsius(thermostat.getMinCoolSetpoint()),
                    		useFahrenheit ? thermostat.getMaxCoolSetpoint() : FormatUtils.fahrenheitToCelsius(thermostat.getMaxCoolSetpoint()));
                    adjustTarget.setVisibility(View.VISIBLE);
                    targetTemp.setVisibility(View.VISIBLE);
                    targetTemp.updateTemperature(currentTarget + targetOffset, useFahrenheit, false);
                    costDifferenceView.setIsHeat(false);
                    upArrow.setSelected(true);
                    downArrow.setSelected(false);
                } else {
                    adjustTarget.setVisibility(View.INVISIBLE);
                }
                break;
            case AUTO:                
                modeLabel.setTextColor(getResources().getColor(R.color.on_teal));
                modeIcon.setImageResource(R.drawable.icon_auto);
                targetTemp.setVisibility(View.GONE);
                // AUTO hides the single target and marks the arrows disabled, showing the auto
                // label in their place.
                disableTarget = true;
                adjustTarget.setVisibility(View.VISIBLE);
                autoLabel.setVisibility(View.VISIBLE);
                if (thermostat.getHoldMode() != HoldMode.PERMANENT_HOLD) {
                    holdButton.setSelected(true); // Disables hold
                }
                break;
            }

            if (disableTarget) {
                upArrow.setBackgroundDrawable(getResources()
                        .getDrawable(R.drawable.arrow_up_disabled));
                downArrow.setBackgroundDrawable(getResources()
                        .getDrawable(R.drawable.arrow_down_disabled));
            }
        } else {
            adjustTarget.setVisibility(View.INVISIBLE);
        }
        
        // Computed once and reused for the SmartShift message and for the secondary status line.
        String nextTransitionMessage = getNextTransitionMessage();
        
        // Priority order: a visible cost estimate, the efficiency prompt, the SmartShift override
        // notice, a confirmation, the timed-hold choice, then the normal views. Most of these
        // checks read visibility left by earlier calls, so those views stay until their own code
        // hides them.
        if (costDifferenceView.getVisibility() == View.VISIBLE) {
            showOnlyStatusView(costDifferenceView);
        } else if (efficiencyPromptShown) {
        	showOnlyStatusView(efficientScheduleChange);
        } else if (smartShiftOverrideView.getVisibility() == View.VISIBLE) {
            showOnlyStatusView(smartShiftOverrideView);
        } else if (confirmationMessage.getVisibility() == View.VISIBLE) {
            showOnlyStatusView(confirmationMessage);
        } else if (timedHoldView.getVisibility() == View.VISIBLE) {
            showOnlyStatusView(timedHoldView);
        } else if (thermostat.getActiveDr() == null && !thermostat.hasNextDrEvent()) {
            if (thermostat.isOffline()) {
                showOnlyStatusView(reconnectView);
                showNextTransitionMessage = false;
            } else {
                // SmartShift text applies only in HEAT or COOL. When the next setpoint is a
                // SmartShift one, the transition text moves into the SmartShift message and is
                // kept off the secondary line; otherwise a fixed message is shown.
                if (thermostat.isSmartShift() && (
                            thermostat.getThermostatMode() == ThermostatMode.HEAT ||
                            thermostat.getThermostatMode() == ThermostatMode.COOL)) {
                    
                    if (showNextTransitionMessage && nextTransitionMessage != null) {
                        if ((thermostat.getThermostatMode() == ThermostatMode.HEAT &&
                                thermostat.isNextHeatSetpointSmartShift()) ||
                                    (thermostat.getThermostatMode() == ThermostatMode.COOL &&
                                            thermostat.isNextCoolSetpointSmartShift())){
                            smartShiftMessage.setText(nextTransitionMessage);
                            showNextTransitionMessage = false;
                        } else {
                            smartShiftMessage.setText(
                                    getResources().getString(
                                        R.string.thermostat_view_smart_shift_unavailable_message));                                    
                        }
                    } else {
                        smartShiftMessage.setText(
                                getResources().getString(
                                    R.string.thermostat_view_smart_shift_on_message));
                    }
                    
                    showOnlyStatusView(smartShiftView);
                } else {
                    showOnlyStatusView(defaultStatus);
                }
            }
        } else {
            // An active event takes precedence over an upcoming one. Opting out is offered only
            // where the event allows it and, for an active event, only until the user has opted
            // out.
            if (thermostat.getActiveDr() != null) {
                if (!thermostat.getActiveDr().optedOut()) {
                    if (thermostat.getActiveDr().preCooling()) {
                        drMessage.setText(getResources().getString(R.string.pre_cooling));
                    } else {
                        drMessage.setText(getResources().getString(R.string.active_event).
                                replace("%END_TIME%", thermostat.getActiveDr().getEndFormatted(location.getTimeZone())));                        
                    }
                    if (thermostat.getActiveDr().allowsOptOut()) {
                        optOutButton.setVisibility(View.VISIBLE);
                    } else {
                        optOutButton.setVisibility(View.GONE);    
                    }
                } else {
                    drMessage.setText(getResources().getString(R.string.active_event_opted_out));
                    optOutButton.setVisibility(View.GONE);
                }

            } else {
                // Here there is no active event but hasNextDrEvent was true; the next event's
                // interval is shown in the location's time zone.
                drMessage.setText(getResources().getString(R.string.future_event).
                        replace("%INTERVAL%", 
                        thermostat.getNextDr().getIntervalFormatted(location.getTimeZone())));
                if (thermostat.getNextDr().allowsOptOut()) {
                     optOutButton.setVisibility(View.VISIBLE);
                } else {
                    optOutButton.setVisibility(View.GONE);    
                }
            }
            
            showOnlyStatusView(drView);
            // The demand-response view has no secondary text, so the transition message is
            // suppressed.
            showNextTransitionMessage = false;
        }
        
        // The firmware check runs only when the theme uses the local API; the name is stored for
        // the firmware dialog.
        if (themeAttributes.localApi) {
	        if (isUpgradeDue(System.currentTimeMillis())) {
	            thermostatName = thermostat.getName();
	            showDialogIfVisible(600);
	        }
        }

        // The first argument is the location away state and the second is whether an away change
        // is in progress.
        updateProcessingMessage(location.isAway(),
                session.isLocationProcessing(location.getId()),
                session.isSettingProcessing(thermostat.getUUID(), ThermostatStatus.Setting.TARGET),
                session.isSettingProcessing(thermostat.getUUID(), ThermostatStatus.Setting.MODE),
                session.isSettingProcessing(thermostat.getUUID(), ThermostatStatus.Setting.FAN),
                session.isSettingProcessing(thermostat.getUUID(), ThermostatStatus.Setting.HOLD),
                session.isSettingProcessing(thermostat.getUUID(), ThermostatStatus.Setting.SCHEDULE)
        );
        
        // Directly connected and online gives the direct-connection text, otherwise the
        // last-contact time. The secondary text is passed only when allowed and available.
        if (thermostat.isDirectlyConnected() && !thermostat.isOffline()) {
            updateStatusTexts(true, 
                    (!showNextTransitionMessage || nextTransitionMessage == null)
                        ? null : nextTransitionMessage);
        } else {
            updateStatusTexts(false, 
                    (!showNextTransitionMessage || nextTransitionMessage == null)
                        ? null : nextTransitionMessage);
        }
        
        // Weather is redrawn last with the current location and unit.
        weatherWidget.updateWeather(this, location, useFahrenheit);
    }

    @Override
    public void finish() {
        // Clears the stored uuid whenever the screen closes, including the automatic finishes in
        // refreshView.
        super.finish();
        app.getPreferences().setUuid(null);
    }

    @Override
    public void setHold(boolean hold) {
    	dismissPopup();
    	if (hold == (thermostat.getHoldMode() == HoldMode.PERMANENT_HOLD))
    		return;

        Map<String,String> params = new HashMap<String,String>();
        params.put("hold", "" + hold);
        FlurryAgent.logEvent("Changed Hold", params);

        session.setSettingProcessing(
                thermostat.getUUID(), ThermostatStatus.Setting.HOLD, true);
        
        thermostat.setHoldMode(!hold ? HoldMode.NO_HOLD : HoldMode.PERMANENT_HOLD);
        if (!hold)
        {
        	if (thermostat.getThermostatMode() == ThermostatMode.HEAT || thermostat.getThermostatMode() == ThermostatMode.EMERGENCY_HEAT)
        		thermostat.setHeatSetpoint(thermostat.getScheduledHeatSetpoint());
        	else if (thermostat.getThermostatMode() == ThermostatMode.COOL)
        		thermostat.setCoolSetpoint(thermostat.getScheduledCoolSetpoint());
        }

        app.setHold(thermostat.getUUID(), hold);
        sendBroadcast(new Intent("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL"));
    }

    @Override
    public void setThermostatMode(ThermostatMode mode) {
    	dismissPopup();
    	if (mode == thermostat.getThermostatMode())
    		return;

        if (thermostat.isSmartShift() && mode == ThermostatMode.AUTO) {
            showDialogIfVisible(602);
        } else {
            Map<String,String> params = new HashMap<String,String>();
            params.put("oldMode", 
                    thermostat.getThermostatMode() != null 
                        ? thermostat.getThermostatMode().name() : "");
            params.put("newMode", mode.name());
            FlurryAgent.logEvent("Changed Thermostat Mode", params);

            // Dropping the active event locally lets the refresh leave the locked-event state at
            // once.
            if (thermostat.inLockedDrEvent() && mode != thermostat.getThermostatMode()) {
            	DebugLog.debug(LOG_TAG, "Removing activeDr object on mode change");
            	thermostat.setActiveDr(null); // Remove the active Dr object on mode change
            }
        	
            session.setSettingProcessing(
                    thermostat.getUUID(), ThermostatStatus.Setting.MODE, true);
            
            thermostat.setThermostatMode(mode);
            // EMERGENCY_HEAT and OFF keep their current setpoints; AUTO restores both scheduled
            // values.
            switch (thermostat.getThermostatMode()) {
            case HEAT:
            	thermostat.setHeatSetpoint(thermostat.getScheduledHeatSetpoint());
            	break;
            case COOL:
            	thermostat.setCoolSetpoint(thermostat.getScheduledCoolSetpoint());
            	break;
            case AUTO:
            	thermostat.setHeatSetpoint(thermostat.getScheduledHeatSetpoint());
            	thermostat.setCoolSetpoint(thermostat.getScheduledCoolSetpoint());
            	break;
            }
            if (thermostat.getModeChangeEndsHold())
            	thermostat.setHoldMode(HoldMode.NO_HOLD);
            
            app.setMode(thermostat.getUUID(), mode);
            
            sendBroadcast(new Intent("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL"));
        }
    }

    @Override
    public void setFanMode(FanMode mode) {
    	dismissPopup();
    	if (mode == thermostat.getFanMode())
    		return;
    	
        Map<String,String> params = new HashMap<String,String>();
        params.put("oldMode", 
                thermostat.getFanMode() != null 
                    ? thermostat.getFanMode().name() : "");
        params.put("newMode", mode.name());
        FlurryAgent.logEvent("Changed Fan Mode", params);
    	
        session.setSettingProcessing(
                thermostat.getUUID(), ThermostatStatus.Setting.FAN, true);
        
        thermostat.setFanMode(mode);

        app.setFanMode(thermostat.getUUID(), mode);

        sendBroadcast(new Intent("RadioThermostat.com.REFRESH_VIEW_BROADCAST_SIGNAL"));
    }
    
    /**
     * Replaces any open popup with newPopup. In portrait, or for the target, it goes into the
     * messaging panel with its pointer over the tapped control and slides up; otherwise it goes
     * into the main panel aligned right beside the control and slides in from the right. A dimming
     * panel then fades in.
     */
    public final void showPopup(PopupBase newPopup, ThermostatStatus.Setting setting) {
        if (activePopup != null) {
            mainPanel.removeView(activePopup);
            // The old popup may sit in either panel, so it is removed from both.
            messagingPanel.removeView(activePopup);
        }
        activePopup = newPopup;
        int dividerSize = (int) getResources().getDimension(R.dimen.popup_divider_width);
        
        View panel = null;
    	if (getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT || setting == ThermostatStatus.Setting.TARGET) {
    		panel = messagingTransparency;
    		// Measured first so the measured width is available for centring.
    		newPopup.measure(messagingPanel.getWidth(), messagingPanel.getHeight());
            int left = 0;
            // left is the x of the tapped control's centre. Example: mode and fan 100 px wide with
            // a 2 px divider give FAN 100 + 50 + 2 = 152. Settings without a case keep 0.
            switch (setting) {
	            case TARGET:
	                left = (messagingPanel.getMeasuredWidth() - newPopup.getMeasuredWidth()) / 2;
	                break;
	            case MODE:
	                left = modeButton.getMeasuredWidth() / 2;
	                break;
	            case FAN:
	                left = modeButton.getMeasuredWidth() + (fanButton.getMeasuredWidth() / 2) +
	                        dividerSize;
	                break;
	            case HOLD:
	                left = modeButton.getMeasuredWidth() + fanButton.getMeasuredWidth() +
	                (holdButton.getMeasuredWidth() / 2) + (dividerSize * 2);
	                break;
            	}
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Shifting by getPointerX puts the popup's pointer exactly at left.
            params.setMargins(left - newPopup.getPointerX(), 0, 0, 0);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            newPopup.setLayoutParams(params);
            // Two-stage slide: from 200 px below to 10 px above its place, then down to rest, each
            // stage taking ANIMATION_DURATION.
            Animation animation = new TranslateAnimation(0, 0, 200, -10);
            animation.setDuration(ANIMATION_DURATION);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    Animation anim2 = new TranslateAnimation(0, 0, -10, 0);
                    anim2.setDuration(ANIMATION_DURATION);
                    newPopup.startAnimation(anim2);
                }
                
                public void onAnimationRepeat(Animation animation) {
                }
                
                public void onAnimationStart(Animation animation) {
                }
            });
            messagingPanel.addView(newPopup);
            newPopup.startAnimation(animation);
    	} else {
    		panel = temperatureTransparency;
    		newPopup.measure(mainPanel.getWidth(), mainPanel.getHeight());
            int top = 0;
            switch (setting) {
	            case MODE:
	                // top centres the popup on the tapped button's height; activePopup is newPopup
	                // at this point.
	                top = (modeButton.getMeasuredHeight() - activePopup.getMeasuredHeight()) / 2;
	                break;
	            case FAN:
	                top = modeButton.getMeasuredHeight() + 
	                    (fanButton.getMeasuredHeight() - newPopup.getMeasuredHeight()) / 2 + dividerSize;
	                break;
	            // HOLD and any other setting are placed beside the hold button and dim the
	            // messaging panel instead of the temperature panel.
	            default:
	                top = modeButton.getMeasuredHeight() + fanButton.getMeasuredHeight() + 
	                    (holdButton.getMeasuredHeight() - activePopup.getMeasuredHeight()) / 2 + (dividerSize * 2);
	                panel = messagingTransparency;
	                break;
            	}
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
    				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		params.setMargins(0, top, 5, 0);
    		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		newPopup.setLayoutParams(params);
    		// Slides in from 500 px to the right, overshoots 10 px left, then settles in the
    		// second stage.
    		Animation animation = new TranslateAnimation(500, -10, 0, 0);
    		animation.setDuration(ANIMATION_DURATION);
    		animation.setAnimationListener(new Animation.AnimationListener() {
    			public void onAnimationEnd(Animation animation) {
    				Animation anim2 = new TranslateAnimation(-10, 0, 0, 0);
    				anim2.setDuration(ANIMATION_DURATION);	
    				newPopup.startAnimation(anim2);
    			}
    			public void onAnimationRepeat(Animation animation) {
    			}
    			public void onAnimationStart(Animation animation) {
    			}
    		});
    		mainPanel.addView(newPopup);
    		newPopup.startAnimation(animation);
    	}
        fadeInView(panel);
    }
    
    public final void showDisabledPopup(String message, ThermostatStatus.Setting setting) {
    	// left is the tapped button's centre, computed as in showPopup, and is handed to the
    	// MessagePopup together with the messaging panel width.
    	int targetWidth = messagingPanel.getWidth();
    	int left = 0;
    	int dividerSize = (int) getResources().getDimension(R.dimen.popup_divider_width);
        switch (setting) {
            case MODE:
                left = modeButton.getMeasuredWidth() / 2;
                break;
            case FAN:
                left = modeButton.getMeasuredWidth() + (fanButton.getMeasuredWidth() / 2) +
                        dividerSize;
                break;
            case HOLD:
                left = modeButton.getMeasuredWidth() + fanButton.getMeasuredWidth() +
                (holdButton.getMeasuredWidth() / 2) + (dividerSize * 2);
                break;
        }
    	showPopup(new MessagePopup(this, getScreenOrientation(), setting, targetWidth, left, message), setting);
    }
    
    public final void showSettingPopup(ThermostatStatus.Setting setting) {
    	int width = messagingPanel.getWidth();
    	int height = messagingPanel.getHeight();
    	// The control popup is sized from the messaging panel and receives the thermostat and this
    	// activity.
    	showPopup(new ControlPopup(this, getScreenOrientation(), setting, thermostat, this, width, height), setting);
    }
    
    public final void handleSettingTap(View source, ThermostatStatus.Setting setting) {
    	// A second tap on the setting whose popup is open closes it. A selected source means the
    	// control is disabled, so a reason popup is shown; the first matching reason wins and
    	// nothing opens if none applies. Otherwise the setting's control popup opens.
    	if (activePopup != null && activePopup.getSetting() == setting) {
    		dismissPopup();
    	} else if (source != null && source.isSelected()) {
    		if (setting == ThermostatStatus.Setting.MODE) {
    			// refreshView selects the mode button only while the thermostat is away, so the
    			// away message is the only reason needed.
    			showDisabledPopup(getResources().getString(R.string.thermostat_view_mode_disabled_away), setting);
    		} else if (setting == ThermostatStatus.Setting.HOLD) {
    			if (thermostat.isAway()) {
    				showDisabledPopup(getResources().getString(R.string.thermostat_view_hold_disabled_away), setting);
    			} else if (thermostat.inLockedDrEvent() && !thermostat.getActiveDr().optedOut()) {
    				showDisabledPopup(getResources().getString(R.string.thermostat_view_hold_disabled_dr), setting);
    			} else if (thermostat.isSmartShift()) {
        			showDisabledPopup(getResources().getString(R.string.thermostat_view_hold_disabled_smart_shift), setting);
    			} else if (thermostat.getThermostatMode() == ThermostatMode.AUTO || thermostat.getThermostatMode() == ThermostatMode.OFF) {
    				// The mode name, such as AUTO or OFF, is formatted into the message.
    				showDisabledPopup(String.format(getResources().getString(R.string.thermostat_view_hold_disabled_auto_off), thermostat.getThermostatMode().name()), setting);
    			}
    		} else if (setting == ThermostatStatus.Setting.SCHEDULE) {
    			if (thermostat.isOffline()) {
    				showDisabledPopup(getResources().getString(R.string.thermostat_view_schedule_disabled_offline), setting);
    			} else if (thermostat.isAway()) {
    				showDisabledPopup(getResources().getString(R.string.away_schedule_locked), setting);
    			} else if (thermostat.inLockedDrEvent()) {
    				showDisabledPopup(getResources().getString(R.string.thermostat_view_schedule_disabled_dr), setting);
    			} else if (thermostat.getHoldMode() == HoldMode.PERMANENT_HOLD) {
    				showDisabledPopup(getResources().getString(R.string.thermostat_view_schedule_disabled_hold), setting);
    			}
    		}
    	} else {
    		showSettingPopup(setting);
    	}
    }
    
    /**
     * Removes the popup from both panels and hides all three dimming panels, fading only those
     * still visible when fade is true.
     */
    public final void removePopupView(View popup, boolean fade) {
        if (popup != null) {
            mainPanel.removeView(popup);
            messagingPanel.removeView(popup);
        }
        if (fade) {
            fadeOutIfVisible(temperatureTransparency);
            fadeOutIfVisible(messagingTransparency);
            fadeOutIfVisible(offlineTransparency);
        } else {
            temperatureTransparency.setVisibility(View.GONE);
            messagingTransparency.setVisibility(View.GONE);
            offlineTransparency.setVisibility(View.GONE);
        }
    }
    
    public final void dismissPopup() {
    	// Clearing activePopup after removal means the next tap on the same setting opens a new
    	// popup instead of closing one.
    	removePopupView(activePopup, true);
    	activePopup = null;
    }
    
    public final void stepTargetDown() {
        // Each press removes the pending runnable and reposts it, so timedHoldRunnable fires 2
        // seconds after the last press. The bound is checked before stepping: with currentTarget
        // 60, minTarget 58 and step 1, two presses reach 58 and a third changes nothing.
        handler.removeCallbacks(timedHoldRunnable);

        if (currentTarget + targetOffset > minTarget) {
            targetOffset -= targetStep;
            applyTargetOverride();
        }
        
        handler.postDelayed(timedHoldRunnable, 2000);
    }
    
    public final void stepTargetUp() {
        // Mirror of stepTargetDown. In Celsius with step 0.5, currentTarget 21 and maxTarget 22,
        // presses show 21.5 and 22, and the next press is ignored.
        handler.removeCallbacks(timedHoldRunnable);

        if (currentTarget + targetOffset < maxTarget) {
            targetOffset += targetStep;
            applyTargetOverride();
        }

        handler.postDelayed(timedHoldRunnable, 2000);
    }

    /**
     * Defaults the hold end to the next transition for targetMode, shows it in the timed-hold view
     * and commits after 4 seconds unless the edit button cancels that.
     */
    public final void showTimedHold() {
        Date until = targetMode == ThermostatMode.HEAT
                ? thermostat.getNextHeatTransition()
                    : thermostat.getNextCoolTransition();
        holdUntil = until;
        // The "next scheduled" prefix is what the analytics in commitTargetRunnable recognise and
        // shorten.
        duration = String.format("next scheduled (%s)", 
                FormatUtils.formatTime(until, location.getTimeZone()));
        timedHoldMessage.setText(Html.fromHtml(String.format("Adjust until <b>%s</b>", 
                duration)));
        showOnlyStatusView(timedHoldView);
        
        handler.postDelayed(commitTargetRunnable, 4000);
    }
    
    public final boolean showTargetLocked() {
    	// Returns true when target changes are locked and toggles an explanation popup. AUTO
    	// points it at the mode button; away, or a locked event not opted out, points it at the
    	// target. Tapping again while the same message is open closes it.
    	String message = null;
    	ThermostatStatus.Setting setting = null;
    	if (thermostat.getThermostatMode() == ThermostatMode.AUTO) {
    		message = getResources().getString(R.string.thermostat_view_target_disabled_auto);
    		setting = ThermostatStatus.Setting.MODE;
    	} else if (thermostat.isAway()) {
    		message = getResources().getString(R.string.thermostat_view_target_disabled_away);
    		setting = ThermostatStatus.Setting.TARGET;
    	} else if (thermostat.inLockedDrEvent() && !thermostat.getActiveDr().optedOut()) {
    		message = getResources().getString(R.string.thermostat_view_target_disabled_dr);
    		setting = ThermostatStatus.Setting.TARGET;
    	}
    	
    	if (message != null) {
    		if (activePopup != null && activePopup instanceof MessagePopup && message.equals(((MessagePopup) activePopup).getMessage()))
    			dismissPopup();
    		else 
    			showDisabledPopup(message, setting);
    		return true;
    	} else {
    		return false;
    	}
    }


    public final void openScheduleEditor() {
        // Chooses the editor screen from the schedule type. A thermostat supporting only one of
        // heat and cool edits that mode's schedule. With both, differing types fall back to the
        // advanced editor and both must be supported. An unsupported schedule gets dialog 605
        // instead.
        Intent intent = null;
        ThermostatMode mode;
        boolean enabled;
        ScheduleType type;
        
        // Determine a schedule type & mode that will work in the schedule editor views,
        // using whichever mode is supported
        if (!this.thermostat.isSupportedThermostatMode(ThermostatMode.HEAT)) {
            mode = ThermostatMode.COOL;
            type = this.thermostat.getSchedule().getScheduleSettings(mode).getType();
            enabled = this.thermostat.getSchedule().getScheduleSettings(mode).isSupported();
        } else if (!this.thermostat.isSupportedThermostatMode(ThermostatMode.COOL)) {
            mode = ThermostatMode.HEAT;
            type = this.thermostat.getSchedule().getScheduleSettings(mode).getType();
            enabled = this.thermostat.getSchedule().getScheduleSettings(mode).isSupported();
        } else {
            mode = this.thermostat.getThermostatMode() == ThermostatMode.COOL ? 
                    ThermostatMode.COOL : ThermostatMode.HEAT;
            // Example: heat SEVEN_DAY and cool WEEKDAY_WEEKEND give ADVANCED; equal types keep
            // that type.
            type = this.thermostat.getSchedule().getScheduleSettings(ThermostatMode.HEAT).getType() == 
                    this.thermostat.getSchedule().getScheduleSettings(ThermostatMode.COOL).getType() ?
                    this.thermostat.getSchedule().getScheduleSettings(ThermostatMode.HEAT).getType() : ScheduleType.ADVANCED;
            enabled = this.thermostat.getSchedule().getScheduleSettings(ThermostatMode.HEAT).isSupported() &&
                    this.thermostat.getSchedule().getScheduleSettings(ThermostatMode.COOL).isSupported();
        }
        
        
        if (!enabled) {
            showDialogIfVisible(605);
            return;
        }
        
        switch (type) {
            case WEEKDAY_WEEKEND:
                intent = new Intent(ThermostatView.this, WeekdayWeekendSchedule.class);
                break;
            case WEEKDAY_SATURDAY_SUNDAY:
                intent = new Intent(ThermostatView.this, WeekdaySatSunSchedule.class);
                break;
            case SEVEN_DAY:
                intent = new Intent(ThermostatView.this, SevenDaySchedule.class);
                break;
            case ADVANCED:
                intent = new Intent(ThermostatView.this, AdvancedSchedule.class);
                break;
        }
        
        // The editor screens get the schedule through the session, while the intent carries only
        // the uuid and mode name.
        session.schedule = thermostat.getSchedule();
        
        intent.putExtra("uuid", thermostatUuid);
        intent.putExtra("mode", mode.name());

        startActivityForResult(intent, 0);
        overridePendingTransition(
                R.anim.slide_left_in, R.anim.slide_left_out);
    }
    
    public final void fadeOutIfVisible(final View view) {
    	// Fades a visible dimming panel from 0.8 to 0 and sets it GONE when done; fill-after holds
    	// the faded state until then. Views not visible are left alone.
    	if (view.getVisibility() == View.VISIBLE) {
    		 Animation fadeOutAnimation = new AlphaAnimation(.8f, 0f);
    		 fadeOutAnimation.setDuration(500);
    		 fadeOutAnimation.setFillAfter(true);
    		 fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
 				@Override
 				public void onAnimationStart(Animation animation) {
 				}
 				@Override
 				public void onAnimationRepeat(Animation animation) {
 				}
 				@Override
 				public void onAnimationEnd(Animation animation) {
 					view.setVisibility(View.GONE);
 				}
     		 });
    		 view.startAnimation(fadeOutAnimation);
    	}
    }

    public final void fadeOutView(final View view) {
        // 2-second fade used for the confirmation text; the refresh at its end lets refreshView
        // pick the next status view.
        Animation fadeOutAnimation = new AlphaAnimation(1f, 0f);
        fadeOutAnimation.setDuration(2000);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                refreshView();
            }
            
            public void onAnimationRepeat(Animation animation) {
            }
            
            public void onAnimationStart(Animation animation) {
            }
        });
        
        view.startAnimation(fadeOutAnimation);
    }
    
    public final void fadeInView(final View view) {
    	// Only a GONE view is faded in, so repeated calls while a popup is open do not restart the
    	// animation; fill-after keeps it at 0.8 opacity.
    	if (view.getVisibility() == View.GONE) {
	        Animation animation = new AlphaAnimation(0, .8f);
	        animation.setFillAfter(true);
	        animation.setDuration(900);
	        view.setVisibility(View.VISIBLE);
	        view.startAnimation(animation);
    	}
    }
    
    public final Map<String,String> getProposedScheduleChange() {
    	// Requires pendingChange to be set; reads the schedule settings for its mode and asks them
    	// for the proposed change.
    	ScheduleSettings currentSettings = thermostat.getSchedule().getScheduleSettings(pendingChange.mode);
    	return currentSettings.getProposedScheduleChange(pendingChange.target, pendingChange.untilCalendar, pendingChange.mode);
    }
    
    public final String getCurrentPeriodLabel() {
    	// Also requires pendingChange; gives the label of the schedule period containing its
    	// calendar point, used in the prompt text.
    	ScheduleSettings currentSettings = thermostat.getSchedule().getScheduleSettings(pendingChange.mode);
    	return currentSettings.getCurrentSchedulePeriodString(pendingChange.untilCalendar);
    }

    /**
     * Decides whether to offer saving the committed target into the schedule. It needs a schedule
     * with supported settings for the change's mode, both scheduled setpoints, and no active
     * SmartShift. Only a lowered heat target below the scheduled heat setpoint, or a raised cool
     * target above the scheduled cool setpoint, qualifies; otherwise the pending change is
     * dropped.
     */
    public final void showEfficiencyPrompt() {
    	// Cancels the previous prompt's timeout so a new prompt gets its full 15 seconds.
    	handler.removeCallbacks(efficiencyTimeoutRunnable);

    	Double scheduledHeatSetpoint = thermostat.getScheduledHeatSetpoint();
    	Double scheduledCoolSetpoint = thermostat.getScheduledCoolSetpoint();

			boolean eligibleForPrompt =
				thermostat.getSchedule() != null &&
				modeLabel != null &&
				pendingChange != null &&
	    		thermostat.getSchedule().getScheduleSettings(pendingChange.mode) != null && 
	    		scheduledHeatSetpoint != null &&
	    		scheduledCoolSetpoint != null;

			eligibleForPrompt = eligibleForPrompt && !thermostat.isSmartShiftActive();
			eligibleForPrompt = eligibleForPrompt && thermostat.getSchedule().getScheduleSettings(pendingChange.mode).isSupported();

    	double difference = 0;
    	String mode = "";

    	// Example: scheduled heat 70 and a new target of 67 after lowering by 3 give a difference
    	// of 3 degrees.
    	if (eligibleForPrompt && pendingChange.offset < 0 && pendingChange.mode == ThermostatMode.HEAT && scheduledHeatSetpoint != null && pendingChange.target < scheduledHeatSetpoint) {
    		difference = scheduledHeatSetpoint - pendingChange.target;
    		mode = "heating";
    	} else if (eligibleForPrompt && pendingChange.offset > 0 && pendingChange.mode == ThermostatMode.COOL && scheduledCoolSetpoint != null && pendingChange.target > scheduledCoolSetpoint) {
    		difference = pendingChange.target - scheduledCoolSetpoint;
    		mode = "cooling";
    	} else {
    		efficiencyPromptShown = false;
    		pendingChange = null;
    		return;
    	}
    	
    	// The savings range is derived from the difference by FormatUtils, then capped: the low
    	// end at 75 and the high end at 100.
    	int lowSavings = FormatUtils.scaleShort(difference, useFahrenheit);
    	int highSavings = FormatUtils.scaleLong(difference, useFahrenheit);
    	
    	lowSavings = lowSavings > 75 ? 75 : lowSavings;
    	highSavings = highSavings > 100 ? 100 : highSavings;
    	
    	// The text combines the formatted target, the period label and the capped range.
    	String notificationText = "Keep " + FormatUtils.formatTemperature(pendingChange.target, useFahrenheit) + " as your " + getCurrentPeriodLabel() + " target?\nYou could save " + lowSavings + "-" + highSavings + "% on your " + mode + " costs.";  
    	
    	efficientScheduleMessage.setText(notificationText);
    	efficiencyNoButton.setEnabled(true);
    	efficiencyYesButton.setEnabled(true);
    	efficiencyPromptShown = true;
    	
    	Map<String,String> params = getProposedScheduleChange();
		params.put("notificationText", notificationText);
		FlurryAgent.logEvent("Efficient schedule notification shown", params);
		
    	// A shown prompt expires after 15 seconds through efficiencyTimeoutRunnable.
    	handler.postDelayed(efficiencyTimeoutRunnable, 15000);
    }
    
    /**
     * Builds the secondary status text. AUTO returns a fixed text and OFF none. Temporary hold,
     * smart recovery and vacation return their own texts or null. No hold without SmartShift
     * returns the plain transition text; otherwise no hold and permanent hold reach the final
     * check, which gives a SmartShift text when the next setpoint is SmartShift, or the plain text
     * when the transition is today and the schedule is not SmartShift.
     */
    public final String getNextTransitionMessage() {
    	ThermostatMode mode = thermostat.getThermostatMode();
        
        Date transition = null;
        Double setpoint = null;
        boolean isNextSetpointSmartShift = false;
        boolean isSmartShiftSchedule = false;
        if (mode != null) {
            switch (mode) {
                case HEAT:
                case EMERGENCY_HEAT:
                    transition = thermostat.getNextHeatTransition();
                    setpoint = thermostat.getNextHeatSetpoint();
                    isNextSetpointSmartShift = thermostat.isNextHeatSetpointSmartShift();
                    isSmartShiftSchedule = thermostat.isHeatSmartShiftSchedule();
                    break;
                case COOL:
                    transition = thermostat.getNextCoolTransition();
                    setpoint = thermostat.getNextCoolSetpoint();
                    isNextSetpointSmartShift = thermostat.isNextCoolSetpointSmartShift();
                    isSmartShiftSchedule = thermostat.isCoolSmartShiftSchedule();
                    break;
                case AUTO:
                	return getResources().getString(R.string.thermostat_view_transition_auto_message);
                case OFF:
                	return null;
            }
        }
        
        // A null hold mode skips every case and ends with null.
        if (thermostat.getHoldMode() != null) {
            switch (thermostat.getHoldMode()) {
                case NO_HOLD:
                	if (!thermostat.isSmartShift() && transition != null)
                		return String.format(getResources().getString(R.string.thermostat_view_transition_message),
                    			FormatUtils.formatTime(transition, location.getTimeZone()),
                    			FormatUtils.formatTemperature(setpoint, useFahrenheit));
                    break;
                case PERMANENT_HOLD:
                	break;
                case TEMPORARY_HOLD:
                	if (thermostat.getHoldUntil() != null)
                		return String.format(getResources().getString(R.string.thermostat_view_transition_temporary_hold_message),
                				FormatUtils.formatTime(thermostat.getHoldUntil(), location.getTimeZone()));
                	else
                		return null;
                case SMART_RECOVERY:
                	if (transition != null)
                		return String.format(getResources().getString(R.string.thermostat_view_transition_smart_recovery_message),
                				FormatUtils.formatTime(transition, location.getTimeZone()),
                				FormatUtils.formatTemperature(setpoint, useFahrenheit));
                	else
                		return null;
                case VACATION:
                case VACATION_HOLD:
                	if (thermostat.getVacationEnd() != null)
                		return String.format(getResources().getString(R.string.thermostat_view_transition_vacation_message),
                				FormatUtils.formatDate(thermostat.getVacationEnd(), location.getTimeZone()));
                	else
                		return null;
                default:
                	return null;
            }

	        if (transition != null) {            
	            if (isNextSetpointSmartShift) {
	                return String.format(getResources().getString(
	                                R.string.thermostat_view_transition_smart_shift_message),
	                        FormatUtils.formatTime(transition, location.getTimeZone()),
	                        FormatUtils.formatTemperature(setpoint, useFahrenheit));
	            } else if (!isSmartShiftSchedule &&
	                    FormatUtils.areSameDay(new Date(), transition, location.getTimeZone())) {
	                            
	                return String.format(getResources().getString(
	                                R.string.thermostat_view_transition_message),
	                        FormatUtils.formatTime(transition, location.getTimeZone()),
	                        FormatUtils.formatTemperature(setpoint, useFahrenheit));
	            } else {
	            	return null;
	            }
	        }
        }
        return null;
    }

    /**
     * Needs a non-null last-connected date; updateStatusTexts checks that before calling.
     */
    public final String getLastContactText() {
        Date lastContact = thermostat.getLastConnected();
        
        return "Last thermostat contact: " 
                    + FormatUtils.formatDate(lastContact, location.getTimeZone());
    }
    
    /**
     * Writes into whichever views showOnlyStatusView or the offline path last picked; a null
     * target view is skipped. A null secondaryText hides the secondary line.
     */
    public final void updateStatusTexts(boolean directlyConnected, String secondaryText) {
        if (activeStatusText != null) {
            if (directlyConnected) {
                activeStatusText.setText(
                        getResources().getString(
                            R.string.thermostat_view_directly_connected_message));
            } else {
                if (thermostat.getLastConnected() != null) {
                    activeStatusText.setText(
                            getLastContactText());
                } else {
                    activeStatusText.setText("");
                }
            }
        }
        
        if (secondaryStatusText != null) {
            if (secondaryText != null) {
                secondaryStatusText.setVisibility(View.VISIBLE);
                secondaryStatusText.setText(secondaryText);
            } else {
                secondaryStatusText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes view the only visible status view and points activeStatusText and secondaryStatusText
     * at the texts inside it, or clears them for views without status text.
     */
    public final void showOnlyStatusView(View view) {
    	defaultStatus.setVisibility(view == defaultStatus ? View.VISIBLE : View.GONE);
    	// The transition line keeps its own visibility when the default status is chosen, because
    	// updateStatusTexts sets it afterwards.
    	defaultTransitionMessage.setVisibility(view == defaultStatus ? defaultTransitionMessage.getVisibility() : View.GONE);
        processingMessage.setVisibility(view == processingMessage ? View.VISIBLE : View.GONE);
        processingBar.setVisibility(view == processingMessage ? View.VISIBLE : View.GONE);
        confirmationMessage.setVisibility(view == confirmationMessage ? View.VISIBLE : View.GONE);
        reconnectView.setVisibility(view == reconnectView ? View.VISIBLE : View.GONE);
        drView.setVisibility(view == drView ? View.VISIBLE : View.GONE);
        costDifferenceView.setVisibility(view == costDifferenceView ? View.VISIBLE : View.GONE);
        smartShiftView.setVisibility(view == smartShiftView ? View.VISIBLE : View.GONE);
        smartShiftOverrideView.setVisibility(view == smartShiftOverrideView ? View.VISIBLE : View.GONE);
        efficientScheduleChange.setVisibility(view == efficientScheduleChange ? View.VISIBLE : View.GONE);
        timedHoldView.setVisibility(view == timedHoldView ? View.VISIBLE : View.GONE);
        
        // Any other view cancels the pending confirmation fade, so it cannot later hide the
        // confirmation or refresh over the new view.
        if (view != confirmationMessage) {
            handler.removeCallbacks(hideStatusRunnable);
        }
        
        if (view == defaultStatus) {
            activeStatusText = defaultStatus;
            secondaryStatusText = defaultTransitionMessage;
        } else if (view == reconnectView) {
            activeStatusText = reconnectStatus;
            secondaryStatusText = null;
        } else if (view == drView) {
            activeStatusText = drStatus;
            secondaryStatusText = null;
        } else if (view == smartShiftView) {
            activeStatusText = smartShiftStatus;
            secondaryStatusText = smartShiftTransitionMessage;
        } else {
            activeStatusText = null;
            secondaryStatusText = null;
        }
    }

    /**
     * Due only when an upgrade is available, both versions are known, the thermostat is directly
     * connected, more than 7 days (604,800,000 ms) have passed since the last firmware query, and
     * the current version sorts before the target by String.compareTo.
     */
    public final boolean isUpgradeDue(long currentTime) {
        boolean upgradeAvailable = session.isUpgradeAvailable();
        String targetFirmware = session.getTargetFirmwareVersion();
        String currentFirmware = thermostat.getFirmwareVersion();

        DebugLog.debug(LOG_TAG, "checking for upgrade: " + targetFirmware 
                + " " + currentFirmware
                + " " + thermostat.isDirectlyConnected()
                + " " + ((currentTime
                - app.getPreferences().getFirmwareQueryDate(thermostat.getUUID()))
                > (1000 * 60 * 60 * 24 * 7)));
        
        return upgradeAvailable == true
                    && targetFirmware != null
                    && currentFirmware != null
                    && thermostat.isDirectlyConnected()
                    && (currentTime
                        - app.getPreferences().getFirmwareQueryDate(thermostat.getUUID()))
                        > (1000 * 60 * 60 * 24 * 7)
                    && currentFirmware.compareTo(targetFirmware) < 0;
    }
    
    public final void displayConfirmation(String message) {
        // Restarts the 5-second timer so a second confirmation gets its full display time.
        handler.removeCallbacks(hideStatusRunnable);
        confirmationMessage.setText(message);
        showOnlyStatusView(confirmationMessage);
        handler.postDelayed(hideStatusRunnable, 5000);
    }

    /**
     * Shows the staged value and, under it, either the SmartShift override notice or the cost
     * estimate for the offset.
     */
    public final void applyTargetOverride() {
        targetTemp.updateTemperature(
                currentTarget + targetOffset, session.useFahrenheit, false);
        if (thermostat.isSmartShiftActive()) {
            showOnlyStatusView(smartShiftOverrideView);
            
            String nextTime = null;
            if (thermostat.getThermostatMode() == ThermostatMode.COOL) {
                if (thermostat.isNextCoolSetpointSmartShift()) {
                    // The resume time is the next transition when it is a SmartShift one,
                    // otherwise "tomorrow"; any mode other than COOL uses the heat transition.
                    nextTime = "at " + FormatUtils.formatTime(thermostat.getNextCoolTransition(),
                            location.getTimeZone());
                } else {
                    nextTime = "tomorrow";
                }
            } else {
                if (thermostat.isNextHeatSetpointSmartShift()) {
                    nextTime = "at " + FormatUtils.formatTime(thermostat.getNextHeatTransition(),
                            location.getTimeZone());
                    
                } else {
                    nextTime = "tomorrow";
                }
            }
            
            smartShiftOverrideText.setText("Overriding the target will temporarily disable "
                    + "SmartShift. It will resume " 
                    + nextTime + ".");
        } else {
            // The cost view gets the offset in display units together with the unit flag.
            showOnlyStatusView(costDifferenceView);
            costDifferenceView.updateCostText(targetOffset, useFahrenheit);
        }
    }
    
    /**
     * The offset is reset only when the setpoint or mode changes, so a refresh mid-adjustment
     * keeps it. Example: target 70 with offset +2 shows 72; after the commit the thermostat
     * reports 72, currentTarget becomes 72 and the offset drops to 0. The limits are updated on
     * every call.
     */
    public final void setTargetRange(double target, ThermostatMode mode, double minTarget, double maxTarget) {
    	if (currentTarget != target || mode != targetMode) {
    		currentTarget = target;
    		targetOffset = 0;
    		targetMode = mode;
    	}
    	this.minTarget = minTarget;
    	this.maxTarget = maxTarget;
    }
    
    public final void updateProcessingMessage(boolean away, boolean awayProcessing, boolean target, boolean mode,
            boolean fan, boolean hold, boolean schedule) {
        String message = null;
        // Target, mode, fan, hold and schedule override the away message in that order, so the last
        // true one decides the message.
        if (away) {
            // With the location away, a pending away change means away is being set; when not away
            // it means away is ending.
            if (awayProcessing) {
                message = getResources().getString(R.string.setting_away_processing);
            } else {
            	message = null;
            }
        } else {
            if (awayProcessing) {
                message = getResources().getString(R.string.ending_away_processing);
            } else {
            	message = null;
            }
        }
        
        if (target) {
            message = getResources().getString(R.string.thermostat_view_processing_target_message);
        }
        
        if (mode) {
            message = getResources().getString(R.string.thermostat_view_processing_mode_message);
        }
        
        if (fan) {
            message = getResources().getString(R.string.thermostat_view_processing_fan_message);
        }
        
        if (hold) {
            message = getResources().getString(R.string.thermostat_view_processing_hold_message);
        }
        
        if (schedule) {
            message = getResources().getString(R.string.thermostat_view_processing_schedule_message);
        }
        
        // With no processing flag set, the status view chosen earlier in refreshView stays.
        if (message != null) {
            processingMessage.setText(message);
            showOnlyStatusView(processingMessage);
        }
    }
    
    public final void playSoundResource(int resId) {
        // Plays a raw resource once on the ring stream. The player is released after playback
        // completes or when setting it up throws an IOException.
        MediaPlayer mPlayer = new MediaPlayer();
        AssetFileDescriptor descriptor = getResources().openRawResourceFd(resId);
        if (descriptor == null) {
            return;
        }
            
        try {
            mPlayer.setDataSource(descriptor.getFileDescriptor(), 
                    descriptor.getStartOffset(), descriptor.getLength());
            mPlayer.setAudioStreamType(AudioManager.STREAM_RING);

            descriptor.close();
        
            mPlayer.prepare();
            // the player is released once the sound has played
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mPlayer.start();
        } catch (IOException e) {
            DebugLog.errorWithThrowable(LOG_TAG, "Unable to play sound", e);
            mPlayer.release();
        }
    }

    public final void checkScheduleEdit() {
        // A selected schedule button means editing is disabled, so the reason popup is shown. A
        // schedule not yet set up offers the setup flow, an active SmartShift asks before editing,
        // and otherwise the editor opens.
        if (scheduleButton.isSelected()) {
            DebugLog.debug(LOG_TAG, "Schedule editing is disabled, show popup message");
            handleSettingTap(scheduleButton, ThermostatStatus.Setting.SCHEDULE);
        } else {
            if (!thermostat.isScheduleWizzed()) {
                showDialogIfVisible(603);
            } else if (thermostat.isSmartShiftActive()) {
                showDialogIfVisible(604);
            } else {
                openScheduleEditor();
            }
        }
    }    

    @Override
    public Object onRetainNonConfigurationInstance() {
        Bundle state = new Bundle();

        state.putString("awayLocationIdParam", pendingLocationId);
        state.putDouble("offset", targetOffset);
        state.putDouble("currentTarget", currentTarget);
        if (targetMode != null) {
        	state.putString("tmode", targetMode.name());
        }
        if (holdUntil != null) {
            state.putLong("until", holdUntil.getTime());
        }
        state.putString("duration", duration);

        state.putString("name", thermostatName);
        state.putString("optOutMessage", optOutMessage);
        state.putLong("eventId", drEventId);
        
        return state;
    }
    
    /**
     * Snapshot of a committed target change. offset and target are in Fahrenheit, since they are
     * recorded after the conversion in commitTargetRunnable; untilCalendar is the recent
     * transition in the location's time zone.
     */
    public class PendingChange {
        public double offset = 0;
        public Calendar untilCalendar = null;
        public ThermostatMode mode = null;
        public double target = 0;
        public PendingChange(double offset, Calendar untilCalendar, ThermostatMode mode, double target) {
            this.offset = offset;
            this.untilCalendar = untilCalendar;
            this.mode = mode;
            this.target = target;
        }
    }
}
