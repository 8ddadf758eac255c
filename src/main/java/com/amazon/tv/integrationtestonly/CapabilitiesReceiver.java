/*
 * Receives a broadcast that describes how to launch a third party's content, shows those details
 * on screen, and keeps them for building a launch intent later. Each broadcast is read as either a
 * play group or a sign-in group of extras and stored in an IntentFactory. The stored values are
 * then shown in the panel's text views. The title fades in on each receipt and a main-looper
 * Handler fades it out five seconds later. getIntentFactory returns null until a broadcast with
 * extras has arrived.
 */
package com.amazon.tv.integrationtestonly;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CapabilitiesReceiver extends BroadcastReceiver {
    /**
     * Sentinel for a missing flags extra, so getNewIntent adds no extra flags; a sender that
     * passes -1 explicitly gets the same result.
     */
    private static final int INTENT_NO_FLAGS = -1;
    private final static String TAG = CapabilitiesReceiver.class.getSimpleName();
    private IntentFactory mIntentFactory;
    private LinearLayout mSendIntentContent;
    private TextView mPartnerId;
    private TextView mDisplayName;
    private TextView mIntentAction;
    private TextView mPackageName;
    private TextView mClassName;
    private TextView mFlags;
    private TextView mDataExtraName;
    private TextView mIntentTitle;
    private Handler mHandler;

    public CapabilitiesReceiver(final View rootView) {
        mSendIntentContent = rootView.findViewById(R.id.send_intent_content);
        mIntentTitle = rootView.findViewById(R.id.intent_title);
        mPartnerId = rootView.findViewById(R.id.partner_id);
        mDisplayName = rootView.findViewById(R.id.display_name);
        mIntentAction = rootView.findViewById(R.id.intent_action);
        mPackageName = rootView.findViewById(R.id.package_name);
        mClassName = rootView.findViewById(R.id.class_name);
        mFlags = rootView.findViewById(R.id.flags);
        mDataExtraName = rootView.findViewById(R.id.data_extra_name);
        rootView.findViewWithTag(R.string.capabilities_tag);

        // Bound to the main looper so the delayed fade runs on the UI thread, where view animation
        // is allowed.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Posts a new runnable on each call without removing earlier ones, taking the view to alpha 0
     * after 5000 ms.
     */
    private void fadeOutRunnable(final View view) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.animate().alpha(0.0f);
            }
        }, 5000);
    }

    /**
     * Reads from mIntentFactory, so it must run after onReceive has assigned it. Action, package
     * and class are treated as mandatory because getNewIntent builds the action and ComponentName
     * from them.
     */
    private void displayNewIntentData() {
        final String partnerId = mIntentFactory.mPartnerId;
        final String displayName = mIntentFactory.mDisplayName;
        final String intentAction = mIntentFactory.mIntentAction;
        final String packageName = mIntentFactory.mPackageName;
        final String className = mIntentFactory.mClassName;
        final String dataExtraName = mIntentFactory.mDataExtraName;
        final int flags = mIntentFactory.mFlags;

        // All three present shows the details panel; otherwise each missing value is logged, the
        // title turns red and the panel is hidden (INVISIBLE keeps its layout space).
        if (intentAction != null && packageName != null && className != null) {
            Log.i(TAG, "Successfully Received An Intent");
            mIntentTitle.setText("Successfully Received An Intent");
            mIntentTitle.setTextColor(Color.WHITE);
            mSendIntentContent.setVisibility(View.VISIBLE);
        } else {
            if (intentAction == null) {
                Log.e(TAG, "Intent missing mandatory intent action");
            }
            if (packageName == null) {
                Log.e(TAG, "Intent missing mandatory package name");
            }
            if (className == null) {
                Log.e(TAG, "Intent missing mandatory class name");
            }
            mIntentTitle.setText("Error: Received An Intent but Missing Mandatory Intents");
            mIntentTitle.setTextColor(Color.RED);
            mSendIntentContent.setVisibility(View.INVISIBLE);
        }
        Log.d(TAG, "partnerId: " + partnerId + " displayName: " +
                                   displayName + " dataExtraName: " + dataExtraName +
                                   " intentAction: " + intentAction + " packageName: " + packageName +
                                   " className: " + className + " flags: " + flags);
        // The text views below are filled in both branches, so a hidden panel still holds the
        // latest values.
        mIntentTitle.animate().alpha(1.0f);
        mPartnerId.setText(partnerId);
        mDisplayName.setText(displayName);
        mIntentAction.setText(intentAction);
        mPackageName.setText(packageName);
        mClassName.setText(className);
        // Shows -1 when the sender supplied no flags extra.
        mFlags.setText(String.valueOf(flags));
        mDataExtraName.setText(dataExtraName);

        fadeOutRunnable(mIntentTitle);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(TAG, "Received An Intent");
        // Without extras the factory is left as it was, either null or the one from the previous
        // broadcast.
        if (intent.getExtras() != null) {
            // Get common intents.
            final String partnerId = intent.getStringExtra("amazon.intent.extra.PARTNER_ID");
            final String displayName = intent.getStringExtra("amazon.intent.extra.DISPLAY_NAME");
            final String dataExtraName = intent.getStringExtra("amazon.intent.extra.DATA_EXTRA_NAME");
            String intentAction;
            String packageName;
            String className;
            int flags;
            // Get intents specific to Play intents, vs Sign-in intents
            if (intent.getExtras().containsKey("amazon.intent.extra.PLAY_INTENT_ACTION")) {
                intentAction = intent.getStringExtra("amazon.intent.extra.PLAY_INTENT_ACTION");
                packageName = intent.getStringExtra("amazon.intent.extra.PLAY_INTENT_PACKAGE");
                className = intent.getStringExtra("amazon.intent.extra.PLAY_INTENT_CLASS");
                flags = intent.getIntExtra("amazon.intent.extra.PLAY_INTENT_FLAGS", INTENT_NO_FLAGS);
            }
            else {
                intentAction = intent.getStringExtra("amazon.intent.extra.SIGNIN_INTENT_ACTION");
                packageName = intent.getStringExtra("amazon.intent.extra.SIGNIN_INTENT_PACKAGE");
                className = intent.getStringExtra("amazon.intent.extra.SIGNIN_INTENT_CLASS");
                flags = intent.getIntExtra("amazon.intent.extra.SIGNIN_INTENT_FLAGS", INTENT_NO_FLAGS);
            }

            // Replaced on every broadcast that has extras, even if mandatory fields are missing.
            mIntentFactory = new IntentFactory(intentAction, packageName, className, dataExtraName,
                                               flags, displayName, partnerId);
            displayNewIntentData();
        } else {
            mIntentTitle.setText("Error: Received An Intent but the Extras " +
                                         "were null");
            mIntentTitle.animate().alpha(1.0f);
            fadeOutRunnable(mIntentTitle);
            mSendIntentContent.setVisibility(View.INVISIBLE);

            Log.e(TAG, "Comrade Intent Extras were null!");

        }
    }

    public IntentFactory getIntentFactory() {
        return mIntentFactory;
    }

    /**
     * Immutable snapshot of one received set of launch details.
     */
    static class IntentFactory {
        public final String mPartnerId;
        public final String mIntentAction;
        public final String mPackageName;
        public final String mClassName;
        public final String mDataExtraName;
        public final int mFlags;
        public final String mDisplayName;

        public IntentFactory(final String action, final String packageName, final String
                className, final String dataExtraName, final int flags,
                             final String displayName, String partnerId) {
            mPartnerId = partnerId;
            mIntentAction = action;
            mPackageName = packageName;
            mClassName = className;
            mDataExtraName = dataExtraName;
            mFlags = flags;
            mDisplayName = displayName;
        }

        /**
         * Example: with mDataExtraName null and contentId "abc", the intent gets data URI "abc".
         * With mDataExtraName "id", it gets the string extra id="abc" instead.
         */
        public Intent getNewIntent(final String contentId) {
            Intent intent = new Intent(mIntentAction);
            intent.setComponent(new ComponentName(mPackageName, mClassName));
            // setFlags replaces any existing flags with these three base flags. The sender's flags
            // are then ORed on top, so they can add to the base set but never remove from it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                                    Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            if (mFlags != INTENT_NO_FLAGS) {
                intent.addFlags(mFlags);
            }
            if (mDataExtraName == null || mDataExtraName.isEmpty()) {
                // Set a data uri to be used in the intent
                intent.setData(Uri.parse(contentId));
            } else {
                // Put a string extra in to be used by the third party
                intent.putExtra(mDataExtraName, contentId);
            }
            return intent;
        }
    }
}
