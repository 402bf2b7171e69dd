/*
 * Common base for the app's activities. onCreate caches the application object and its theme
 * attributes; every startActivity call passes through the prepareIntent hook. It adds
 * slide-transition navigation helpers, alert builders and a destroyed flag that stops dialogs on
 * dying screens. ActivityTask is an AsyncTask holding a detachable activity reference and any
 * exception captured in the background, so subclasses can survive configuration changes.
 */
package net.lanlatra.android.view;

import RadioThermostat.com.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.widget.HorizontalScrollView;

import app.support.DebugLog;
import app.support.ThemeAttributes;

import java.lang.reflect.Method;

import net.lanlatra.android.MercuryApplication;

public abstract class BaseActivity extends Activity {
  public static final String TAG = BaseActivity.class.getSimpleName();

  /**
   * activity may be null after detach, so subclasses check it before touching the UI. error is
   * written on the background thread and read in onPostExecute.
   */
  public abstract static class ActivityTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    public BaseActivity activity = null;
    public Exception error = null;

    public void attach(BaseActivity activity) {
      DebugLog.debug(TAG, "attaching activity: " + activity);
      this.activity = activity;
    }

    public void detach() {
      DebugLog.debug(TAG, "detaching activity: " + activity);
      this.activity = null;
    }

    public void setError(Exception error) {
      this.error = error;
    }
  }

  public ThemeAttributes themeAttributes;
  public MercuryApplication app;

  public boolean destroyed = false;

  /**
   * The method is looked up by reflection; any failure, including a missing method, is swallowed
   * and overscroll is left unchanged.
   */
  public static void disableOverScroll(HorizontalScrollView scrollView) {
    try {
      // looked up reflectively; failures are ignored
      Method setOverScrollMode = HorizontalScrollView.class.getMethod("setOverScrollMode", int.class);
      setOverScrollMode.invoke(scrollView, HorizontalScrollView.OVER_SCROLL_NEVER);
    } catch (Exception ignored) {
    }
  }

  public AlertDialog createAlert(String title, String message) {
    return new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("OK", null)
        .create();
  }

  /**
   * Either button is left out when its label is null.
   */
  public Dialog createDialog(String title, String message,
      String okButton, DialogInterface.OnClickListener okListener,
      String cancelButton, DialogInterface.OnClickListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message);

    if (okButton != null) {
      builder.setPositiveButton(okButton, okListener);
    }

    if (cancelButton != null) {
      builder.setNegativeButton(cancelButton, cancelListener);
    }

    return builder.create();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This cast requires the application class to be MercuryApplication, and subclasses must call
    // super.onCreate before using app.
    app = (MercuryApplication)getApplicationContext();
    themeAttributes = app.getThemeAttributes();
  }

  @Override
  public void onDestroy() {
    // Set before super.onDestroy so showDialogIfVisible refuses from this point on.
    destroyed = true;
    super.onDestroy();
  }

  public int getScreenOrientation() {
    Display display = getWindowManager().getDefaultDisplay();
    int width = display.getWidth();
    int height = display.getHeight();
    // Equal width and height counts as portrait; 1920x1080 counts as landscape.
    return (width <= height ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE);
  }

  /**
   * Passes the intent through prepareIntent before starting it,
   * so subclasses can rewrite it.
   * @see android.app.Activity#startActivity
   */
  @Override
  public void startActivity(Intent intent) {
    prepareIntent(intent);
    super.startActivity(intent);
  }

  /**
   * A hook that does nothing by default; subclasses override it to rewrite every outgoing intent.
   */
  public void prepareIntent(Intent intent) {
    // do nothing here...
  }

  /**
   * Passes the intent through prepareIntent before starting it,
   * so subclasses can rewrite it.
   * @see android.app.Activity#startActivityForResult
   */
  @Override
  public void startActivityForResult(Intent intent, int requestCode) {
    prepareIntent(intent);
    super.startActivityForResult(intent, requestCode);
  }

  /**
   * Back finishes the activity with the right-slide animation instead of the default transition.
   */
  public void onBackPressed() {
    finishWithSlideOut(this);
  }

  public void startActivityWithSlide(Intent intent) {
    startActivity(intent);
    this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
  }

  public void startActivityForResultWithSlide(Intent intent, int requestCode) {
    startActivityForResult(intent, requestCode);
    this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
  }

  public void openAppSettings() {
    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    intent.setData(Uri.fromParts("package", getPackageName(), null));
    startActivity(intent);
  }

  public static void finishWithSlideOut(Activity activity) {
    activity.finish();
    activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
  }

  /**
   * Unlike startActivityWithSlide, this finishes the current activity and uses the reverse
   * right-slide animation.
   */
  public void startActivityAndFinish(Intent intent) {
    startActivity(intent);

    finish();
    overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
  }

  public MercuryApplication getApp() {
    return app;
  }

  /**
   * Skips showDialog once the activity is finishing or destroyed.
   */
  public void showDialogIfVisible(int dialog) {
    if (!isFinishing() && !destroyed) {
      showDialog(dialog);
    }
  }
}
