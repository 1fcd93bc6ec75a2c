/*
 * Shows the check-in outcome passed by EventCallinActivity in the Result, EventId and EventName
 * extras, with one message for SUCCESS and another for DUPLICATE.
 */
package com.welrovo.eventcallin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class ResultActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.result);

        Intent intent = getIntent();
        String result = intent.getExtras().getString("Result");
        String id = intent.getExtras().getString("EventId");
        String name = intent.getExtras().getString("EventName");

        TextView textResult = findViewById(R.id.tv_result);
        // Any other Result value leaves the layout's own text in place. Each "\r\n" starts a new
        // line, so event 42 shows "Thank you,", then the event line, then "(Spring Fair)".
        if(result.equals("SUCCESS")) {
            textResult.setText("Thank you, \r\n You have been registered for event #" + id.trim() + " \r\n(" + name.trim() + ")");
        }
        if(result.equals("DUPLICATE")) {
            textResult.setText("Thank you, \r\n You have already been successfully registered for event #" + id.trim() + " \r\n(" + name.trim() + ")");
        }
    }
}
