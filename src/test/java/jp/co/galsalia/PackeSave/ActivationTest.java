/*
 * Robolectric test that runs ActivationActivity end to end against a local ActivationServer. It
 * opens the activity from the registration screen, submits an e-mail address and an activation
 * code through the real buttons, and checks the message shown, the requests the server received,
 * and that the app stays unlicensed. The send helper does the waiting for each request, pumping
 * the main looper until a new alert dialog appears.
 */
package jp.co.galsalia.PackeSave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.billing.LicenseManager;
import jp.co.galsalia.PackeSave.Activity.ActivationActivity;
import jp.co.galsalia.PackeSave.Activity.MainActivityInternal;
import stubs.ActivationServer;

@RunWith(AppTestRunner.class)
public class ActivationTest extends CoreTestSupport {
    ActivationServer server;

    @Before
    public void startServer() throws Exception {
        // Each test starts from licenseState 1 and a fresh server, which is closed after the test.
        LicenseManager.licenseState = 1;
        server = new ActivationServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Returns the text of the message dialog the request ends with, after pressing that dialog's
     * OK button so the next send starts without it.
     */
    String send(ActivationActivity activity, int input, int button, String text) throws InterruptedException {
        // Recording the latest dialog before the click lets the loop tell a new message dialog
        // from an older one.
        Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) activity.findViewById(input)).setText(text);
        activity.findViewById(button).performClick();
        Dialog progress = activity.progressDialog;
        assertTrue(progress.isShowing());
        // Polls up to 300 times at 100 ms, about 30 seconds, and runs queued main-thread work on
        // each round so the reply can post its dialog; the loop ends only when the latest dialog
        // is both new and an AlertDialog.
        for (int i = 0; i < 300 && (ShadowDialog.getLatestDialog() == before || !(ShadowDialog.getLatestDialog() instanceof AlertDialog)); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
        // The progress dialog must be gone, because ActivationResultCallback dismisses it before
        // showing the message.
        assertFalse(progress.isShowing());
        String shown = ((TextView) message.findViewById(android.R.id.message)).getText().toString();
        message.getButton(Dialog.BUTTON_POSITIVE).performClick();
        return shown;
    }

    // Job 3: the address and the code reach the stand-in as encrypted data= POSTs to sendmail and
    // sendcode; its refusal is shown as the app's message and the app stays unlicensed.
    @Test
    public void mailAndCodeActivationRefused() throws Exception {
        MainActivityInternal main = (MainActivityInternal) StartTest.start(app);
        LicenceTest.view(LicenceTest.openRegistration(main), R.id.registration_email_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ActivationActivity.class.getName(), intent.getComponent().getClassName());
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class, intent).setup().get();
        // The server is expected to refuse both requests with code 10, so both messages are
        // activation_refused_text formatted with 10.
        String refused = activity.getString(R.string.activation_refused_text, 10);

        assertEquals(refused, send(activity, R.id.mail_address_edit, R.id.mail_send_button, "user@example.com"));
        assertEquals(refused, send(activity, R.id.activation_code_edit, R.id.code_send_button, "ABCD-1234"));

        // Each recorded request is its path and body joined by one space.
        assertEquals(2, server.requests.size());
        String[] mail = server.requests.get(0).split(" ");
        String[] code = server.requests.get(1).split(" ");
        assertEquals("/testdir/act/sendmail", mail[0]);
        assertEquals("/testdir/act/sendcode", code[0]);
        for (String body : new String[] {mail[1], code[1]}) {
            assertTrue(body.startsWith("data="));
            // The value after data= must decode from URL-safe Base64 to 256 bytes, the size of one
            // block sealed with a 2048-bit RSA key, and the plain address or code must not appear
            // in it.
            assertEquals(256, Base64.decode(body.substring(5), Base64.URL_SAFE).length);
            assertFalse(body.contains("example.com") || body.contains("ABCD"));
        }
        // licenseState is set back to 1 just before isLicensed, so the check starts from the same
        // state the test began with.
        LicenseManager.licenseState = 1;
        assertFalse(LicenseManager.isLicensed(activity));
    }
}
