/*
 * Drives the login activity from app launch under Robolectric against the local taxi server. It
 * covers login, a wrong password, a forgotten password, registration with country and referrer
 * choices, a language switch and automatic re-login, plus failures from empty fields, bad or taken
 * numbers, a stopped server and a silent one. Before each test, System.out is replaced by a stream
 * that writes both to the real console and to printed, since the server reports the SMS it sends
 * by printing it; smsPassword reads passwords from that buffer. After each test the console is
 * restored and TaxiServer.start is called, so a test that stopped the server does not leave it
 * down.
 */
package com.example.kostas.iqtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import start.Device;
import taxiserver.TaxiServer;

/** The login screen, from the app's start, against the taxi-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    /**
     * JUnit builds a new instance for each test method, so SMS lines from one test never carry
     * over into another.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * The original System.out, kept so every byte can be forwarded to it and so it can be restored
     * after the test.
     */
    private PrintStream console;
    private Activity screen;

    /** What the stand-in prints (its SMS) is read as the phone's owner reads the SMS. */
    @Before
    public void start() {
        console = System.out;
        // Each byte goes to both the old console and the buffer; autoflush is on, so println
        // output is flushed at once.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { console.write(b); printed.write(b); }
        }, true));
        Device.prepare();
        // prepare runs before launch, so every test's login screen starts from the same prepared
        // state.
        screen = Device.launch();
    }

    @After
    public void restore() {
        Device.drain();
        System.setOut(console);
        // Called after every test, because some tests stop the server.
        TaxiServer.start();
    }

    @Test
    public void logInOpensTheMapAndAWrongPasswordIsRefused() {
        type(screen, R.id.login_mobile, Device.MOBILE);
        type(screen, R.id.log_in_pass, "wrong-password");
        click(screen, R.id.log_in_button);
        // The wrong password draws the invalid-login alert; the same screen then logs in through
        // Device.login and reaches the map.
        assertEquals(screen.getString(R.string.invalid_login_msg), alert());
        assertEquals(MapActivity.class, Device.login(screen).getClass());
    }

    @Test
    public void forgotPasswordSendsTheSmsAndAnUnknownPhoneIsRefused() {
        type(screen, R.id.login_mobile, Device.MOBILE);
        click(screen, R.id.forgot_password_button);
        assertEquals(screen.getString(R.string.password_via_sms_shortly), alert());
        // The server addresses the SMS to the number with the +357 prefix, and the password in it
        // must equal the seed user's.
        assertEquals(Device.PASSWORD, smsPassword("+357" + Device.MOBILE));

        // An unknown number gets the invalid-mobile alert.
        type(screen, R.id.login_mobile, "99000000");
        click(screen, R.id.forgot_password_button);
        assertEquals(screen.getString(R.string.invalid_mobile_msg), alert());
    }

    @Test
    public void registerCreatesAUserWhoLogsInWithThePasswordFromTheSms() {
        // A browser for http links is registered, so the terms link has an app to open.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(browser, web);

        click(screen, R.id.register_button);
        Dialog register = dialog("registerDialog");
        ImageView flag = register.findViewById(R.id.country_flag);
        // The current flag drawable is kept, so the test can check that choosing Greece replaces
        // it with a different object.
        Object cyprus = flag.getDrawable();
        click(register, R.id.country_flag);
        tapRow(dialog("choose_country_dialog_fragment").findViewById(R.id.account_country_list), "Greece");
        Device.pass(1000);
        assertEquals("+30", ((TextView) register.findViewById(R.id.register_country_prefix)).getText().toString());
        assertNotNull(flag.getDrawable());
        assertNotSame(cyprus, flag.getDrawable());

        type(register, R.id.register_mobile, "6912345678");
        click(register, R.id.account_referred);
        AlertDialog referred = ShadowAlertDialog.getLatestAlertDialog();
        ListView referrers = referred.findViewById(R.id.referredListView);
        // After Internet and OK, the same alert stays open, now titled Internet; choosing Facebook
        // then closes it and fills the referrer field.
        tapRow(referrers, "Internet");
        referred.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.pass(600);
        assertTrue(referred.isShowing());
        assertEquals("Internet", shadowOf(referred).getTitle().toString());
        tapRow(referrers, "Facebook");
        referred.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle(300);
        assertEquals("Facebook", ((TextView) register.findViewById(R.id.account_referred)).getText().toString());

        click(register, R.id.register_terms_button);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // Terms open through a chooser wrapping an ACTION_VIEW of the terms document.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent terms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://service-com.example/Customer/app/terms/en_US.docx", terms.getDataString());

        click(register, R.id.settings_save_button);
        assertEquals(screen.getString(R.string.password_via_sms_shortly), alert());
        // Saving closes the dialog and copies the new mobile into the login field.
        assertFalse(register.isShowing());
        assertEquals("6912345678", ((TextView) screen.findViewById(R.id.login_mobile)).getText().toString());

        // The login prefix must be switched to Greece, or the password sent to +30 would not match
        // the number the server checks.
        click(screen, R.id.telephone_flag);
        tapRow(dialog("choose_telephone_dialog_fragment_login").findViewById(R.id.account_country_list), "Greece");
        type(screen, R.id.log_in_pass, smsPassword("+306912345678"));
        click(screen, R.id.log_in_button);
        // follow returns the activity the screen started, here the map.
        assertEquals(MapActivity.class, Device.follow(screen).getClass());
    }

    @Test
    public void languageFlagRestartsTheScreenInGreekAndPhoneFlagChangesThePrefix() {
        click(screen, R.id.language_flag_image);
        tapRow(dialog("choose_country_dialog_fragment_login").findViewById(R.id.account_country_list), "Greek");
        // Choosing a language finishes this screen; follow returns the new login activity it
        // started.
        assertTrue(screen.isFinishing());
        Activity greek = Device.follow(screen);
        assertEquals(LogInActivity.class, greek.getClass());
        assertNotSame(screen, greek);
        assertEquals("Σύνδεση", ((TextView) greek.findViewById(R.id.log_in_button)).getText().toString());
        click(greek, R.id.log_in_button);
        // With both fields empty, login shows a toast, now in Greek.
        assertEquals("Παρακαλώ εισάγετε τον αριθμό του κινητού σας και τον κωδικό σας.", ShadowToast.getTextOfLatestToast());

        Object cyprus = ((ImageView) greek.findViewById(R.id.telephone_flag)).getDrawable();
        click(greek, R.id.telephone_flag);
        tapRow(dialog(greek, "choose_telephone_dialog_fragment_login").findViewById(R.id.account_country_list), "Greece");
        Device.pass(1000);
        assertEquals("+30", ((TextView) greek.findViewById(R.id.telephone_prefix)).getText().toString());
        assertNotSame(cyprus, ((ImageView) greek.findViewById(R.id.telephone_flag)).getDrawable());
        // The seed user's phone is a Cyprus one: with the Greek prefix the server refuses it.
        type(greek, R.id.login_mobile, Device.MOBILE);
        type(greek, R.id.log_in_pass, Device.PASSWORD);
        click(greek, R.id.log_in_button);
        assertEquals("Λάθος αριθμός κινητού ή κωδικός.", alert());
    }

    @Test
    public void afterALoginTheLoginScreenLogsInAgainByItself() {
        // After one successful login, a freshly launched login screen moves on to the map by
        // itself within 1.5 seconds, with nothing typed.
        assertEquals(MapActivity.class, Device.login(screen).getClass());
        Activity again = Device.launch();
        Device.settle(1500);
        assertEquals(MapActivity.class, Device.follow(again).getClass());
    }

    // ---------------------------------------------------------------- edge cases

    @Test
    public void anEmptyFieldShowsTheAppsMessageAndSendsNothing() {
        type(screen, R.id.login_mobile, Device.MOBILE);
        click(screen, R.id.log_in_button);
        // With the password empty, login shows a toast rather than an alert.
        assertEquals(screen.getString(R.string.log_in_set_input), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.login_mobile, "");
        click(screen, R.id.forgot_password_button);
        assertEquals(screen.getString(R.string.forgot_pass_not_empty_username), ShadowToast.getTextOfLatestToast());
        // Neither click created an alert, and the app is still on the login activity.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(LogInActivity.class, Device.follow(screen).getClass());

        click(screen, R.id.register_button);
        click(dialog("registerDialog"), R.id.account_referred);
        // Choosing a referrer needs a mobile first; with none, an alert asks for it.
        assertEquals(screen.getString(R.string.please_enter_mobile_first), alert());
    }

    @Test
    public void anInvalidPhoneIsNotRegistered() {
        click(screen, R.id.register_button);
        Dialog register = dialog("registerDialog");
        // A five-digit number is refused before any SMS: the dialog stays open, the login field
        // stays empty and nothing prints an SMS line.
        type(register, R.id.register_mobile, "69123");
        click(register, R.id.settings_save_button);
        assertEquals(screen.getString(R.string.please_set_mobile), alert());
        assertTrue(register.isShowing());
        assertEquals("", ((TextView) screen.findViewById(R.id.login_mobile)).getText().toString());
        assertFalse(printed.toString().contains("SMS to"));
    }

    @Test
    public void aPhoneInUseIsRefusedAndTheDialogStays() {
        click(screen, R.id.register_button);
        Dialog register = dialog("registerDialog");
        type(register, R.id.register_mobile, Device.MOBILE);
        click(register, R.id.settings_save_button);
        // The seed user's own number is already taken.
        assertEquals(screen.getString(R.string.mobile_already_in_use), alert());
        assertTrue(register.isShowing());
        assertEquals("", ((TextView) screen.findViewById(R.id.login_mobile)).getText().toString());
    }

    @Test
    public void noServerShowsServiceUnavailable() {
        // With nothing listening, the connection is refused, and login reports service unavailable
        // while staying on the login screen.
        TaxiServer.stop();
        type(screen, R.id.login_mobile, Device.MOBILE);
        type(screen, R.id.log_in_pass, Device.PASSWORD);
        click(screen, R.id.log_in_button);
        assertEquals(screen.getString(R.string.service_unavailable), alert());
        assertEquals(LogInActivity.class, Device.follow(screen).getClass());
    }

    /** A stalled network: the servers take the connection and never answer. */
    @Test
    public void onAStalledNetworkLoginAndRegisterEndInServiceUnavailableAndAClosedRegisterDialogStaysClosed()
            throws Exception {
        TaxiServer.stop();
        // Both loopback sockets, on 8088 and 80, listen but never accept, so the system completes
        // connections in the backlog and every request waits until the app's timeout.
        InetAddress here = InetAddress.getByName("127.0.0.1");
        try (ServerSocket silent = new ServerSocket(8088, 50, here); ServerSocket silent_hosts = new ServerSocket(80, 50, here)) {
            type(screen, R.id.login_mobile, Device.MOBILE);
            type(screen, R.id.log_in_pass, Device.PASSWORD);
            // performClick is used instead of click, so the four-second settle below gives the
            // request time to time out.
            screen.findViewById(R.id.log_in_button).performClick();
            Device.settle(4000);
            assertEquals(screen.getString(R.string.service_unavailable), alert());

            // The register dialog is closed while its referrer list is still loading.
            click(screen, R.id.register_button);
            Dialog register = dialog("registerDialog");
            type(register, R.id.register_mobile, "6912345678");
            click(register, R.id.account_referred);
            // Back closes the dialog while the referrer request is still waiting; the eight-second
            // settle lets that request fail, and the dialog must not reappear.
            register.onBackPressed();
            Device.settle(8000);
            assertFalse(register.isShowing());

            click(screen, R.id.register_button);
            register = dialog("registerDialog");
            type(register, R.id.register_mobile, "6912345678");
            register.findViewById(R.id.settings_save_button).performClick();
            Device.settle(4000);
            assertEquals(screen.getString(R.string.service_unavailable), alert());
            // The static progress dialog must be hidden once registration has failed.
            assertFalse(RegisterDialogFragment.loader.isShowing());
        }
    }

    // ---------------------------------------------------------------- what a person does and sees

    private static void type(Activity on, int id, String text) {
        ((EditText) on.findViewById(id)).setText(text);
    }

    private static void type(Dialog on, int id, String text) {
        ((EditText) on.findViewById(id)).setText(text);
    }

    /**
     * Every click settles for 1.5 seconds, so requests and dialog changes finish before the next
     * step.
     */
    private static void click(Activity on, int id) {
        on.findViewById(id).performClick();
        Device.settle(1500);
    }

    private static void click(Dialog on, int id) {
        on.findViewById(id).performClick();
        Device.settle(1500);
    }

    private Dialog dialog(String tag) {
        return dialog(screen, tag);
    }

    private static Dialog dialog(Activity on, String tag) {
        // Returns the dialog of the fragment with that tag; if no fragment has that tag, the cast
        // result is null and getDialog throws.
        return ((DialogFragment) on.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Taps the list row that shows the given text. */
    private static void tapRow(ListView list, String shown) {
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built as a fresh view from the adapter, with no recycled view, and is
            // read as a TextView; the click passes that view, its position and its id.
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            if (row.getText().toString().equals(shown)) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                Device.settle(500);
                return;
            }
        }
        fail("no row " + shown);
    }

    private static String alert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no alert", alert);
        return shadowOf(alert).getMessage().toString();
    }

    /** The password in the last SMS the stand-in sent to the phone. */
    private String smsPassword(String phone) {
        // Finds every "SMS to <phone>: ... password is X" in everything printed so far. The phone
        // is quoted so its plus sign is taken literally, and the loop keeps the last match, so the
        // newest SMS wins.
        Matcher m = Pattern.compile("SMS to " + Pattern.quote(phone) + ": .*password is (\\S+)").matcher(printed.toString());
        String password = null;
        while (m.find()) password = m.group(1);
        assertNotNull("no SMS to " + phone, password);
        return password;
    }
}
