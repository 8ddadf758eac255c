/*
 * Drives the app's launcher activity in Robolectric by faking the capability replies a partner app
 * would broadcast. It then checks the fields, title colour and fade, and send area the activity
 * shows, and the intent its send button starts. launch() builds a fresh activity before every
 * test. reply() delivers a broadcast and runs the main looper so the receiver has acted before any
 * assertion. send() only gives a result after a reply has filled the fields, so the tests always
 * call reply first and then send.
 */
package com.amazon.tv.integrationtestonly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IntegrationTestActivityTest {
    /**
     * Prefix added to every key handed to extras() or putExtra here, so "PARTNER_ID" is sent as
     * "amazon.intent.extra.PARTNER_ID".
     */
    private static final String EXTRA = "amazon.intent.extra.";
    /**
     * Flags every started partner intent is expected to carry; partner-supplied flags are ORed on
     * top, as partnerFlagsAddToBaseFlags checks.
     */
    private static final int BASE_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_INCLUDE_STOPPED_PACKAGES;
    /**
     * Kept so destroyUnregistersReceiver can drive the lifecycle past resume.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Before
    public void launch() throws Exception {
        controller = Launcher.launch();
        activity = controller.get();
    }

    /**
     * Arguments are read as key, value, key, value; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and an empty call gives an intent with no
     * extras.
     */
    private static Intent extras(final String... pairs) {
        final Intent intent = new Intent();
        for (int i = 0; i < pairs.length; i += 2) {
            intent.putExtra(EXTRA + pairs[i], pairs[i + 1]);
        }
        return intent;
    }

    /**
     * A complete play-style reply, used as the valid starting state that the error tests
     * overwrite.
     */
    private static Intent play() {
        return extras("PLAY_INTENT_ACTION", "partner.PLAY", "PLAY_INTENT_PACKAGE", "partner.app",
                "PLAY_INTENT_CLASS", "partner.app.Player", "PARTNER_ID", "p1",
                "DISPLAY_NAME", "Partner");
    }

    private void reply(final Intent intent, final String permission) {
        // The action comes from the same resource the receiver's filter uses, so only intents
        // built here match it.
        intent.setAction(activity.getString(R.string.intent_filter_action));
        // A null permission is expected not to reach the receiver, which
        // replyFromSenderWithoutPermissionIsIgnored relies on.
        activity.sendBroadcast(intent, permission);
        // Broadcast delivery is queued on the main looper; without idling, assertions would still
        // see the previous screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void reply(final Intent intent) {
        reply(intent, Manifest.permission.COMRADE_CAPABILITIES);
    }

    private String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int sendAreaVisibility() {
        return activity.findViewById(R.id.send_intent_content).getVisibility();
    }

    private Intent send(final String contentId) {
        ((EditText) activity.findViewById(R.id.content_id)).setText(contentId);
        activity.findViewById(R.id.send_intent).performClick();
        // Returns null when nothing was started, and removes the intent it returns from the queue.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void requestButtonBroadcastsDiscovery() {
        activity.findViewById(R.id.request_capabilities_button).performClick();
        final Intent sent = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(activity.getString(R.string.find_third_parties_intent), sent.getAction());
        // Exact equality: discovery carries only the stopped-packages flag, so partner apps that
        // are not running still get it.
        assertEquals(Intent.FLAG_INCLUDE_STOPPED_PACKAGES, sent.getFlags());
    }

    @Test
    public void replyFillsFieldsAndTitleFades() {
        final Intent intent = play();
        intent.putExtra(EXTRA + "PLAY_INTENT_FLAGS", Intent.FLAG_ACTIVITY_CLEAR_TOP);
        reply(intent);
        assertEquals("p1", text(R.id.partner_id));
        assertEquals("Partner", text(R.id.display_name));
        assertEquals("partner.PLAY", text(R.id.intent_action));
        assertEquals("partner.app", text(R.id.package_name));
        assertEquals("partner.app.Player", text(R.id.class_name));
        // The int flag extra is shown as its decimal string.
        assertEquals(String.valueOf(Intent.FLAG_ACTIVITY_CLEAR_TOP), text(R.id.flags));
        // No DATA_EXTRA_NAME was sent, so that field stays empty.
        assertEquals("", text(R.id.data_extra_name));
        final TextView title = activity.findViewById(R.id.intent_title);
        assertEquals("Successfully Received An Intent", title.getText().toString());
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertEquals(View.VISIBLE, sendAreaVisibility());
        // At 4 s the title is still fully opaque; after 2 more seconds (6 s in all) it has faded
        // to 0, so the fade ends within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1f, title.getAlpha(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0f, title.getAlpha(), 0f);
    }

    @Test
    public void sendStartsPartnerComponentWithContentAsData() {
        reply(play());
        // With no DATA_EXTRA_NAME, the typed content id travels as the intent's data URI.
        final Intent started = send("content://partner/42");
        assertEquals(new ComponentName("partner.app", "partner.app.Player"), started.getComponent());
        assertEquals("partner.PLAY", started.getAction());
        assertEquals(BASE_FLAGS, started.getFlags());
        assertEquals(Uri.parse("content://partner/42"), started.getData());
    }

    @Test
    public void replyWithoutPlayActionIsReadAsSignIn() {
        // No PLAY_INTENT_ACTION is sent, so the sign-in keys supply the action and component.
        reply(extras("SIGNIN_INTENT_ACTION", "partner.SIGNIN", "SIGNIN_INTENT_PACKAGE", "partner.app",
                "SIGNIN_INTENT_CLASS", "partner.app.SignIn"));
        assertEquals("partner.SIGNIN", text(R.id.intent_action));
        assertEquals("partner.app.SignIn", send("id").getComponent().getClassName());
    }

    @Test
    public void replyMissingAMandatoryValueShowsErrorAndFields() {
        final String[] mandatory = {"SIGNIN_INTENT_ACTION", "SIGNIN_INTENT_PACKAGE", "SIGNIN_INTENT_CLASS"};
        // Each round drops one mandatory key and first restores a valid state, so the error must
        // replace a successful screen. The remaining keys use their own names as values.
        for (String missing : mandatory) {
            reply(play());
            final Intent intent = extras("PARTNER_ID", "p2");
            for (String key : mandatory) {
                if (!key.equals(missing)) {
                    intent.putExtra(EXTRA + key, key);
                }
            }
            reply(intent);
            final TextView title = activity.findViewById(R.id.intent_title);
            assertEquals("Error: Received An Intent but Missing Mandatory Intents",
                    title.getText().toString());
            assertEquals(Color.RED, title.getCurrentTextColor());
            assertEquals(View.INVISIBLE, sendAreaVisibility());
            // The partner id is still filled even though the reply is rejected.
            assertEquals("p2", text(R.id.partner_id));
        }
    }

    @Test
    public void replyWithoutExtrasShowsExtrasError() {
        reply(play());
        // A bare Intent gets only its action from reply(), so it arrives with no extras at all.
        reply(new Intent());
        assertEquals("Error: Received An Intent but the Extras were null", text(R.id.intent_title));
        assertEquals(View.INVISIBLE, sendAreaVisibility());
    }

    @Test
    public void replyFromSenderWithoutPermissionIsIgnored() {
        reply(play(), null);
        // The receiver never ran, so the field keeps its initial empty text.
        assertEquals("", text(R.id.partner_id));
    }

    @Test
    public void partnerFlagsAddToBaseFlags() {
        final Intent intent = play();
        intent.putExtra(EXTRA + "PLAY_INTENT_FLAGS", Intent.FLAG_ACTIVITY_CLEAR_TOP);
        reply(intent);
        assertEquals(BASE_FLAGS | Intent.FLAG_ACTIVITY_CLEAR_TOP, send("id").getFlags());
    }

    @Test
    public void dataExtraNameCarriesContentIdInstead() {
        // putExtra returns the same intent, so the play reply is extended in place.
        reply(play().putExtra(EXTRA + "DATA_EXTRA_NAME", "contentId"));
        final Intent started = send("42");
        assertEquals("42", started.getStringExtra("contentId"));
        // When the content id goes into the named extra, no data URI is set.
        assertNull(started.getData());
    }

    @Test
    public void missingPartnerActivityIsLoggedAndScreenStays() {
        // Makes startActivity throw ActivityNotFoundException when no activity resolves the
        // intent, as for the made-up partner component.
        shadowOf(activity.getApplication()).checkActivities(true);
        reply(play());
        assertNull(send("id"));
        // The exception is expected on the second entry logged under this tag.
        final ShadowLog.LogItem log = ShadowLog.getLogsForTag("IntegrationTestActivity").get(1);
        assertTrue(log.throwable instanceof ActivityNotFoundException);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void destroyUnregistersReceiver() {
        // Runs the activity through pause, stop and destroy; afterwards no registered receiver may
        // still be a CapabilitiesReceiver.
        controller.destroy();
        for (ShadowApplication.Wrapper wrapper
                : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            assertFalse(wrapper.broadcastReceiver instanceof CapabilitiesReceiver);
        }
    }
}
