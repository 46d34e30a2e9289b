package talbevan.com.smartdashcam;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher would, prints what the record page shows and writes a screenshot:
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.setUp();
        MainActivity activity = Device.start();
        System.out.println("Record page: timer " + ((TextView) activity.findViewById(R.id.txt_timer)).getText()
                + ", speed " + ((TextView) activity.findViewById(R.id.txt_speed)).getText());
        Device.screenshot(activity, "target/record_page.png");
        System.out.println("Screenshot: target/record_page.png");
    }
}
