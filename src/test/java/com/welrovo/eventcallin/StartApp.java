/*
 * Lets the app be run and read outside a device: one test method drives a run set by system
 * properties, and static helpers let other tests do the same steps. Robolectric leaves posted work
 * on the main looper until it is idled, so choose and waitForReply idle it themselves. setUrl
 * writes the service address; launch starts the manifest's launcher activity; type and choose fill
 * widgets; tapRegister clicks and waits for the button to come back; screen turns what is showing
 * into text.
 */
package com.welrovo.eventcallin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in Robolectric and prints what the screen shows (README). With -Devent it types
 * -Dcallin, -Dmy, -Dname and -Devent, taps Register, prints the reply, and launches the app again;
 * -Dchoose then picks that call-in from the remembered list and taps Register once more. -Durl
 * sets the registration service's address.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Without -Durl, the preference is left as it is.
        if (System.getProperty("url") != null) {
            setUrl(System.getProperty("url"));
        }
        Activity activity = launch();
        String event = System.getProperty("event");
        // Without -Devent, only the first screen is printed.
        if (event != null) {
            type(activity, R.id.editCallin, System.getProperty("callin", ""));
            type(activity, R.id.editMy, System.getProperty("my", ""));
            type(activity, R.id.editName, System.getProperty("name", ""));
            type(activity, R.id.editEventId, event);
            System.out.println(tapRegister(activity));
            // The second launch shows what the app remembered from the registration.
            activity = launch();
        }
        System.out.println(screen(activity));
        if (System.getProperty("choose") != null) {
            choose(activity, System.getProperty("choose"));
            // The second registration reuses the event ID given with -Devent.
            type(activity, R.id.editEventId, event);
            System.out.println(tapRegister(activity));
        }
    }

    /**
     * commit writes at once, so the next launch reads the new address.
     */
    static void setUrl(String url) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("url", url).commit();
    }

    /** Closes an alert left open and starts the activity that the manifest names as launcher. */
    static Activity launch() throws Exception {
        // Dismissing it keeps screen from reporting an earlier alert for the new activity.
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        Context context = RuntimeEnvironment.getApplication();
        // The activity class comes from the manifest's launcher entry, so no class is named here.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void choose(Activity activity, String callin) {
        Spinner spinner = activity.findViewById(R.id.spinnerCallin);
        // Items are compared with equals; if none matches the selection stays as it was, and if
        // several match the last one wins.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(callin)) {
                spinner.setSelection(i);
            }
        }
        // Runs any selection callback queued on the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps Register, waits until the reply enables it again, and returns what then shows. */
    static String tapRegister(Activity activity) throws InterruptedException {
        activity.findViewById(R.id.button_register).performClick();
        return waitForReply(activity);
    }

    static String waitForReply(Activity activity) throws InterruptedException {
        Button register = activity.findViewById(R.id.button_register);
        // Polls at most 1000 times at 20 ms while Register is disabled; if the click left it
        // enabled, the screen is read at once.
        for (int i = 0; i < 1000 && !register.isEnabled(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen(activity);
    }

    /** The started ResultActivity's text, else the alert's title and message, else the form. */
    static String screen(Activity activity) {
        // getNextStartedActivity takes the intent off the queue, so a later call does not see it
        // again.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            Activity result = Robolectric.buildActivity(ResultActivity.class, started).setup().get();
            return ((TextView) result.findViewById(R.id.tv_result)).getText().toString();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An alert that was dismissed is skipped, and the form is described instead.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            return ((TextView) dialog.findViewById(R.id.alertTitle)).getText() + ": "
                    + ((TextView) dialog.findViewById(android.R.id.message)).getText();
        }
        StringBuilder out = new StringBuilder();
        describe(activity.findViewById(android.R.id.content), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        // A view that is not visible is skipped along with its children, so a hidden field is left
        // out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Spinner is tested before ViewGroup because a Spinner is itself a ViewGroup; its items
        // print with "(*)" marking the selected one.
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; i < spinner.getCount(); i++) {
                out.append(i == spinner.getSelectedItemPosition() ? "(*) " : "( ) ")
                        .append(spinner.getItemAtPosition(i)).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        } else if (view instanceof EditText || view instanceof Button) {
            out.append('[').append(((TextView) view).getText()).append("]\n");
        } else if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
    }
}
