/*
 * Starts the app's launcher activity under Robolectric with native graphics, against the server
 * that TestSupport starts in this JVM. It launches the activity twice, letting the main looper run
 * between starts, then lays out and draws the second window into a bitmap and saves it as a PNG.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import testsupport.TestSupport;

/**
 * Starts the app: the stub server in this JVM, the manifest's launcher against it, and a PNG of
 * its window (-Dscreenshot.dir). Not a unit test (Surefire skips the name): mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        TestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher is read from the manifest, so no activity class is named here. A package
        // with no launcher activity leaves intent null, and the call fails here.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        TestSupport.settle();
        // Robolectric's main looper is paused, so this advances its clock two seconds and runs the
        // tasks that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.settle();
        // the first start fetched and saved the org config; the picture is of a start with it
        activity = Robolectric.buildActivity(cls, intent).setup().get();
        TestSupport.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View root = activity.getWindow().getDecorView();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Measures and lays out at the full screen size. With the qualifiers above (360x640 dp at
        // xhdpi, density 2) this is 720x1280 pixels, matching the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Uses the screenshot.dir property when set, and falls back to the JVM's temp directory
        // otherwise.
        File dir = new File(System.getProperty("screenshot.dir", System.getProperty("java.io.tmpdir")));
        dir.mkdirs();
        File file = new File(dir, "launch_" + cls.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launched " + cls.getName() + "; screenshot: " + file.getAbsolutePath());
    }
}
