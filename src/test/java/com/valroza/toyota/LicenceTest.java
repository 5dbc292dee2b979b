/*
 * Drives the app's licence flow under Robolectric against a local VendorServer whose certificate
 * is trusted for the whole JVM, asserting the dialogs, alerts, stored e-mail and server requests
 * that each step produces. Tests start the activity through AppDriver, find dialog fragments by
 * tag and act on their views, then use until to wait for answers from the server's threads. The
 * helpers build on one another: sendEmail opens the new-account dialog from the menu, acceptCode
 * also types the code the server issued, and sendCode waits for the code dialog to be replaced.
 * alert and next match only the newest showing AlertDialog that differs from a given earlier one,
 * so one alert is never matched twice.
 */
package com.valroza.toyota;

import static com.valroza.toyota.AppDriver.dialog;
import static com.valroza.toyota.AppDriver.rows;
import static com.valroza.toyota.AppDriver.snackbar;
import static com.valroza.toyota.AppDriver.start;
import static com.valroza.toyota.AppDriver.tapRow;
import static com.valroza.toyota.AppDriver.text;
import static com.valroza.toyota.AppDriver.type;
import static com.valroza.toyota.AppDriver.until;
import static com.valroza.toyota.AppDriver.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import androidx.fragment.app.DialogFragment;
import app.ui.SummaryFragment;
import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import vendor.VendorServer;

/** Licence check at start, new account and verification code, purchase (J21-J23), against the vendor stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    /**
     * The server keys its codes, bans and confirmations by this e-mail, and the tests compare the
     * app's normalised input against it.
     */
    private static final String EMAIL = "driver@example.com";

    @Test
    public void savedEmailIsCheckedAtStartAndRefusedThenAnAcceptedCodeLeadsToTheProducts() throws Exception {
        try (VendorServer vendor = vendor()) {
            // commit writes the preference synchronously, so the e-mail is stored before start and
            // the app checks it at launch instead of showing the reduced functionality dialog.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("email", EMAIL).commit();
            MainActivity activity = start();
            // Waits until exactly one check_license request has reached the server.
            until("the licence check", () -> checks(vendor) == 1);
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("Reduced functionality dialog"));
            // The refused check leaves the New account menu item visible, which is the path
            // acceptCode uses next.
            assertTrue(summary(activity).menu.findItem(R.id.action_new_account).isVisible());
            acceptCode(activity, vendor, EMAIL);
            // After the code is accepted, the server reports an unpaid account. Pressing the
            // positive button of that alert is what opens the product list.
            AlertDialog warning = alert(activity, R.string.not_paided_account_summary, null);
            warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            DialogFragment products = dialog(activity, "Product select dialog");
            assertEquals(activity.getString(R.string.select_license), text(view(products, R.id.textView)));
            // rows joins each row's primary and secondary text with a bar, one string per row.
            assertEquals(List.of("990 \u20bd|Licence for 1 year", "2490 \u20bd|Lifetime licence"),
                    rows(products, R.id.primaryText, R.id.secondaryText));
            // The first check happens at launch and the second after the confirmed code. The
            // request log is the failure message, so a wrong count shows what was sent.
            assertEquals(vendor.requests().toString(), 2, checks(vendor));
            assertEquals(0, ECU.getLicenseStatus());
        }
    }

    @Test
    public void newAccountShakesABadEmailThenSendsTheCodeAndAsksAgainForAWrongOne() throws Exception {
        try (VendorServer vendor = vendor()) {
            MainActivity activity = start();
            // With no saved e-mail, start goes straight to the reduced functionality dialog.
            DialogFragment reduced = dialog(activity, "Reduced functionality dialog");
            view(reduced, R.id.NewAccountButton).performClick();
            DialogFragment account = dialog(activity, "New account dialog");
            type(account, R.id.emailEdit, "driver@example");
            view(account, R.id.OKButton).performClick();
            // The rejected e-mail leaves a shake animation on the field, and the dialog stays
            // open.
            assertNotNull(((EditText) view(account, R.id.emailEdit)).getAnimation());
            assertTrue(account.getDialog().isShowing());
            // Surrounding spaces and capitals are accepted. The next asserts show the e-mail is
            // trimmed and lower-cased before it is sent and saved.
            type(account, R.id.emailEdit, " Driver@Example.com ");
            view(account, R.id.OKButton).performClick();
            DialogFragment code = dialog(activity, "Code validation dialog");
            assertEquals(activity.getString(R.string.enter_verification_code_summary), text(view(code, R.id.dialogText)));
            assertNotNull(vendor.codeFor(EMAIL));
            assertEquals(EMAIL, PreferenceManager.getDefaultSharedPreferences(activity).getString("email", ""));
            // The current Dialog object is kept so that the wait below can tell a freshly shown
            // one apart from it.
            Dialog first = code.getDialog();
            // Prefixing the issued code with x makes it wrong without changing anything on the
            // server.
            type(code, R.id.emailEdit, "x" + vendor.codeFor(EMAIL));
            view(code, R.id.OKButton).performClick();
            until("the code dialog again", () -> code.getDialog() != first && code.getDialog() != null
                    && code.getDialog().isShowing());
            assertFalse(vendor.isConfirmed(EMAIL));
            assertEquals(0, ECU.getLicenseStatus());
        }
    }

    /**
     * One activity meets every refusal in turn. Each next call dismisses its alert and passes it
     * forward, so the following wait needs a newer alert.
     */
    @Test
    public void eachRefusingServerAnswerShowsItsDialog() throws Exception {
        String other = "other@example.com";
        MainActivity activity;
        AlertDialog shown;
        try (VendorServer vendor = vendor()) {
            // The banned saved e-mail makes the launch check answer with account_banned.
            vendor.ban(EMAIL);
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("email", EMAIL).commit();
            activity = start();
            shown = next(activity, R.string.account_banned, null);
            sendEmail(activity, other);
            // Because the bound is inclusive, this sends one wrong code more than MAX_ATTEMPTS,
            // and that last code triggers max_attempts_reached.
            for (int i = 0; i <= VendorServer.MAX_ATTEMPTS; i++) sendCode(activity, () -> "x");
            shown = next(activity, R.string.max_attempts_reached, shown);
            sendEmail(activity, other);
            // Waiting for the code dialog ensures the server has issued a code before it is
            // expired.
            dialog(activity, "Code validation dialog");
            vendor.expire(other);
            sendCode(activity, () -> vendor.codeFor(other));
            shown = next(activity, R.string.code_expired, shown);
            sendEmail(activity, other);
            sendCode(activity, () -> vendor.codeFor(other));
            // A valid code confirms the account, but it is still unpaid.
            shown = next(activity, R.string.not_paided_account_summary, shown);
            sendEmail(activity, other);
            sendCode(activity, () -> vendor.codeFor(other));
            // Confirming the same e-mail a second time gets account_already_confirmed.
            shown = next(activity, R.string.account_already_confirmed, shown);
            sendEmail(activity, "new@example.com");
            dialog(activity, "Code validation dialog");
        }
        // The first server has closed, and this new one knows no accounts, so the pending code is
        // answered with account_not_found.
        try (VendorServer fresh = vendor()) {
            sendCode(activity, () -> "123456");
            shown = next(activity, R.string.account_not_found, shown);
        }
        // No server is listening here, so sending the e-mail ends in server_connection_error.
        sendEmail(activity, other);
        alert(activity, R.string.server_connection_error, shown);
        assertEquals(0, ECU.getLicenseStatus());
    }

    @Test
    public void purchaseShowsTheMethodsAndThePaymentPageThenRechecksFiveTimesInVain() throws Exception {
        try (VendorServer vendor = vendor()) {
            MainActivity activity = start();
            try {
                dialog(activity, "Reduced functionality dialog").dismiss();
                acceptCode(activity, vendor, EMAIL);
                AlertDialog warning = alert(activity, R.string.not_paided_account_summary, null);
                warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Row 1 is the second product, the lifetime licence; its price shows up below as
                // the queued sum.
                tapRow(dialog(activity, "Product select dialog"), R.id.deviceList, 1);
                DialogFragment methods = dialog(activity, "Payment method select dialog");
                assertEquals(activity.getString(R.string.select_payment_method), text(view(methods, R.id.textView)));
                assertEquals(List.of("YooMoney wallet|Pay from a YooMoney wallet", "Bank card|Pay with a bank card"),
                        rows(methods, R.id.primaryText, R.id.secondaryText));
                // Row 1 is the bank card method, which the queue records as payment type AC.
                tapRow(methods, R.id.deviceList, 1);
                DialogFragment page = dialog(activity, "WebView dialog");
                assertEquals(activity.getString(R.string.payment_process_summary), text(view(page, R.id.summary)));
                assertEquals("AC", activity.notificationQueue.paymentType);
                assertEquals("2490", activity.notificationQueue.sum);
                assertEquals(EMAIL, activity.notificationQueue.label);
                Button ok = view(page, R.id.OKButton);
                // The OK button of the payment page stays disabled until five seconds of
                // main-looper time have passed.
                assertFalse(ok.isEnabled());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                assertTrue(ok.isEnabled());
                // The count before the click separates the re-checks after payment from the
                // earlier checks.
                long before = checks(vendor);
                ok.performClick();
                until("the waiting snackbar", () -> activity.getString(R.string.waiting_for_payment).equals(snackbar(activity)));
                until("three re-checks", () -> checks(vendor) >= before + 3);
                // Passing warning as the earlier alert forces a new unpaid alert, the one shown
                // after the re-checks.
                alert(activity, R.string.not_paided_account_summary, warning);
                assertEquals(before + 5, checks(vendor));
                assertEquals(0, ECU.getLicenseStatus());
            } finally {
                if (activity.workerThread != null) activity.workerThread.interrupt(); // no re-checks left for the next test
            }
        }
    }

    /**
     * The server is bound to 443 first, and only then is its certificate trusted in this JVM.
     */
    private static VendorServer vendor() throws Exception {
        VendorServer vendor = new VendorServer(443);
        VendorServer.trustInThisJvm();
        return vendor;
    }

    /**
     * Counts logged requests whose text contains the check_license action.
     */
    private static long checks(VendorServer vendor) {
        return vendor.requests().stream().filter(r -> r.contains("action=check_license")).count();
    }

    private static SummaryFragment summary(MainActivity activity) {
        // The fragment in the container is cast to SummaryFragment, which is where the menu lives.
        return (SummaryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Menu New account, the e-mail typed and sent. */
    private static void sendEmail(MainActivity activity, String email) {
        // Going through the menu works whether or not the reduced functionality dialog is showing.
        shadowOf(activity).clickMenuItem(R.id.action_new_account);
        DialogFragment account = dialog(activity, "New account dialog");
        type(account, R.id.emailEdit, email);
        view(account, R.id.OKButton).performClick();
    }

    /** A new account for the e-mail, then the code that the server sent, typed into the code dialog. */
    private static void acceptCode(MainActivity activity, VendorServer vendor, String email) {
        sendEmail(activity, email);
        DialogFragment code = dialog(activity, "Code validation dialog");
        // Reads the code that the server issued for this e-mail.
        type(code, R.id.emailEdit, vendor.codeFor(email));
        view(code, R.id.OKButton).performClick();
        // Waits for confirmation on the server side rather than for any change in the UI.
        until("the code accepted", () -> vendor.isConfirmed(email));
    }

    /** Types the code, read once the code dialog shows, into that dialog and sends it. */
    private static void sendCode(MainActivity activity, Supplier<String> code) {
        DialogFragment dialog = dialog(activity, "Code validation dialog");
        // getDialog changes when the fragment closes or shows again, and the final wait relies on
        // that.
        Dialog sent = dialog.getDialog();
        type(dialog, R.id.emailEdit, code.get());
        view(dialog, R.id.OKButton).performClick();
        until("the code dialog closed", () -> dialog.getDialog() != sent);
    }

    /** Waits for the alert with the message and closes it. */
    private static AlertDialog next(MainActivity activity, int message, AlertDialog before) {
        AlertDialog shown = alert(activity, message, before);
        // Dismissing stops it showing, so latestShowing cannot return it to a later wait.
        shown.dismiss();
        return shown;
    }

    /** Waits for an alert other than before, showing the message. */
    private static AlertDialog alert(MainActivity activity, int message, AlertDialog before) {
        // The message text doubles as the wait's description, so a timeout names the alert that
        // never appeared.
        until(activity.getString(message), () -> latestShowing(before) != null);
        AlertDialog shown = latestShowing(before);
        assertEquals(activity.getString(message), shadowOf(shown).getMessage().toString());
        return shown;
    }

    private static AlertDialog latestShowing(AlertDialog before) {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no alert exists yet, when the latest is the earlier one, or when it has
        // been dismissed.
        return latest != null && latest != before && latest.isShowing() ? latest : null;
    }
}
