/*
 * Opens ReceiptActivity on its own through Robolectric, with fixed intent extras and no StandIn
 * objects, and checks its input rules: e-mail and phone masking, hyphen insertion, the two-minute
 * auto-submit timer, voice input of the e-mail, and label sizes. reset clears the static fields
 * that submitting writes. close tears down any activity still held in the static receiptActivity,
 * so no test sees another's values. The timer task is read by reflection from a private field of
 * the activity.
 */
package ralleren.bsd.backseat.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimerTask;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.ReceiptActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

/** The receipt screen's own rules, on ReceiptActivity alone: masks, hyphens, auto-submit, voice input, label sizes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ReceiptRulesTest {

    /**
     * Assigned in open and used by close to tear down the same activity.
     */
    private ActivityController<ReceiptActivity> controller;
    private ReceiptActivity receipt;

    @Before
    public void reset() {
        // Submitting writes these statics, so a value left by an earlier test could satisfy a
        // later assertion.
        StaticDeclarations.emailVal = "";
        StaticDeclarations.cellNumberVal = "";
        StaticDeclarations.IS_ACCESSIBILITY_MODE = false;
    }

    @After
    public void close() {
        // receiptActivity is null after an auto-submit, as one test asserts, so only a screen that
        // is still open gets torn down here.
        if (ReceiptActivity.receiptActivity != null) controller.pause().stop().destroy();
    }

    private void open() {
        Intent intent = new Intent().putExtra("confirmationNumber", "100001").putExtra("totalFare", "14.37").putExtra("cardBalance", "");
        controller = Robolectric.buildActivity(ReceiptActivity.class, intent).setup();
        receipt = controller.get();
    }

    /**
     * Applies the field's transformation method to its text, so the result is the masked text on
     * screen while getText still holds the real value.
     */
    private static String shown(EditText field) {
        CharSequence masked = field.getTransformationMethod().getTransformation(field.getText(), field);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < masked.length(); i++) text.append(masked.charAt(i));
        return text.toString();
    }

    @Test
    public void masksHyphensAndSubmittedValues() {
        open();
        EditText email = receipt.findViewById(R.id.etEmailAddress), phone = receipt.findViewById(R.id.etPhoneNumber);
        // Each row is an input and its masked form. The first character of the local part and of
        // the domain stay, as do '@', the dots and the part after the last dot, and everything
        // else becomes '*'. With no '@', only the first character shows, as in "rider" → "r****".
        String[][] emails = {{"rider@example.com", "r****@e******.com"}, {"jo.an@mail.co.uk", "j*.**@m***.**.uk"}, {"rider", "r****"}};
        for (String[] c : emails) {
            email.setText(c[0]);
            assertEquals(c[0], email.getText().toString());
            assertEquals(c[1], shown(email));
        }
        // Each row is the typed digits, the stored text and the masked text. Hyphens go after the
        // third and sixth digits, so 555123 gets a trailing one. Only the last two characters stay
        // unmasked, for example "555-123-" → "***-**3-".
        String[][] phones = {{"5551234567", "555-123-4567", "***-***-**67"}, {"5551", "555-1", "***-1"}, {"555123", "555-123-", "***-**3-"}};
        for (String[] c : phones) {
            // Clearing first makes each case start from an empty field.
            phone.setText("");
            phone.setText(c[0]);
            assertEquals(c[1], phone.getText().toString());
            assertEquals(c[2], shown(phone));
        }
        phone.setText("5551234567");
        // "555-123-4567" loses its last digit at index 11 and then its second hyphen at index 7,
        // leaving "555-123-456" and then "555-123456". Deleting must not bring the hyphen back.
        phone.getText().delete(11, 12);
        phone.getText().delete(7, 8);
        assertEquals("backspace adds no hyphen", "555-123456", phone.getText().toString());
        phone.setText("555-123-4567");
        email.setText("rider@example.com");
        // A click submits the phone number with its hyphens removed, saves the e-mail as typed and
        // finishes the screen.
        receipt.btnSubmit.performClick();
        assertEquals("5551234567", StaticDeclarations.cellNumberVal);
        assertEquals("rider@example.com", StaticDeclarations.emailVal);
        assertTrue(receipt.isFinishing());
        assertTrue(StaticFunctions.isCellNumberValid("555-123-4567") && StaticFunctions.isEmailValid("rider@example.com"));
        assertFalse(StaticFunctions.isCellNumberValid("555-1") || StaticFunctions.isEmailValid("rider@example"));
    }

    @Test
    public void autoSubmitAfterTwoIdleMinutesRestartedByTyping() throws Exception {
        open();
        long created = System.currentTimeMillis();
        TimerTask first = autoSubmit();
        // The countdown ends two minutes after creation, within a one-second tolerance.
        assertEquals(120000, first.scheduledExecutionTime() - created, 1000);
        // The 1.5 s pause is longer than that tolerance, so the next check only passes if typing
        // really restarted the timer rather than keeping the first one.
        Thread.sleep(1500);
        EditText email = receipt.findViewById(R.id.etEmailAddress);
        email.setText("r");
        TimerTask second = autoSubmit();
        // cancel returns false for a task that is already cancelled, and the first task cannot
        // have run yet, so false shows that typing cancelled it.
        assertFalse("typing cancels the countdown", first.cancel());
        assertEquals(120000, second.scheduledExecutionTime() - System.currentTimeMillis(), 1000);
        email.setText("");
        // Whatever task the field holds after the field is emptied must already be cancelled.
        assertFalse("an emptied field leaves no countdown", autoSubmit().cancel());
        ((EditText) receipt.findViewById(R.id.etPhoneNumber)).setText("5551234567");
        TimerTask third = autoSubmit();
        assertTrue(third != second);
        // Running the task directly skips the two-minute wait, and idling the main looper lets the
        // main-thread work it queued run before the checks.
        third.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(receipt.isFinishing());
        // After an automatic submit, the static reference is cleared and the phone number is saved
        // without hyphens.
        assertEquals(null, ReceiptActivity.receiptActivity);
        assertEquals("5551234567", StaticDeclarations.cellNumberVal);
    }

    @Test
    public void voiceInputFillsTheEmailInAccessibilityMode() throws Exception {
        // Set before open so that the activity is created in accessibility mode.
        StaticDeclarations.IS_ACCESSIBILITY_MODE = true;
        open();
        View panel = receipt.findViewById(R.id.rlEmailVoiceRecognition);
        long end = System.currentTimeMillis() + 15000;
        // Polls for up to 15 s, idling the main looper on each turn, until the voice panel becomes
        // visible.
        while (panel.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, panel.getVisibility());
        receipt.findViewById(R.id.btnSpeakEmail).performClick();
        // The speak button starts a speech-recognition request for a result. The test checks that
        // request's action and answers it itself with request code 100.
        Intent asked = shadowOf(receipt).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        // Only the first result ends up in the field, with the spaces around '@' removed.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("rider @ example.com", "writer at example")));
        receipt.onActivityResult(100, Activity.RESULT_OK, heard);
        panel.performClick();
        assertEquals("rider@example.com", ((EditText) receipt.findViewById(R.id.etEmailAddress)).getText().toString());
        assertEquals(View.GONE, panel.getVisibility());
        receipt.btnSubmit.performClick();
        // In accessibility mode a plain click does not submit; only a long click does.
        assertFalse("a tap does not submit in accessibility mode", receipt.isFinishing());
        receipt.btnSubmit.performLongClick();
        assertTrue(receipt.isFinishing());
        assertEquals("rider@example.com", StaticDeclarations.emailVal);
    }

    @Test
    public void homeAndIdleSubmitInAccessibilityMode() throws Exception {
        StaticDeclarations.IS_ACCESSIBILITY_MODE = true;
        open();
        // userLeaving, as on Home, submits and finishes the screen even with both fields empty.
        controller.userLeaving();
        assertTrue(receipt.isFinishing());
        // A new activity is opened because the first one is finishing, and its timer task is run
        // at once to check the idle submit.
        open();
        autoSubmit().run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(receipt.isFinishing());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-xhdpi")
    public void labelsTakeTheSmallSizeWhenAFieldIsTapped() {
        open();
        receipt.findViewById(R.id.etEmailAddress).performClick();
        // The expected size is read from resources, so the check holds under the xhdpi qualifier
        // this test uses.
        float small = receipt.getResources().getDimension(R.dimen._12ssp);
        assertEquals(small, ((TextView) receipt.findViewById(R.id.tvPaymentReceiptTitle)).getTextSize(), 0.01);
        assertEquals(small, receipt.btnSubmit.getTextSize(), 0.01);
    }

    private TimerTask autoSubmit() throws Exception {
        // The field is private, and reflection reads whichever task it holds at the moment of the
        // call, so each call sees the latest restarted countdown.
        java.lang.reflect.Field field = ReceiptActivity.class.getDeclaredField("autoSendReceiptTimerTask");
        field.setAccessible(true);
        return (TimerTask) field.get(receipt);
    }
}
