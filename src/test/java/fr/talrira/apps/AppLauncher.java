/*
 * Runs as a plain program: main turns its first argument into the launch.uri property and runs
 * this class's single test through JUnit. It exits with 0 on success, or prints each failure's
 * trace and exits with 1. The test reads its settings from system properties and lets the activity
 * run on a stepped main looper. It follows one hand-off if the activity finished after starting
 * another, then renders and dumps the resulting window's decor view. dump walks that tree depth
 * first, indenting two spaces per level.
 */
package fr.talrira.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.AppTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: boots the manifest's launcher activity through the Application under Robolectric,
 * handing it the URI of -Dlaunch.uri as the launching intent's data, runs the main looper for
 * -Dlaunch.seconds, then writes target/launch/screen.png and views.txt (the view tree).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("launch.uri", args[0]);
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        String qualifiers = System.getProperty("launch.qualifiers", "");
        // When launch.qualifiers is given, the resource qualifiers are set before the activity is
        // built, so its layouts and resources resolve with them.
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
        // Needs a launcher activity in the manifest, since the intent is used without a null
        // check.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        String uri = System.getProperty("launch.uri", "");
        if (!uri.isEmpty()) intent.setData(Uri.parse(uri));
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        long seconds = Long.parseLong(System.getProperty("launch.seconds", "5"));
        System.out.println("Launching " + launcher.getName() + " (" + RuntimeEnvironment.getApplication().getClass().getName()
                + ") " + (uri.isEmpty() ? "" : "on " + uri + " ") + "for " + seconds + " s");
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Time advances in 100 ms looper steps, each with a real 100 ms sleep, so background
        // threads also get wall-clock time. The default of 5 seconds gives about 50 steps.
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        Activity shown = activity;
        Intent next = shadowOf(activity).peekNextStartedActivity();
        // Only one hand-off is followed, and the new activity gets one more second of looper time
        // to settle.
        if (activity.isFinishing() && next != null) {
            System.out.println("It finished and started " + next.getComponent().getClassName());
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
        View root = shown.getWindow().getDecorView();
        File dir = new File("target/launch");
        dir.mkdirs();
        // The bitmap takes the decor view's laid-out size, and createBitmap throws on a zero width
        // or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(new File(dir, "views.txt"), "UTF-8")) {
            dump(out, root, "");
        }
        System.out.println("Wrote " + dir.getAbsolutePath() + "/screen.png (" + root.getWidth() + "x" + root.getHeight() + ") and views.txt");
    }

    private static void dump(PrintWriter out, View view, String indent) {
        // Gone views and their subtrees are left out, while invisible ones are listed and marked.
        if (view.getVisibility() == View.GONE) return;
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                // An id with no resource entry is printed as its number instead.
                id = " @" + view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                id = " #" + view.getId();
            }
        }
        // Each line gives the class, the id, left and top within the parent, the size, and the
        // text of any TextView.
        out.println(indent + view.getClass().getName() + id + " [" + view.getLeft() + "," + view.getTop() + " "
                + view.getWidth() + "x" + view.getHeight() + "]" + (view.getVisibility() == View.VISIBLE ? "" : " invisible")
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(out, group.getChildAt(i), indent + "  ");
        }
    }
}
