/*
 * Collects an event check-in from three required fields and an optional name, remembers two of
 * them in default shared preferences, and posts all four as a form through HTTPSConnection to a
 * URL that a preference can override. onCreate restores the saved values, turning a pipe-separated
 * saved "callin" into a spinner that writes its choice back into the hidden text field. The click
 * handler saves the values, disables the button and starts the request. handlerResult receives the
 * outcome messages on the main thread, dismisses the progress dialog and re-enables the button,
 * then opens ResultActivity or shows one of three alert dialogs.
 */
package com.welrovo.eventcallin;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventCallinActivity extends AppCompatActivity {
    /**
     * The click handler requires editCallin, editMy and editEventId to be non-empty; editName may
     * be left empty.
     */
    EditText editEventId, editCallin, editMy, editName;
    Button btnRegister;
    /**
     * Created on each valid click and dismissed by handlerResult; it stays null until the first
     * submit, so the handler checks it before dismissing.
     */
    ProgressDialog dialog;
    TextView tvVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_callin);

        editCallin = findViewById(R.id.editCallin);
        editMy = findViewById(R.id.editMy);
        editName = findViewById(R.id.editName);
        editEventId = findViewById(R.id.editEventId);
        btnRegister = findViewById(R.id.button_register);
        tvVersion = findViewById(R.id.textViewVersion);
        tvVersion.setText("1.08");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The null default separates a missing key from a stored empty string, so nothing is
        // filled on first launch.
        if(pref.getString("callin", null) != null) {
            String callin = pref.getString("callin", "");

            // An index greater than zero means a pipe exists and is not the first character. "A|B"
            // becomes a spinner with A and B, while "|A" falls to the text field and is shown as
            // "|A".
            if (callin.indexOf("|") > 0) {
                List<String> list = new ArrayList<String>();
                // The pipe is escaped because split takes a regular expression; trailing empty
                // pieces are dropped, so "A|B|" gives two items.
                String[] callinArray = callin.split("\\|");


                for (String item : callinArray) {
                    list.add(item);
                    System.out.println ("item = " + item);
                }

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_list_item_1, list);

                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


                // The list stands in for the hidden text field; the chosen item becomes its text,
                // which register reads.
                Spinner spinnerCallin = findViewById(R.id.spinnerCallin);
                spinnerCallin.setAdapter(dataAdapter);
                spinnerCallin.setVisibility(View.VISIBLE);
                spinnerCallin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        editCallin.setText(parent.getItemAtPosition(position).toString());
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // INVISIBLE rather than GONE keeps the field's layout space while the spinner is
                // shown.
                editCallin.setVisibility(View.INVISIBLE);
            } else {

                editCallin.setVisibility(View.VISIBLE);
                editCallin.setText(pref.getString("callin", ""));
            }
        }
        if(pref.getString("my", null) != null) {
            editMy.setText(pref.getString("my", ""));
        }

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Length counts whitespace, so a field holding only spaces passes this check yet
                // is sent trimmed to empty.
                if(editCallin.getText().length() != 0 && editMy.getText().length() != 0 && editEventId.getText().length() != 0) {
                    dialog = new ProgressDialog(v.getContext());
                    dialog.setMessage("Checking in...");
                    // Cancelling the dialog does not stop the request; the button stays disabled
                    // until handlerResult sees SUCCEEDED or ERROR.
                    dialog.setCancelable(true);
                    dialog.show();

                    btnRegister.setEnabled(false);

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor prefEditor = pref.edit();
                    // Saving the single trimmed value replaces any stored pipe list, so after one
                    // submit the next launch shows the plain text field instead of the spinner.
                    prefEditor.putString("callin", editCallin.getText().toString().trim());
                    prefEditor.commit();
                    prefEditor.putString("my", editMy.getText().toString().trim());
                    prefEditor.commit();

                    // LinkedHashMap keeps insertion order, so the form body lists txtCallin,
                    // txtMy, txtName and txtEventId in that order; only the name is sent
                    // untrimmed.
                    Map<String, String> params = new LinkedHashMap<String, String>();
                    params.put("txtCallin", editCallin.getText().toString().trim());
                    params.put("txtMy", editMy.getText().toString().trim());
                    params.put("txtName", editName.getText().toString());
                    params.put("txtEventId", editEventId.getText().toString().trim());

                    final HTTPSConnection connection = new HTTPSConnection(handlerResult);
                    connection.post(pref.getString("url", "https://registration.example/auth/appentry.aspx"), params);


                }
            }
        });
    }

    /**
     * A Handler built with no arguments binds to the thread that creates the activity, so these
     * messages run on the main thread, where views may be touched.
     */
    Handler handlerResult = new Handler() {
        public void handleMessage(Message message) {
            switch(message.what) {
                case HTTPSConnection.STARTED:
                    break;
                case HTTPSConnection.SUCCEEDED:
                {
                    if(dialog != null) {
                        dialog.dismiss();
                    }

                    // Response format: STATUS|EventName
                    String result = (String)message.obj;
                    // Only the part before the first pipe picks the branch. For "SUCCESS|Spring
                    // Fair" the result screen gets Result "SUCCESS" and EventName "Spring Fair".
                    if(result.split("\\|")[0].equals("SUCCESS") || result.split("\\|")[0].equals("DUPLICATE")) {
                        Intent myIntent = new Intent(getApplicationContext(), ResultActivity.class);
                        myIntent.putExtra("Result", result.split("\\|")[0]);
                        // The event id is read from the field as it is now, not from the response.
                        myIntent.putExtra("EventId", editEventId.getText().toString().trim());
                        myIntent.putExtra("EventName", result.split("\\|")[1]);
                        EventCallinActivity.this.startActivity(myIntent);
                    } else if(result.split("\\|")[0].equals("NOMATCH")) {
                        showInvalid();
                    } else {
                        showError();
                    }

                    btnRegister.setEnabled(true);
                }
                    break;
                case HTTPSConnection.ERROR:
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                    // The text in message.obj is not shown; a transport failure and a non-200
                    // status get the same generic dialog.
                    connectionError();
                    btnRegister.setEnabled(true);
                    break;
            }
        }
    };

    /**
     * Shown for a SUCCEEDED reply whose status is not SUCCESS, DUPLICATE or NOMATCH.
     */
    public void showError() {
        new AlertDialog.Builder(this).setTitle("Event Registration")
                .setMessage("Could not register you for this event, verify your entries and try again")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).show();
    }


    public void showInvalid() {
        new AlertDialog.Builder(this).setTitle("Event Registration")
                .setMessage("Invalid Event ID, verify your entries and try again")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).show();
    }

    public void connectionError() {
        new AlertDialog.Builder(this).setTitle("Event Registration").setMessage("Connection error, please try again")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).show();
    }
}
