package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.StandInServer;

/**
 * The app's start on its host, Robolectric: the stand-in server runs on 127.0.0.1 with the sample
 * data, and the manifest's launcher activity starts inside the real Application class, as a new
 * user starts the app. It prints the screen that is shown with its visible texts and saves a PNG of
 * it to target/start.png. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The working folder is both where the sample data is read from and where target/start.png
        // is written.
        File root = new File(System.getProperty("user.dir"));
        StandInServer server = StandInServer.withSampleData(root).start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Null when the manifest has no launcher activity; launch then fails with a
            // NullPointerException.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = launch(launch);
            // A screen that hands on to another one (the splash to the library, say) is followed.
            for (Intent next; activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                activity = launch(next);
            }
            // Uses the whole window so that dialogs' parents and action bars are included.
            View window = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            collectTexts(window, texts);
            System.out.println("Screen: " + activity.getClass().getName());
            for (String text : texts) {
                System.out.println("  " + text);
            }
            // The window must already be laid out. A zero width or height makes createBitmap
            // throw.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File(root, "target/start.png");
            // The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream
            // throws.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png);
        } finally {
            // Runs even when launching or saving fails, so the server never outlives the test.
            server.stop();
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name its component; an implicit intent has none and throws here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs what the activity posted to the main looper, such as a finish or startActivity,
        // before the caller checks isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Walks depth-first in child order. A view that is not shown is skipped together with its
     * whole subtree.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        // Checked before TextView because an EditText is a TextView; an empty field with a hint
        // gives "[hint]".
        if (view instanceof EditText && ((EditText) view).getText().length() == 0 && ((EditText) view).getHint() != null) {
            texts.add("[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
