package start;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app's start, as a phone starts it: `mvn test -Dtest=StartApp` (see README). Not part of the test suite. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Device.prepare();
        Activity screen = Device.launch();
        System.out.println("=== " + screen.getClass().getSimpleName() + " shows:");
        System.out.print(Device.screenText(screen));
        Device.screenshot(screen, "target/screen.png");
        System.out.println("=== screenshot: target/screen.png");
    }
}
