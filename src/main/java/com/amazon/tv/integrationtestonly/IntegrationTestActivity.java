/*
 * Test screen that registers the capabilities receiver for a configured action. Only senders
 * holding the capabilities permission can reach it. One button broadcasts a discovery intent to
 * third parties. The other launches the third party described in the last reply, passing the typed
 * content id. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.amazon.tv.integrationtestonly;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class IntegrationTestActivity extends Activity {
    private static final String TAG = IntegrationTestActivity.class.getSimpleName();
    private CapabilitiesReceiver mCapabilitiesReceiver;
    private EditText mContentIdTextBox;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final Button requestCapabilitiesButton = findViewById(R.id.request_capabilities_button);
        final Button sendContentIntentButton = findViewById(R.id.send_intent);
        mContentIdTextBox = findViewById(R.id.content_id);

        // The receiver looks up its text views under this container, so the layout must be set
        // first.
        mCapabilitiesReceiver = new CapabilitiesReceiver(findViewById(R.id.content_container));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getResources().getString(R.string.intent_filter_action));
        // Broadcasts whose sender lacks this permission are not delivered to the receiver.
        registerReceiver(mCapabilitiesReceiver, intentFilter,
                         Manifest.permission.COMRADE_CAPABILITIES, null);

        requestCapabilitiesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.d(TAG, "Sending Broadcast Intent!");
                sendBroadcastIntent();
            }
        });

        sendContentIntentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    Log.d(TAG, "Starting third party activity");
                    // Uses the most recently received capabilities; only ActivityNotFoundException
                    // is caught here.
                    startActivity(mCapabilitiesReceiver.getIntentFactory()
                                            .getNewIntent
                                                    (mContentIdTextBox.getText().toString()));
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "Cannot start activity based upon third party capabilities", e);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(mCapabilitiesReceiver);
    }

    private void sendBroadcastIntent() {
        final Intent intent = new Intent(getString(R.string.find_third_parties_intent));
        // Lets receivers in apps that have never run or were force-stopped also get the discovery
        // broadcast.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);
    }

}
