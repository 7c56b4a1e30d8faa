package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import taxiserver.TaxiServer;

/** The device's part of a run (what a phone has before the app starts), and how a person follows the screens. */
public final class Device {
    private Device() {}

    /** The stand-in server runs, the Maps app is installed, location is granted and known. */
    public static void prepare() {
        TaxiServer.start();
        TaxiServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.applicationInfo = new android.content.pm.ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        shadowOf(app.getPackageManager()).installPackage(maps);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR, Manifest.permission.POST_NOTIFICATIONS);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.1676);
        here.setLongitude(33.3736);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Starts the launcher activity and follows each activity it starts; returns the last one. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        return follow(activity);
    }

    /** The seed user of the stand-in server (stubs/server/seed.txt). */
    public static final String MOBILE = "99123456", PASSWORD = "taxi1234";

    /** From the login screen, logs the seed user in as a person does; returns the screen that opens. */
    public static Activity login(Activity login_screen) {
        ((EditText) login_screen.findViewById(gr.iqs.iqtaxicyprus.R.id.login_mobile)).setText(MOBILE);
        ((EditText) login_screen.findViewById(gr.iqs.iqtaxicyprus.R.id.log_in_pass)).setText(PASSWORD);
        login_screen.findViewById(gr.iqs.iqtaxicyprus.R.id.log_in_button).performClick();
        settle(1500);
        return follow(login_screen);
    }

    /** Follows the activities that the given one starts, as the phone would. */
    public static Activity follow(Activity activity) {
        settle(500);
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) continue;
            activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
            settle(500);
        }
        return activity;
    }

    /** Runs the main looper while the app's background replies come in, for about the given time;
     *  the phone's clock moves on by that time, so the app's delayed and repeating tasks run. */
    public static void settle(long millis) {
        for (long passed = 0; passed < millis; passed += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts a person sees on the screen, one per line. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) out.append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Saves what the activity's window shows as a PNG. */
    public static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream file = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }

    /** Lets the given time pass on the phone's clock too (the app's delayed tasks, image loads), then settles. */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle(500);
    }

    /** Lets replies and real-time timers that are still under way come in without moving the phone's clock,
     *  so that nothing of one test runs in the next. */
    public static void drain() {
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    /** On the map screen, opens the side menu with its menu button (if closed) and taps one of its rows. */
    public static void sideMenu(Activity map, int row) {
        if (!com.example.kostas.iqtaxi.NavigationDrawerFragment.is_side_bar_open()) {
            map.findViewById(gr.iqs.iqtaxicyprus.R.id.bottom_bar_show).performClick();
            settle(300);
        }
        map.findViewById(row).performClick();
        settle(500);
    }

    /** In place of the stand-in, the server's address answers every request with reply[0] (the test may
     *  change it between requests): the server in a case the stand-in doesn't make. Closing gives the
     *  address back to the stand-in. */
    public static AutoCloseable serve(String[] reply) throws IOException {
        TaxiServer.stop();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8088), 0);
        server.createContext("/", exchange -> {
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return () -> {
            server.stop(0);
            TaxiServer.start();
        };
    }

    /** Closes the app for good, as the phone does when it kills it: the screen is paused, stopped and destroyed. */
    public static void close(Activity activity) {
        android.app.Instrumentation phone = new android.app.Instrumentation();
        phone.callActivityOnPause(activity);
        phone.callActivityOnStop(activity);
        phone.callActivityOnDestroy(activity);
        settle(500);
    }
}
