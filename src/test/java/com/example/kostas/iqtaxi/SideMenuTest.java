/*
 * Robolectric tests that log in, open each side-menu section with Device.sideMenu and check what
 * the screen shows, what UserProfileHandler stores and which intents leave the app.
 * Device.prepare() starts each test, through loggedIn or directly, and Device.drain() runs after
 * each. The helpers wrap each tap in a Device.settle so the looper handles its result before the
 * next check. alert() always returns the latest AlertDialog, so the order of taps decides which
 * dialog the next message or press reaches. get() sends requests as another client to change the
 * server's state before the app acts.
 */
package com.example.kostas.iqtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import misc.ConvertToMd5;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import start.Device;

/** The side menu's sections, run from the map screen as a user does, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {
    @After
    public void drain() {
        Device.drain();
    }


    // ------------------------------------------------------------------ what a user does

    @Test
    public void accountSavesNameEmailPasswordAndPhone() {
        Activity map = loggedIn();
        Device.sideMenu(map, R.id.side_bar_account);
        assertEquals("Maria", text(map, R.id.account_first_name));
        assertEquals("maria.georgiou@mail.example", text(map, R.id.account_email));
        assertEquals("+35799123456", text(map, R.id.phone_preview));
        TextView passwordPreview = map.findViewById(R.id.password_preview);
        // The preview shows the password only through PasswordTransformationMethod.
        assertTrue("the password is masked", passwordPreview.getTransformationMethod() instanceof PasswordTransformationMethod);

        // A Greek name together with an invalid email: Save is refused with invalid_email_msg and
        // the stored email stays the old one.
        type(map, R.id.account_first_name, "Μαρία");
        type(map, R.id.account_email, "mary@");
        click(map, R.id.settings_save_button);
        assertEquals(map.getString(R.string.invalid_email_msg), message(alert()));
        assertEquals("maria.georgiou@mail.example", UserProfileHandler.email(map));
        // With a valid email Save goes through; settle(1000) waits for the server's reply before
        // the stored name is read.
        type(map, R.id.account_email, "mary@mail.example");
        click(map, R.id.settings_save_button);
        Device.settle(1000);
        assertEquals("Μαρία", UserProfileHandler.fname(map));
        // Leaving and reopening the section reads the fields again from the stored profile.
        Device.sideMenu(map, R.id.side_bar_home);
        Device.sideMenu(map, R.id.side_bar_account);
        assertEquals("Μαρία", text(map, R.id.account_first_name));
        assertEquals("mary@mail.example", text(map, R.id.account_email));

        // The two password fields match, so the positive button accepts the new password.
        click(map, R.id.password_preview_container);
        AlertDialog password = alert();
        type(password, R.id.password, "new&pass1");
        type(password, R.id.password_ver, "new&pass1");
        press(password, AlertDialog.BUTTON_POSITIVE);

        // A mobile change shows the process message; confirming it closes the map screen and turns
        // autologin off, so the next launch needs a login.
        changePhone(map, false, "Greece", "6912345678");
        assertEquals(map.getString(R.string.change_mobile_phone_process), message(alert()));
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(map.isFinishing());
        assertFalse(UserProfileHandler.autologin(map));

        // The next login, with the new phone and password, and the server has the new name.
        Activity login = Device.launch();
        assertEquals(LogInActivity.class, login.getClass());
        // The chosen country Greece gives the +30 prefix, and the login form is filled with the
        // new number and password.
        assertEquals("+30", text(login, R.id.telephone_prefix));
        assertEquals("6912345678", text(login, R.id.login_mobile));
        assertEquals("new&pass1", text(login, R.id.log_in_pass));
        click(login, R.id.log_in_button);
        Device.settle(1000);
        // Device.follow moves to the activity the login started; fname is read back after a login,
        // so it comes from the server's reply.
        assertEquals(MapActivity.class, Device.follow(login).getClass());
        assertEquals("Μαρία", UserProfileHandler.fname(login));
    }

    @Test
    public void settingsKeepUnitsAndIntervalAndRestartInTheChosenLanguage() {
        Activity map = loggedIn();
        Device.sideMenu(map, R.id.side_bar_settings);
        // Miles and a 60-minute interval are saved, and reopening Settings shows both kept.
        click(map, R.id.miles_radio);
        select(map, "60");
        click(map, R.id.settings_save_button);
        Device.sideMenu(map, R.id.side_bar_home);
        Device.sideMenu(map, R.id.side_bar_settings);
        assertTrue(((RadioButton) map.findViewById(R.id.miles_radio)).isChecked());
        assertEquals("60", spinner(map).getSelectedItem().toString());

        // Changing the language asks for the map to be refreshed; confirming it finishes the
        // screen and starts SplachActivity, which leads back to MapActivity with el_GR stored.
        saveLanguage(map, "Greece");
        assertEquals(map.getString(R.string.map_needs_to_be_refreshed), message(alert()));
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(map.isFinishing());
        assertEquals(SplachActivity.class.getName(),
                shadowOf(map).peekNextStartedActivity().getComponent().getClassName());
        Activity again = Device.follow(map);
        assertEquals(MapActivity.class, again.getClass());
        assertEquals("el_GR", UserProfileHandler.user_language(again));
        click(again, R.id.bottom_bar_show);
        assertEquals("Αρχική", text(again, R.id.side_bar_home_text));
        assertEquals("Κοινοποίηση & πρόσκληση", text(again, R.id.side_bar_share_text));
        String greekMenu = Device.screenText(again);
        // screenText puts each shown text on its own line, so the two rows must appear one after
        // the other.
        assertTrue(greekMenu, greekMenu.contains("Λογαριασμός\nΡυθμίσεις\n"));

        Device.sideMenu(again, R.id.side_bar_settings);
        // Switching back to United States restores the English labels after the next restart.
        saveLanguage(again, "United States");
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        Activity english = Device.follow(again);
        click(english, R.id.bottom_bar_show);
        String englishMenu = Device.screenText(english);
        assertTrue(englishMenu, englishMenu.contains("Account\nSettings\n"));
    }

    @Test
    public void contactUsHandsPhoneWebsiteAndEmailToTheirApps() {
        // Each installed app answers one intent, so the contact rows can resolve to them.
        install("dialer", filter(Intent.ACTION_DIAL, "tel"));
        install("browser", filter(Intent.ACTION_VIEW, "http"));
        install("mail", filter(Intent.ACTION_SENDTO, "mailto"));
        Activity map = loggedIn();
        Device.sideMenu(map, R.id.side_bar_contact_us);
        String shown = Device.screenText(map);
        // Phone, website and email appear in this order, one per line.
        assertTrue(shown, shown.contains("+35700000000\nhttp://www.service-com.example/\ninfo@service-com.example\n"));
        WebView info = (WebView) map.findViewById(R.id.contact_us_webview);
        assertEquals("<p>Taxi service, open 24 hours a day.</p>", shadowOf(info).getLastLoadDataWithBaseURL().data);

        // The phone shown as +357... is dialled with 00 in place of the plus.
        assertChooser(map, R.id.contact_us_phone_list, Intent.ACTION_DIAL, "tel:0035700000000");
        assertChooser(map, R.id.contact_us_website_list, Intent.ACTION_VIEW, "http://www.service-com.example/");
        assertChooser(map, R.id.contact_us_email_list, Intent.ACTION_SENDTO, "mailto:info@service-com.example");
    }

    @Test
    public void howItWorksOpensTheTutorialInTheUserLanguage() {
        Activity map = loggedIn();
        Device.sideMenu(map, R.id.side_bar_how_it_works);
        DialogFragment page = dialog(map, "presentation_dialog_fragment");
        WebView web = (WebView) page.getDialog().findViewById(R.id.presentation_web_view);
        // The tutorial URL carries the user's language, en_US by default.
        assertEquals("http://127.0.0.1:8088/tutorial/index.aspx?lang=en_US", shadowOf(web).getLastLoadedUrl());
        // The cancel button removes the dialog fragment, not just its window.
        click(page.getDialog().findViewById(R.id.presentation_cancel_button));
        assertFalse(page.isAdded());
    }

    @Test
    public void shareWithCampaignsSendsTheShareTextToTheChosenApp() {
        // A null scheme makes filter() match text/plain, the type of the share intent.
        install("messenger", filter(Intent.ACTION_SEND, null));
        Activity map = loggedIn();
        Device.sideMenu(map, R.id.side_bar_share);
        DialogFragment share = dialog(map, "share_invite_dialog_fragment");
        ListView apps = (ListView) share.getDialog().findViewById(R.id.share_invite_list);
        // Only the one installed app that takes ACTION_SEND is listed.
        assertEquals(1, apps.getAdapter().getCount());
        shadowOf(apps).performItemClick(0);
        Device.settle(300);
        // Picking it sends the share text and subject directly to that package, not through a
        // chooser.
        Intent sent = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("messenger", sent.getComponent().getPackageName());
        assertEquals("Book a taxi with this app: http://www.service-com.example/", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Taxi app", sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void logoutTurnsAutologinOffAndClosesToTheLoginScreen() {
        Activity map = loggedIn();
        assertTrue(UserProfileHandler.autologin(map));
        Device.sideMenu(map, R.id.side_bar_logout);
        // Logout asks first; only the positive button turns autologin off and closes the screen.
        assertEquals(map.getString(R.string.logout_confirmation), message(alert()));
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(map.isFinishing());
        assertFalse(UserProfileHandler.autologin(map));
        // The app, started again, stays on the login screen.
        assertEquals(LogInActivity.class, Device.launch().getClass());
    }

    // ------------------------------------------------------------------ edge cases

    /** The server's refusals of a phone change, and a password pair that doesn't match. */
    @Test
    public void accountRefusalsShowTheirAlertsAndChangeNothing() throws Exception {
        // Prepared directly, without loggedIn, so the other person's registration is in place
        // before this user logs in.
        Device.prepare();
        // Another person owns +30 6900000001.
        get("calltype=registerV2&mobile=6900000001&cntyCode=30&cnty=gr");
        Activity map = Device.login(Device.launch());
        Device.sideMenu(map, R.id.side_bar_account);

        // A landline in Greece already owned by someone else: the process message comes first,
        // then mobile_already_in_use after confirming.
        changePhone(map, true, "Greece", "6900000001");
        assertEquals(map.getString(R.string.change_phone_process), message(alert()));
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(map.getString(R.string.mobile_already_in_use), message(alert()));

        // The password changed on another phone: this one's stored password no longer holds.
        get("calltype=updateV2&token=" + UserProfileHandler.token(map) + "&pass=" + ConvertToMd5.md5("other123")
                + "&passopen=other123");
        // Confirming the change now fails with invalid_login_msg because the stored password is
        // stale; the screen stays and the stored mobile is unchanged.
        changePhone(map, false, "Cyprus", "99654321");
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(map.getString(R.string.invalid_login_msg), message(alert()));
        assertFalse(map.isFinishing());
        assertEquals("99123456", UserProfileHandler.mobile(map));

        click(map, R.id.password_preview_container);
        AlertDialog password = alert();
        type(password, R.id.password, "new&pass1");
        type(password, R.id.password_ver, "newpass2");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle() runs the click's queued work, which closes the dialog; idleFor(1000) runs the
        // delayed reshow.
        shadowOf(Looper.getMainLooper()).idle(); // closes it; it shows again 1 s later
        assertFalse(password.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(password.isShowing());
        // The stored plain password is still the one Device logged in with.
        assertEquals(Device.PASSWORD, UserProfileHandler.user_open_pass(map));

        // The menu's back button works again after the refusals.
        Device.sideMenu(map, R.id.side_bar_home);
        assertEquals(View.GONE, map.findViewById(R.id.side_bar_information_tab).getVisibility());
    }

    /** The phone closes the app while the account's save is under way; the server took the change. */
    @Test
    public void anAccountSaveAnsweredAfterTheAppClosedLeavesTheNextStartWorking() {
        Activity map = loggedIn();
        Device.sideMenu(map, R.id.side_bar_account);
        type(map, R.id.account_first_name, "Μαρία");
        // performClick without settle, so the screen is closed before the save's reply arrives.
        map.findViewById(R.id.settings_save_button).performClick();
        Device.close(map);
        Activity again = Device.launch();
        // settle(1500) lets both the late reply and the new start run before the check.
        Device.settle(1500);
        again = Device.follow(again);
        assertEquals(MapActivity.class, again.getClass());
        Device.sideMenu(again, R.id.side_bar_account);
        assertEquals("Μαρία", text(again, R.id.account_first_name));
    }

    /** The defaults from the login reply and the settings, both units, and a language change cancelled. */
    @Test
    public void unitAndIntervalChoices() {
        Activity map = loggedIn();
        Device.sideMenu(map, R.id.side_bar_settings);
        // Kilometres and 15 minutes are the defaults from the login reply and the settings.
        assertTrue(((RadioButton) map.findViewById(R.id.kilometers_radio)).isChecked());
        assertEquals("15", spinner(map).getSelectedItem().toString());

        click(map, R.id.miles_radio);
        select(map, "5");
        saveLanguage(map, "Greece");
        // Cancelling the language alert keeps the screen open and en_US stored, but the units
        // ("m") and interval ("5") were already stored by the Save.
        press(alert(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(map.isFinishing());
        assertEquals("en_US", UserProfileHandler.user_language(map));
        assertEquals("m", UserProfileHandler.user_distance_metric(map));
        assertEquals("5", UserProfileHandler.user_interval_time(map));

        Device.sideMenu(map, R.id.side_bar_home);
        Device.sideMenu(map, R.id.side_bar_settings);
        assertTrue(((RadioButton) map.findViewById(R.id.miles_radio)).isChecked());
        assertEquals("5", spinner(map).getSelectedItem().toString());
        click(map, R.id.kilometers_radio);
        click(map, R.id.settings_save_button);
        // The kilometre choice is stored as "kms".
        assertEquals("kms", UserProfileHandler.user_distance_metric(map));
        Device.sideMenu(map, R.id.side_bar_home);
        Device.sideMenu(map, R.id.side_bar_settings);
        assertTrue(((RadioButton) map.findViewById(R.id.kilometers_radio)).isChecked());
    }

    /** With campaigns off, the share row is a plain share through the chooser. */
    @Test
    public void shareWithoutCampaignsUsesThePlainChooser() throws Exception {
        install("messenger", filter(Intent.ACTION_SEND, null));
        // server_settings is private and static, hence setAccessible and get or set with a null
        // target.
        Field settings = ServerSettingHandler.class.getDeclaredField("server_settings");
        settings.setAccessible(true);
        // Called first so the field holds loaded settings before toString copies them; the copy
        // with campaignsEnabled false then replaces it.
        ServerSettingHandler.campaignsEnabled(RuntimeEnvironment.getApplication());
        settings.set(null, new JSONObject(settings.get(null).toString()).put("campaignsEnabled", false));
        try {
            Activity map = loggedIn();
            Device.sideMenu(map, R.id.side_bar_share);
            // With campaigns off the campaigns row is hidden, and the share row opens a chooser
            // around a SEND intent carrying the same text.
            assertEquals(View.GONE, map.findViewById(R.id.side_bar_campaigns).getVisibility());
            Intent chooser = shadowOf(map).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(map.getString(R.string.share_chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("Book a taxi with this app: http://www.service-com.example/", send.getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            settings.set(null, null); // read the shipped settings again
        }
    }

    // ------------------------------------------------------------------ helpers

    private static Activity loggedIn() {
        Device.prepare();
        return Device.login(Device.launch());
    }

    private static void click(Activity screen, int id) {
        // Every tap is followed by settle(300), so its result is on screen before the next step.
        click(screen.findViewById(id));
    }

    private static void click(View view) {
        view.performClick();
        Device.settle(300);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        // Checking isShowing first makes a dismissed dialog fail here and not return a stale
        // message.
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // settle(1000) leaves time for any server request the button starts.
        Device.settle(1000);
    }

    private static DialogFragment dialog(Activity screen, String tag) {
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
        // The tag is the failure message, so a missing fragment is named.
        assertNotNull(tag, dialog);
        return dialog;
    }

    private static Spinner spinner(Activity screen) {
        return (Spinner) screen.findViewById(R.id.app_minutes_to_notify_spinner);
    }

    private static void select(Activity screen, String item) {
        Spinner spinner = spinner(screen);
        // The loop does not break, so the last match wins; no match leaves the selection
        // unchanged.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) spinner.setSelection(i);
        }
        Device.settle(200);
    }

    /** On the settings screen: the language flag, the named country's language, Save. */
    private static void saveLanguage(Activity screen, String country) {
        click(screen, R.id.settings_country_flag);
        chooseCountry(screen, country);
        click(screen, R.id.settings_save_button);
    }

    /** In the country list the flag opened, taps the named country. */
    private static void chooseCountry(Activity screen, String name) {
        // dialog() fails if the country list's fragment is not open; a name not in the list taps
        // nothing.
        ListView list = (ListView) dialog(screen, "choose_country_dialog_fragment").getDialog()
                .findViewById(R.id.account_country_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(name)) shadowOf(list).performItemClick(i);
        }
        Device.settle(300);
    }

    /** On the account screen: the phone row, mobile or landline, the flag's country, the number, OK. */
    private static void changePhone(Activity map, boolean landline, String country, String number) {
        click(map, R.id.phone_preview_container);
        AlertDialog phone = alert();
        // The radio is tapped before the flag and number, so the type is chosen first.
        click(phone.findViewById(landline ? R.id.landline_radio : R.id.mobile_radio));
        click(phone.findViewById(R.id.account_country_flag));
        chooseCountry(map, country);
        type(phone, R.id.account_mobile, number);
        press(phone, AlertDialog.BUTTON_POSITIVE);
    }

    /** Taps the first row of a contact list: a chooser opens on the intent for that row. */
    private static void assertChooser(Activity map, int list, String action, String data) {
        // getChildAt(0) is the first visible row, which exists only once the list has laid out.
        click(((ListView) map.findViewById(list)).getChildAt(0));
        Intent chooser = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, inner.getAction());
        assertEquals(data, inner.getDataString());
    }

    private static IntentFilter filter(String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // With a scheme the filter matches URIs; without one it matches text/plain data, and the
        // checked exception is rethrown unchecked.
        if (scheme != null) filter.addDataScheme(scheme);
        else try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        return filter;
    }

    /** The phone has an app whose activity takes these intents. */
    private static void install(String pkg, IntentFilter filter) {
        // The activity is named pkg + ".Main"; adding it first lets the filter be attached to it.
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** What another client of the server (another phone) sends it. */
    private static void get(String query) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:8088/?" + query).openStream()) {
            // The reply must contain a resultCode of 0, so a refused request fails the test right
            // here.
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("\"resultCode\":0"));
        }
    }
}
