/*
 * Shows a program-offer enrollment page in a WebView and places native buttons over it that drive
 * the page. After each page load, OffersWebViewClient posts renderCheckTask, which polls the
 * page's window.webviewRendering flag every 100 ms until it is false. It then probes for the
 * elements webview-apply-now, webview-form and webview-review in that order, and routeOfferPage
 * shows the button set for the first one found. The native buttons click page elements through
 * jQuery and set the rendering flag first. The Not Now and cancel paths store a reminder timestamp
 * in preferences, or use dialogs 2341 and 2342 to ask whether to stop offering.
 */
package net.lanlatra.android.view;

import RadioThermostat.com.R;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import app.support.DebugLog;
import app.webview.AuthWebViewClient;

import com.flurry.android.FlurryAgent;

import okhttp3.OkHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Date;

import net.lanlatra.android.MercuryApplication;

@SuppressLint("SetJavaScriptEnabled")
public class ProgramOffersWidgetView extends BroadcastReceiverActivity {

    /**
     * Read from the "showNotNow" intent extra; on the sell page it decides whether Not Now appears
     * next to Sign Up.
     */
    public Boolean showNotNow;
    /**
     * Becomes true once routing reaches the review page or the no-page fallback; from then on,
     * back closes the activity instead of walking the web history.
     */
    public Boolean offerSubmitted;

    public LinearLayout buttonBar;
    public Button signUpButton;
    public Button notNowButton;
    public Button submitButton;
    public Button cancelButton;
    public Button doneButton;
    public WebView webView;
    /**
     * Runs render checks; created with no looper argument, so it posts to the thread that builds
     * the activity.
     */
    public Handler handler = new Handler();
    /**
     * One shared instance is used by both post and postDelayed, so the polling loop always
     * reschedules the same task.
     */
    public Runnable renderCheckTask  = new Runnable() {
        @Override
        public void run() {
            checkWebViewRendering();
        }
    };
    /**
     * showButtons posts through this handler so that view visibility changes run on the handler's
     * looper.
     */
    public Handler uiHandler = new Handler();


    /**
     * The enroll URL starts with the base URL, and the program id forms its last segment.
     */
    public static String buildEnrollUrl(MercuryApplication.AppState session) {
        // Example: baseUrl "B" and programId "P" give "B/enroll/P".
        return session.baseUrl + "/enroll/" + session.programId;
    }

    @Override
    public void initReceiver() {
        // Register for intents that help us decide when a session auth is no longer valid.
        receiverRegistrar.setReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only this action is registered at the end of initReceiver, so this branch is the
                // only one that does anything.
                if (action.equals("RadioThermostat.com.AUTH_EXCEPTION_BROADCAST_SIGNAL")) {
                    handleAuthException(intent);
                }
            }
        });
        // Adds the auth-exception action to the filter used for the receiver set above.
        receiverRegistrar.addAction("RadioThermostat.com.AUTH_EXCEPTION_BROADCAST_SIGNAL");
    }

    // make sure backbutton only works on certain pages
    @Override
    public void onBackPressed() {
        // After submission, back leaves at once. Before that, back first steps through web
        // history. At the first page it records a Not Now timestamp, the same way Remind Me Later
        // does.
        if (offerSubmitted) {
            super.onBackPressed();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            logEvent("Button pressed: Offer Back");
            app.getPreferences().setEnrollmentWidgetNotNowTs((new Date()).getTime());
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forces the WebView to redraw under the new configuration.
        webView.invalidate();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session there is no base URL or program id to build the enroll URL from.
        if (session == null) {
            finish();
            return;
        }
        Bundle extras = getIntent().getExtras();
        // With no extras, or no such key, the Not Now button stays hidden on the sell page.
        this.showNotNow = extras != null && extras.getBoolean("showNotNow", false);
        this.offerSubmitted = false;

        setContentView(R.layout.program_offers_widget_view);

        // configure basic settings
        webView = findViewById(R.id.web);
        // The client gets the shared API client, the user agent and the session's auth token.
        webView.setWebViewClient(new OffersWebViewClient(app.getApiClient(), app.getUserAgent(), session.authToken));
        webView.getSettings().setJavaScriptEnabled(true);
        // With multiple windows enabled, links that open new windows go to
        // OffersChromeClient.onCreateWindow and not into this view.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(new OffersChromeClient());
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        if (MercuryApplication.debuggable) {
            // This is a static WebView setting, so it applies to every WebView in the process, not
            // only this one.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // add buttons
        buttonBar = findViewById(R.id.buttons);

        cancelButton = findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("Button pressed: Offer cancel");
                // Dialog 2341 is the cancel-application confirmation built in onCreateDialog.
                showDialogIfVisible(2341);
            }
        });

        signUpButton = findViewById(R.id.sign_up);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("Button pressed: Offer Sign Up");
                // Clicks the page's apply-now element, which marks the page as rendering.
                clickElementByIdFor("webview-apply-now");
            }
        });

        notNowButton = findViewById(R.id.not_now);
        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("Button pressed: Offer Not Now");
                onNotNowPressed();
            }
        });

        submitButton = findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("Button pressed: Offer Submit");
                // Submits the enrollment by clicking the page's form element, not through any
                // native request.
                clickElementByIdFor("webview-form");
            }
        });

        doneButton = findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("Button pressed: Offer Done");
                // Clears the offer flag on the shared app state before closing.
                app.getAppState().programOfferAvailable = false;
                finish();
            }
        });

        // Only a fresh start loads the enroll URL; when the activity is recreated with saved
        // state, nothing is loaded here.
        if (savedInstanceState == null) {
            webView.loadUrl(buildEnrollUrl(this.session), AuthWebViewClient.authHeaders(app.getUserAgent(), session.authToken));
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // An id that matches neither case passes all nulls to createDialog.
        String title = null;
        String message = null;
        String positiveString = null;
        DialogInterface.OnClickListener positiveClickListener = null;
        String negativeString = null;
        DialogInterface.OnClickListener negativeClickListener = null;

        switch (id) {
            // Dialog 2342 is reached from onNotNowPressed when a Not Now timestamp already exists.
            case 2342:
                title = "Ask again?";
                message = "Should we ask again about enrolling your thermostat to earn rewards?";
                positiveString = "Yes, Remind Me Later";
                positiveClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        logEvent("Button pressed: Offer Remind Me Later");
                        // Stores the current time so the offer can be asked about again later.
                        app.getPreferences().setEnrollmentWidgetNotNowTs((new Date()).getTime());
                        finish();
                    }
                };
                negativeString = "Don't Ask Again";
                negativeClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        logEvent("Button pressed: Offer Don't Ask Again");
                        // Turns offers off both in persisted settings and in the in-memory app
                        // state.
                        app.setProgramOffersEnabled(false);
                        app.getAppState().programOfferEnabled = false;
                        finish();
                    }
                };
                break;
            case 2341:
                title = "Cancel your application?";
                message = "Cancel your application? Your enrollment will not be submitted.";
                positiveString = "Yes";
                positiveClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        logEvent("Button pressed: Offer cancel yes");
                        // Yes follows the same path as Not Now, so it can close the screen or
                        // chain into dialog 2342.
                        onNotNowPressed();
                    }
                };
                negativeString = "No";
                negativeClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        logEvent("Button pressed: Offer cancel no");
                    }
                };
                break;
        }
        return createDialog(title, message, positiveString, positiveClickListener, negativeString, negativeClickListener);
    }

    public final boolean hasText(String html) {
        // evaluateJavascript hands a JavaScript null to the callback as the string "null", so a
        // missing element yields "null" and this returns false.
        return html != null && !"null".equals(html) && html.length() > 0;
    }

    public class OffersWebViewClient extends AuthWebViewClient {
        public OffersWebViewClient(OkHttpClient client, String userAgent, String authToken) {
            super(client, userAgent, authToken);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Pushes a custom variable onto _gaq only when that queue exists on the page, so pages
            // without it raise no script error.
            webView.evaluateJavascript("(function() {" +
                    "if (typeof (_gaq) !== \"undefined\") {" +
                        "_gaq.push(['_setCustomVar', 3, 'Origin', 'Android', 1]);" +
                    "}" +
                    "})()", null);
            // With no arguments this hides the whole button bar until the page has been
            // recognised.
            showButtons();
            // Starts the rendering poll, which ends in page routing.
            handler.post(renderCheckTask);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This links to an email address
            if (url.startsWith("mailto")) {
                // Hands the mailto link to an app that can send it; returning true stops the
                // WebView from loading it.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            // All other URLs go through the authenticated client's normal handling.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public class OffersChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The hit-test result describes the element last touched, which is the link that asked
            // for a new window.
            WebView.HitTestResult result = view.getHitTestResult();
            // Only link and image-link results open anything; other window requests open nothing.
            if (result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                // For anchor results, the extra is the link's URL. Example: "x?targetUrl=%2Foffer"
                // keeps "%2Foffer", decodes it to "/offer" and becomes baseUrl + "/offer".
                String data = result.getExtra();
                // get the target url for an img
                if (data.contains("targetUrl=")) {
                    // Keeps the text after the first "targetUrl=" and prefixes it with the
                    // base URL once decoded. Falls back to the raw extra if decoding fails.
                    data = data.split("targetUrl=")[1];
                    try {
                        data = app.getAppState().baseUrl + URLDecoder.decode(data, "ISO-8859-1");
                    } catch (UnsupportedEncodingException e) {
                        DebugLog.debug(TAG, "Unable to decode img url: " + data);
                        data = result.getExtra();
                    }
                }
                // The link opens in an external app rather than inside this WebView.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                view.getContext().startActivity(browserIntent);
            }
            // Returning false means no new window is created, so the page itself never gets a
            // second view.
            return false;
        }
    }

    public final void checkWebViewRendering() {
        // The double negation turns the flag into a boolean, so the callback always gets "true" or
        // "false"; an undefined flag reads as "false" and stops polling.
        webView.evaluateJavascript("!!window.webviewRendering", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                onRenderingStateChanged(Boolean.parseBoolean(value));
            }
        });
    }

    // keep polling while the page is still rendering, then work out which page is shown
    public final void onRenderingStateChanged(boolean rendering) {
        if (rendering) {
            // Checks again in 100 ms; a page that stays busy for 350 ms is polled about four times
            // before routing starts.
            handler.postDelayed(renderCheckTask, 100);
        } else {
            // Starts the probe chain with the sell page's element.
            loadElementHtml("webview-apply-now");
        }
    }

    public final void clickElementByIdFor(String elementId) {
        // Sets window.webviewRendering to true before clicking, so a later render check keeps
        // polling until the page resets it. The id is inserted into the script as is.
        String evaluateScript = String.format("(" +
                "function() {" +
                "window.webviewRendering = true;" +
                "$('#%s').click();" +
                "})()", elementId);
        webView.evaluateJavascript(evaluateScript, null);
    }

    public final void routeOfferPage(String elementId, String html) {
        // Each missing element passes to the next probe. For example, no apply-now element but a
        // form leads to Submit and Cancel.
        if ("webview-apply-now".equals(elementId)) {
            if (hasText(html)) {
                if (showNotNow) {
                    showButtons(signUpButton, notNowButton);
                } else {
                    showButtons(signUpButton);
                }
                logEvent("Show program offer sell page");
            } else {
                // The sell page is absent, so the next probe looks for the form.
                loadElementHtml("webview-form");
            }
        } else if ("webview-form".equals(elementId)) {
            if (hasText(html)) {
                showButtons(submitButton, cancelButton);
                logEvent("Show program offer form page");
            } else {
                loadElementHtml("webview-review");
            }
        } else if ("webview-review".equals(elementId)) {
            if (hasText(html)) {
                showButtons(doneButton);
                // The review page means the enrollment went through, so back should now leave the
                // screen.
                this.offerSubmitted = true;
                logEvent("Show program offer review page");
            } else {
                // No known element was found, so Sign Up and Cancel are shown and the offer is
                // still marked submitted.
                showButtons(signUpButton, cancelButton);
                this.offerSubmitted = true;
                logEvent("Show program offer unknown page error");
            }
        }
    }

    public final void loadElementHtml(final String elementId) {
        // The script returns the element's outerHTML, or null when the id is absent.
        String evaluateScript = String.format("(" +
                "function() {" +
                "var element = document.getElementById('%s');" +
                "return element ? element.outerHTML : null;" +
                "})()", elementId);
        webView.evaluateJavascript(evaluateScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String html) {
                // Each probe's result drives the next step, so the probes run one after another,
                // never in parallel.
                routeOfferPage(elementId, html);
            }
        });
    }

    public final void logEvent(String event) {
        // Every event is tagged with the session's programId.
        FlurryAgent.logEvent(event, Collections.singletonMap("programId", session.programId));
    }

    /**
     * The first decline records a timestamp and closes. Any later decline shows dialog 2342
     * instead.
     */
    public final void onNotNowPressed() {
        // Check if we've asked them before.
        // If we haven't, record the reminder time and close.
        // If we have ask them if they want to be reminded or if we should stop asking.
        if (app.getPreferences().getEnrollmentWidgetNotNowTs() == null) {
            app.getPreferences().setEnrollmentWidgetNotNowTs((new Date()).getTime());
            finish();
        } else {
            showDialogIfVisible(2342);
        }
    }

    public final void showButtons(final Button... buttons) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // An empty call hides the bar itself, not just the buttons.
                buttonBar.setVisibility(buttons.length > 0 ? View.VISIBLE : View.GONE);
                // All five buttons are hidden first, so only the ones passed in stay visible.
                signUpButton.setVisibility(View.GONE);
                notNowButton.setVisibility(View.GONE);
                submitButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
                for (Button button : buttons) {
                    button.setVisibility(View.VISIBLE);
                }
                if (buttons.length > 0) {
                    // Adds the mobile auth header to the page's jQuery AJAX requests, carrying the
                    // auth token. This happens only once a page has been recognised.
                    String script = "(function() {" +
                            "if ($) {" +
                            String.format("$(document).ajaxSend(function(event, jqXHR, settings) {" +
                                            "jqXHR.setRequestHeader('%s', '%s');" +
                                        "});" +
                                    "}" +
                            "})()",
                            "X-Mobile-Auth",
                            session.authToken);
                    // Runs only after a page has been recognised, so the header hook is added to
                    // each recognised page after it loads.
                    webView.evaluateJavascript(script, null);
                }
            }
        });
    }
}
