/*
 * Before each test, starts the HTTPS registration service from stubs on a free port with the
 * events file and stores its URL under "url" in the app's default preferences, then drives the
 * launcher activity through the StartApp helpers. The tests cover a first registration followed by
 * a duplicate, the entries remembered after a relaunch, the alert each other reply brings, and
 * posting a call-in picked from the remembered list.
 */
package com.welrovo.eventcallin;

import static com.welrovo.eventcallin.StartApp.choose;
import static com.welrovo.eventcallin.StartApp.launch;
import static com.welrovo.eventcallin.StartApp.setUrl;
import static com.welrovo.eventcallin.StartApp.tapRegister;
import static com.welrovo.eventcallin.StartApp.type;
import static com.welrovo.eventcallin.StartApp.waitForReply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.RegistrationServer;

/** Registering and the remembered entries, through the launcher activity, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventCallinActivityTest {
    private HttpsServer server;
    private SharedPreferences pref;

    @Before
    public void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        server = RegistrationServer.start(0, System.getProperty("javax.net.ssl.trustStore"), "stubs/events.txt");
        // Set in @Before, so every launch in the tests sees this address.
        setUrl("https://localhost:" + server.getAddress().getPort() + RegistrationServer.PATH);
        // The same store the app writes its remembered entries to; the tests read the "callin" and
        // "my" keys from it.
        pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopStandIn() {
        server.stop(0);
    }

    /**
     * Each call launches a new activity, which first closes an alert left open, and fills only
     * these three fields.
     */
    private Activity fill(String callin, String my, String eventId) throws Exception {
        Activity activity = launch();
        type(activity, R.id.editCallin, callin);
        type(activity, R.id.editMy, my);
        type(activity, R.id.editEventId, eventId);
        return activity;
    }

    @Test
    public void registerShowsSuccessThenDuplicateAndRemembersEntries() throws Exception {
        // The padding is there to show that the saved and redisplayed values come out trimmed.
        Activity activity = fill(" W1AW ", " N3YY", "1001");
        String reply = tapRegister(activity);
        assertTrue(reply, reply.contains("You have been registered for event #1001"));
        assertTrue(reply, reply.contains("(Field Day)"));
        // The same call-in and event ID again, so the server already holds that pair and answers
        // DUPLICATE.
        reply = tapRegister(activity);
        assertTrue(reply, reply.contains("You have already been successfully registered for event #1001"));
        assertEquals("W1AW", pref.getString("callin", null));
        assertEquals("N3YY", pref.getString("my", null));

        // A fresh launch must show the remembered entries and the version text.
        activity = launch();
        assertEquals("W1AW", ((EditText) activity.findViewById(R.id.editCallin)).getText().toString());
        assertEquals("N3YY", ((EditText) activity.findViewById(R.id.editMy)).getText().toString());
        assertEquals("1.08", ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString());
    }

    @Test
    public void otherRepliesShowAlertsAndEnableRegisterAgain() throws Exception {
        // With an empty second field, the click brings up no alert and saves no call-in.
        Activity activity = fill("W1AW", "", "1001");
        activity.findViewById(R.id.button_register).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(pref.getString("callin", null));

        // Event 9999 is missing from the events file, so the server answers NOMATCH; Register
        // stays disabled until that reply is handled.
        activity = fill("W1AW", "N3YY", "9999");
        activity.findViewById(R.id.button_register).performClick();
        assertFalse(activity.findViewById(R.id.button_register).isEnabled());
        assertEquals("Event Registration: Invalid Event ID, verify your entries and try again",
                waitForReply(activity));
        assertTrue(activity.findViewById(R.id.button_register).isEnabled());

        // A call-in of spaces alone must give the could-not-register alert.
        activity = fill("   ", "N3YY", "1001");
        assertTrue(tapRegister(activity).startsWith("Event Registration: Could not register you for this event"));

        // With the server stopped the request fails, which must give the connection-error alert.
        stopStandIn();
        activity = fill("W1AW", "N3YY", "1001");
        assertEquals("Event Registration: Connection error, please try again", tapRegister(activity));
    }

    @Test
    public void rememberedListPostsTheChosenCallin() throws Exception {
        // Registering B first means that the DUPLICATE reply later proves B was the call-in
        // posted; the list "A|B" is written afterwards.
        tapRegister(fill("B", "N3YY", "1001"));
        pref.edit().putString("callin", "A|B").commit();

        // With two remembered call-ins, the launch shows the spinner in place of the text field
        // and lists A first.
        Activity activity = launch();
        Spinner spinner = activity.findViewById(R.id.spinnerCallin);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.editCallin).getVisibility());
        assertEquals(2, spinner.getCount());
        assertEquals("A", spinner.getItemAtPosition(0));
        choose(activity, "B");
        type(activity, R.id.editEventId, "1001");
        String reply = tapRegister(activity);
        assertTrue(reply, reply.contains("already been successfully registered for event #1001"));
    }
}
