/*
 * Drives the map screen under Robolectric through each campaign feature a user reaches: the
 * first-screen campaign dialog, its menu (claim, information, terms, share, invite), the campaigns
 * list from the side menu and from a completed call, and the points notification. Each test starts
 * from logIn, which prepares the device, launches the app, logs in and waits for the campaign
 * dialog. The helpers then click views, let time pass through Device.settle or waitUntil, and look
 * up dialogs by fragment tag. Effects on the server are checked by reading the account JSON
 * straight from the local server with serverCampaigns and campaign.
 */
package com.example.kostas.iqtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import definitions.UserProfileHandler;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import start.Device;

/** Campaigns and points, against the stand-in's campaigns (stubs/server/seed.txt). */
@RunWith(RobolectricTestRunner.class)
public class CampaignsTest {
    /**
     * JUnit runs this after every test, whether the test passed or failed, so Device.drain always
     * gets its turn.
     */
    @After
    public void drain() {
        Device.drain();
    }

    /**
     * The assertions compare visible texts and intent data against these exact strings, so they
     * must match the campaign data the local server holds.
     */
    static final String FREE_RIDE = "Free ride to the airport", FIVE_OFF = "5 euro off",
            LARNACA = "Larnaca airport transfer", PAGE_1 = "http://127.0.0.1:8088/campaigns/1.html";

    // ---------------------------------------------------------------- what a user does

    @Test
    public void firstScreenCampaignOpensOnceAndIsMarkedSeen() {
        // logIn has already waited for the campaign dialog to attach, so shown only has to find
        // it.
        Activity map = logIn();
        DialogFragment campaign = shown(map, "campaign_dialog_fragment");
        assertEquals(FREE_RIDE, ((TextView) campaign.getDialog().findViewById(R.id.campaign_dialog_name)).getText().toString());
        // Opening a campaign stores "YES" under "campaign_" plus its id in the default shared
        // preferences; the second half of this test checks that a fresh map screen then shows no
        // campaign.
        assertEquals("YES", PreferenceManager.getDefaultSharedPreferences(map).getString("campaign_1", ""));
        campaign.getDialog().findViewById(R.id.campaign_dialog_close).performClick();
        Device.settle(300);

        // The new map screen runs in the same process, so the mark written above is still in
        // preferences. waitForAddress lets the map finish loading before the dialog's absence is
        // asserted, so the check cannot pass just because loading had not finished yet.
        Activity again = openMapScreen().get();
        waitForAddress(again);
        assertNull(again.getFragmentManager().findFragmentByTag("campaign_dialog_fragment"));
    }

    @Test
    public void campaignMenuClaimsAndOffersInfoTermsShareInvite() throws Exception {
        // Registers a browser and a messenger, so the invite list below has exactly one app to
        // offer.
        installBrowserAndMessenger();
        Activity map = logIn();
        DialogFragment campaign = shown(map, "campaign_dialog_fragment");
        // texts joins every visible, non-empty TextView of the menu's window, each followed by a
        // bar, in view-tree order, so this also checks the order of the entries.
        assertEquals("Apply|Information|Terms and conditions|Share|Invite friends|Cancel|", texts(openMenu(map, campaign)));

        chooseInMenu(map, campaign, "Apply");
        // A claim takes two alerts, a confirmation and then the claimed notice; answer checks each
        // message before pressing OK.
        answer(R.string.campaign_claim_confirmation, AlertDialog.BUTTON_POSITIVE);
        answer(R.string.campaign_claimed, AlertDialog.BUTTON_POSITIVE);
        JSONObject account = serverCampaigns(map);
        // Read back from the server: one claim of campaign 1 has used 30 points.
        assertEquals(30, account.getInt("points_used"));
        assertEquals(1, campaign(account, 1).getJSONArray("claims").length());

        chooseInMenu(map, campaign, "Information");
        // getNextStartedActivity takes intents in the order they were started, so each action's
        // intent is read before the next action starts another.
        Intent info = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, info.getAction());
        assertEquals(PAGE_1, info.getDataString());

        chooseInMenu(map, campaign, "Terms and conditions");
        DialogFragment terms = shown(map, "campaign_terms_dialog_fragment");
        WebView page = (WebView) terms.getDialog().findViewById(R.id.app_info_web_view);
        assertEquals(PAGE_1, shadowOf(page).getLastLoadedUrl());
        View close = terms.getDialog().findViewById(R.id.app_information_close);
        Rect closeArea = new Rect();
        // The close button must be fully on screen: it has a visible rectangle, and that rectangle
        // is as tall as the view.
        assertTrue("Close shows whole", close.getGlobalVisibleRect(closeArea) && closeArea.height() == close.getHeight());
        terms.dismiss();

        chooseInMenu(map, campaign, "Share");
        Intent chooser = shadowOf(map).getNextStartedActivity();
        // Share goes through a chooser; the actual send intent is the chooser's EXTRA_INTENT, and
        // its text is the campaign name, a space and the page address.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(FREE_RIDE + " " + PAGE_1, share.getStringExtra(Intent.EXTRA_TEXT));

        chooseInMenu(map, campaign, "Invite friends");
        DialogFragment invite = shown(map, "share_invite_dialog_fragment");
        ListView apps = (ListView) invite.getDialog().findViewById(R.id.share_invite_list);
        // Only the registered messenger handles ACTION_SEND with text/plain, so the list holds one
        // row, and clicking it starts the send addressed to that package.
        assertEquals(1, apps.getCount());
        shadowOf(apps).performItemClick(0);
        Intent sent = shadowOf(map).getNextStartedActivity();
        assertEquals("org.example.messenger", sent.getComponent().getPackageName());
        // startsWith lets the app append more text after the name and page.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(FREE_RIDE + " " + PAGE_1));
    }

    @Test
    public void campaignsListOpensFromSideMenuAndFromCompletedCall() {
        Activity map = logIn();
        // closeCampaign clicks close only if a campaign dialog is attached, and settles in either
        // case.
        closeCampaign(map);
        map.findViewById(R.id.bottom_bar_show).performClick();
        map.findViewById(R.id.side_bar_campaigns).performClick();
        Device.settle(1500);
        DialogFragment list = shown(map, "campaigns_list_dialog_fragment");
        ListView rows = (ListView) list.getDialog().findViewById(R.id.campaigns_list_view);
        // Active, in this app's group and for the user's rank (Bronze): not the Gold, partner or 2020 ones.
        assertEquals(FREE_RIDE + "|" + FIVE_OFF + "|" + LARNACA + "|Limassol marina rides|", texts(list).replaceAll("^Campaigns\\||Close\\|$", ""));
        // Row 1 is the second entry in list order, so the campaign dialog that opens must carry
        // FIVE_OFF.
        shadowOf(rows).performItemClick(1);
        Device.settle(500);
        DialogFragment campaign = shown(map, "campaign_dialog_fragment");
        assertEquals(FIVE_OFF, ((TextView) campaign.getDialog().findViewById(R.id.campaign_dialog_name)).getText().toString());
        campaign.dismiss();
        list.dismiss();
        Device.settle(300);

        // completeCall waits for the map's address, calls a taxi and waits up to a minute for the
        // completed-call view, whose campaigns button opens the same list.
        completeCall(map);
        map.findViewById(R.id.complete_call_campaigns).performClick();
        Device.settle(1500);
        // Four rows, the same four campaigns the side menu listed.
        assertEquals(4, ((ListView) shown(map, "campaigns_list_dialog_fragment").getDialog().findViewById(R.id.campaigns_list_view)).getCount());
        map.findViewById(R.id.complete_call_finish).performClick();
    }

    @Test
    public void pointsNotificationOpensMapOnCampaignsList() throws Exception {
        Activity map = logIn();
        closeCampaign(map);
        completeCall(map);
        map.findViewById(R.id.complete_call_finish).performClick();
        // One completed call raises the total from the user's 60 to 70, which matches the 10
        // points announced in the notification below.
        assertEquals(70, serverCampaigns(map).getInt("points_total"));

        Notification points = null;
        NotificationManager manager = (NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE);
        // Of all posted notifications, the last one titled "Congratulations!" is kept.
        for (Notification n : shadowOf(manager).getAllNotifications())
            if ("Congratulations!".equals(n.extras.getString(Notification.EXTRA_TITLE))) points = n;
        assertEquals("You have won 10 points!", points.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent starts the activity from the application context, so the
        // started intent is read from the application's shadow, not from map's.
        points.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), opened.getComponent().getClassName());
        // Robolectric does not create the started activity by itself; the test builds a
        // MapActivity from that very intent, so the screen sees its extras and opens the campaigns
        // list.
        Activity screen = Robolectric.buildActivity(MapActivity.class, opened).setup().get();
        Device.settle(1500);
        assertTrue(((ListView) shown(screen, "campaigns_list_dialog_fragment").getDialog().findViewById(R.id.campaigns_list_view)).getCount() > 0);
    }

    @Test
    public void closedCampaignMenuLeavesNoRequestThreads() {
        Activity map = logIn();
        // Counts the request threads before the menu opens, using the same helper as the calls
        // tests.
        int before = CallsTest.volleyThreads().size();
        openMenu(map, shown(map, "campaign_dialog_fragment")).getDialog().findViewById(R.id.campaign_menu_cancel).performClick();
        // After cancel, the count must fall back to at most the earlier level within three
        // seconds; waitUntil keeps advancing the main looper meanwhile.
        assertTrue("the menu's request threads still run", waitUntil(() -> CallsTest.volleyThreads().size() <= before, 3000));
    }

    // ---------------------------------------------------------------- edge cases

    /** Filters of the first screen: of the active, first-screen campaigns for this group and rank,
     *  a place-bound one only where the map's address lies in its area; the last match opens. */
    @Test
    public void firstScreenFiltersByPlaceOnceTheAddressIsKnown() {
        // Logging in opens and marks the free ride; closing it leaves a marked campaign 1 behind
        // before the map screen is relaunched.
        closeCampaign(logIn());
        Location larnaca = new Location(LocationManager.GPS_PROVIDER);
        larnaca.setLatitude(34.8751);
        larnaca.setLongitude(33.6249);
        larnaca.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS last-known fix is set before the new map screen is built, so that screen reads
        // it on start.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, larnaca);
        ActivityController<MapActivity> app = openMapScreen();
        // The result of this wait is not asserted; if the address never names Larnaca, the
        // campaign assertion below is what fails.
        waitUntil(() -> ((TextView) app.get().findViewById(R.id.map_search)).getText().toString().contains("Larnaca"), 8000);
        // The user leaves the app and comes back: the map loads again, now with its address.
        app.pause().stop().restart().start().resume();
        waitUntil(() -> app.get().getFragmentManager().findFragmentByTag("campaign_dialog_fragment") != null, 5000);
        DialogFragment campaign = shown(app.get(), "campaign_dialog_fragment");
        assertEquals(LARNACA, ((TextView) campaign.getDialog().findViewById(R.id.campaign_dialog_name)).getText().toString());
        // Only the campaign that opened is marked; ids 2, 4, 5, 6 and 7 must still read empty.
        for (int other : new int[] {2, 4, 5, 6, 7})
            assertEquals("", PreferenceManager.getDefaultSharedPreferences(app.get()).getString("campaign_" + other, ""));
    }

    /** A user the server gives no rank: the first screen still offers a campaign for everyone (here the
     *  free ride, made so), not the Gold one. */
    @Test
    public void firstScreenCampaignForAUserWithoutRank() throws Exception {
        Activity map = logIn();
        closeCampaign(map);
        // The server's current account JSON is edited in memory: the rank key is removed, and
        // campaign 1 gets a JSON null target rank, which makes it a campaign for everyone.
        JSONObject reply = serverCampaigns(map);
        reply.remove("rank");
        campaign(reply, 1).put("TargetUserRank", JSONObject.NULL);
        // Removing campaign 1's seen mark lets it open again on the next map screen.
        PreferenceManager.getDefaultSharedPreferences(map).edit().remove("campaign_1").commit();
        // Device.serve is given the edited reply as its list of answers, and it is closed when the
        // block ends.
        try (AutoCloseable server = Device.serve(new String[] {reply.toString()})) {
            Activity again = openMapScreen().get();
            waitUntil(() -> again.getFragmentManager().findFragmentByTag("campaign_dialog_fragment") != null, 8000);
            DialogFragment campaign = shown(again, "campaign_dialog_fragment");
            assertEquals(FREE_RIDE, ((TextView) campaign.getDialog().findViewById(R.id.campaign_dialog_name)).getText().toString());
            campaign.dismiss();
            // The list from the side menu: the campaigns for everyone, not those for a rank.
            again.findViewById(R.id.bottom_bar_show).performClick();
            again.findViewById(R.id.side_bar_campaigns).performClick();
            Device.settle(1500);
            assertEquals(FREE_RIDE + "|" + FIVE_OFF + "|" + LARNACA + "|Limassol marina rides|",
                    texts(shown(again, "campaigns_list_dialog_fragment")).replaceAll("^Campaigns\\||Close\\|$", ""));
        }
    }

    /** Claim rules: most claims, points collected (pointsToActivate), points left (pointsCost),
     *  also right after a claim; a claimed campaign no longer opens on the first screen. */
    @Test
    public void claimsKeepToClaimLimitsAndPoints() throws Exception {
        Activity map = logIn();
        DialogFragment campaign = shown(map, "campaign_dialog_fragment");
        chooseInMenu(map, campaign, "Apply");              // costs 30 of the user's 60, once
        answer(R.string.campaign_claim_confirmation, AlertDialog.BUTTON_POSITIVE);
        answer(R.string.campaign_claimed, AlertDialog.BUTTON_POSITIVE);
        // A second Apply on the same campaign draws the already-claimed alert, so this campaign
        // allows one claim.
        chooseInMenu(map, campaign, "Apply");
        answer(R.string.campaign_already_claimed, AlertDialog.BUTTON_POSITIVE);
        campaign.dismiss();

        map.findViewById(R.id.bottom_bar_show).performClick();
        map.findViewById(R.id.side_bar_campaigns).performClick();
        Device.settle(1500);
        ListView rows = (ListView) shown(map, "campaigns_list_dialog_fragment").getDialog().findViewById(R.id.campaigns_list_view);
        shadowOf(rows).performItemClick(1);               // needs 100 points collected
        Device.settle(300);
        chooseInMenu(map, shown(map, "campaign_dialog_fragment"), "Apply");
        // Only 60 points have been collected, below the 100 needed, so the not-enough-points alert
        // comes instead of a confirmation.
        answer(R.string.campaign_not_enough_points, AlertDialog.BUTTON_POSITIVE);
        shown(map, "campaign_dialog_fragment").dismiss();
        shadowOf(rows).performItemClick(2);               // costs 20 of the 30 left, then 10 are left
        Device.settle(300);
        campaign = shown(map, "campaign_dialog_fragment");
        chooseInMenu(map, campaign, "Apply");
        answer(R.string.campaign_claim_confirmation, AlertDialog.BUTTON_POSITIVE);
        answer(R.string.campaign_claimed, AlertDialog.BUTTON_POSITIVE);
        // Right after the claim, 10 points are left, fewer than the cost of 20, so this second
        // Apply is refused on points.
        chooseInMenu(map, campaign, "Apply");
        answer(R.string.campaign_not_enough_points, AlertDialog.BUTTON_POSITIVE);
        JSONObject account = serverCampaigns(map);
        // Points used: 30 + 20 = 50. Campaign 2 has no claim because its Apply was refused.
        assertEquals(50, account.getInt("points_used"));
        assertEquals(1, campaign(account, 3).getJSONArray("claims").length());
        assertEquals(0, campaign(account, 2).getJSONArray("claims").length());

        // A new phone (nothing marked as seen): the claimed campaign does not open.
        PreferenceManager.getDefaultSharedPreferences(map).edit().clear().commit();
        Activity again = Device.login(Device.launch());
        waitForAddress(again);
        // waitForAddress runs first, so this check happens after the map has finished loading.
        assertNull(again.getFragmentManager().findFragmentByTag("campaign_dialog_fragment"));
    }

    // ---------------------------------------------------------------- helpers

    static Activity logIn() {
        // Waits up to eight seconds for the first-screen campaign but does not check the result;
        // callers that need the dialog get it through shown, which fails if it is absent.
        Device.prepare();
        Activity map = Device.login(Device.launch());
        waitUntil(() -> map.getFragmentManager().findFragmentByTag("campaign_dialog_fragment") != null, 8000);
        return map;
    }

    /** The map screen as the app opens it after a login (a fresh one, with its controller). */
    static ActivityController<MapActivity> openMapScreen() {
        // Robolectric's setup runs create, start, postCreate, resume and visible on a new
        // MapActivity that has no intent extras.
        return Robolectric.buildActivity(MapActivity.class).setup();
    }

    static DialogFragment shown(Activity screen, String tag) {
        // Searches the framework fragment manager, not a support one, and fails with the tag in
        // the message when nothing is attached.
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " is not shown", dialog);
        return dialog;
    }

    static void closeCampaign(Activity screen) {
        DialogFragment campaign = (DialogFragment) screen.getFragmentManager().findFragmentByTag("campaign_dialog_fragment");
        if (campaign != null) campaign.getDialog().findViewById(R.id.campaign_dialog_close).performClick();
        Device.settle(300);
    }

    static DialogFragment openMenu(Activity screen, DialogFragment campaign) {
        // The menu button opens a separate dialog fragment, which is looked up by its tag once the
        // screen has settled.
        campaign.getDialog().findViewById(R.id.campaign_dialog_menu).performClick();
        Device.settle(300);
        return shown(screen, "campaign_menu_dialog_fragment");
    }

    static void chooseInMenu(Activity screen, DialogFragment campaign, String label) {
        // The menu is opened afresh for every choice before its adapter items are scanned.
        DialogFragment menu = openMenu(screen, campaign);
        ListView choices = (ListView) menu.getDialog().findViewById(R.id.campaign_list);
        for (int i = 0; i < choices.getCount(); i++)
            if (label.equals(choices.getAdapter().getItem(i) instanceof objects.CampaignMenuChoice
                    ? ((objects.CampaignMenuChoice) choices.getAdapter().getItem(i)).getName() : null)) {
                shadowOf(choices).performItemClick(i);
                Device.settle(500);
                return;
            }
        throw new AssertionError("no " + label + " in the campaign menu");
    }

    /** The alert now showing must carry the given message; presses the given button. */
    static void answer(int message, int button) {
        // getLatestAlertDialog returns the most recently created alert, and the wait also requires
        // it to be showing. The wait's own result is not checked; the message assertion is what
        // fails on a wrong alert.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 3000);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The expected message comes from the string resource, so the check follows the app's
        // current locale.
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(alert).getMessage().toString());
        alert.getButton(button).performClick();
        Device.settle(200);
    }

    /** Waits until the map has loaded and shows the address it stands on. */
    static void waitForAddress(Activity map) {
        // The search field shows this text when no address is found, so it does not count as
        // loaded.
        String none = map.getString(R.string.no_address);
        assertTrue("the map shows no address", waitUntil(() -> {
            String address = ((TextView) map.findViewById(R.id.map_search)).getText().toString();
            return !address.isEmpty() && !address.equals(none);
        }, 8000));
        Device.settle(300);
    }

    /** Calls a taxi to where the map stands and waits until the stand-in's taxi has carried the user. */
    static void completeCall(Activity map) {
        waitForAddress(map);
        // The taxi button may first raise a distance alert; it is confirmed only if one is showing
        // and has a positive button.
        map.findViewById(R.id.bottom_bar_taxi).performClick();
        Device.settle(1500);
        AlertDialog distance = ShadowAlertDialog.getLatestAlertDialog();
        if (distance != null && distance.isShowing() && distance.getButton(AlertDialog.BUTTON_POSITIVE) != null)
            distance.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle(1000);
        DialogFragment call = shown(map, "call_taxi_dialog_fragment");
        // Confirm is clicked twice in the same call dialog, one second apart; the wait below then
        // gives the ride up to sixty seconds to bring up the completed-call view.
        call.getDialog().findViewById(R.id.call_taxi_confirm).performClick();
        Device.settle(1000);
        call.getDialog().findViewById(R.id.call_taxi_confirm).performClick();
        assertTrue("the call did not complete",
                waitUntil(() -> map.findViewById(R.id.complete_call_campaigns).isShown(), 60000));
        Device.settle(1500);
    }

    static boolean waitUntil(BooleanSupplier done, long millis) {
        // The polling deadline uses wall-clock time, not the looper's simulated time.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            // Each round advances the paused main looper by 100 ms of simulated time, then sleeps
            // 20 ms of real time so background threads can post their results. The method returns
            // true as soon as the condition holds, even on the first check, and false on timeout
            // or interrupt.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return true;
    }

    /** A browser and a messaging app on the phone. */
    static void installBrowserAndMessenger() throws Exception {
        // Registers two activities with intent filters: the browser takes http VIEW intents with
        // the default category, and the messenger takes text/plain SEND intents.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        ComponentName messenger = new ComponentName("org.example.messenger", "org.example.messenger.Send");
        pm.addActivityIfNotPresent(browser);
        pm.addActivityIfNotPresent(messenger);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        pm.addIntentFilterForActivity(browser, view);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        pm.addIntentFilterForActivity(messenger, send);
    }

    /** What the stand-in holds for the logged-in user: rank, points and campaigns with claims. */
    static JSONObject serverCampaigns(Context context) throws Exception {
        // Reads the account over HTTP from the server the app uses, keyed by the logged-in user's
        // token; the test thread blocks until the whole body has been read.
        URL url = new URL("http://127.0.0.1:8088/Campains.aspx?tp=get&lang=en_US&token=" + UserProfileHandler.token(context));
        try (InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static JSONObject campaign(JSONObject account, int id) throws Exception {
        // Searches linearly by the numeric id field; an unknown id fails the test.
        JSONArray all = account.getJSONArray("campaigns");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
        throw new AssertionError("no campaign " + id);
    }

    static String texts(DialogFragment dialog) {
        StringBuilder out = new StringBuilder();
        // Starts at the window's decor view, so the title and buttons are included along with the
        // rows.
        collect(dialog.getDialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // An invisible or gone view skips its whole subtree, so hidden texts never reach the
        // result.
        if (view.getVisibility() != View.VISIBLE) return;
        // Each non-empty text is followed by a bar, so the result ends in a bar; children are
        // visited depth-first in index order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
