/*
 * Sends test events typed as a comma-separated list to the service, one event per background
 * thread. Each thread sleeps for the delay, sends the first event and then hands the rest of the
 * list to a new thread. The events therefore go out in order, spaced by the delay: "a,b,c" with
 * 500 sends a after about 500 ms, b after about 1000 ms and c after about 1500 ms.
 */
package mpp.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class TestActivity extends Activity {
    private void sendEvents(String str, long delay) {
        if (str != null && str.length() > 0)
            sendEvents(str.split(",", 2), delay);
    }

    private void sendEvents(final String[] events, final long delay) {
        if (events != null && events.length > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An interrupted sleep is ignored and the event is still sent.
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                    }
                    DscService.sendEventIntent(TestActivity.this, events[0]);
                    // The remainder goes back through the String overload, which splits it again
                    // and starts the next thread.
                    if (events.length > 1)
                        sendEvents(events[1], delay);
                }
            }).start();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(mpp.dsc.R.layout.activity_test);
        findViewById(mpp.dsc.R.id.sendTestEventButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delay field must hold a whole number of milliseconds, or the field shows an
                // error and the activity stays open. With a delay the activity finishes at once
                // while the sending threads carry on.
                try {
                    TestActivity.this.sendEvents(((EditText)TestActivity.this.findViewById(mpp.dsc.R.id.eventString)).getText().toString().trim(), Long.parseLong(((EditText)TestActivity.this.findViewById(mpp.dsc.R.id.delayString)).getText().toString()));
                    finish();
                } catch (NumberFormatException e) {
                    ((EditText)TestActivity.this.findViewById(mpp.dsc.R.id.delayString)).setError("Delay in milliseconds");
                }
            }
        });
    }
}
