/*
 * Acts as a minimal activity manager for an app running under Robolectric. A loop keeps two stacks
 * in step, the live activities and the intents that launched them. Each round it does one of three
 * things: it builds the next started activity, it pops a finished one and hands its result to the
 * activity below, or it stops because the top activity is still running. After the loop, the top
 * activity's class, title and shown texts are printed through printTexts. Its decor view is then
 * measured, laid out and drawn into a PNG file.
 */
package se.branefen.gpsorienteringrun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test: it plays the Android system's part. It launches the manifest's
 * launcher activity, brings up each activity that is started in turn (returning results to the one below
 * when one finishes), then prints the title and visible texts of the screen that stays open and saves its
 * picture to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Deque<Activity> stack = new ArrayDeque<>();
        Deque<Intent> intents = new ArrayDeque<>();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The 50-step cap bounds the loop when activities keep starting one another. If the cap is
        // reached, whatever activity is on top is reported.
        for (int step = 0; step < 50; step++) {
            if (next != null) {
                Class<? extends Activity> type =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // setup() takes the activity through create, start and resume, so its views exist
                // before the looper runs.
                stack.push(Robolectric.buildActivity(type, next).setup().get());
                // The intent stack is pushed and popped together with the activity stack, so each
                // top intent is the one that launched the top activity.
                intents.push(next);
            } else if (stack.peek().isFinishing() && stack.size() > 1) {
                Activity done = stack.pop();
                Intent doneIntent = intents.pop();
                // The finished activity's result code and data go to the activity now on top,
                // together with the intent that started the finished one.
                shadowOf(stack.peek()).receiveResult(doneIntent, shadowOf(done).getResultCode(),
                        shadowOf(done).getResultIntent());
            } else if (stack.peek().isFinishing()) {
                // A finishing root activity has no activity below it to receive a result, so it is
                // just dropped.
                stack.pop();
                intents.pop();
            } else {
                break;
            }
            // Running the main looper lets the startActivity and finish calls the activity posted
            // take effect before the next intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Takes the next intent from the shadow application's started-activity queue, or null
            // when nothing new was started.
            next = shadowOf(app).getNextStartedActivity();
            if (next == null && stack.isEmpty()) {
                System.out.println("The app closed.");
                return;
            }
        }
        Activity screen = stack.peek();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.println("Title: " + screen.getTitle());
        View decor = screen.getWindow().getDecorView();
        printTexts(decor);
        // A fixed 1080x1920 size, because the decor view has no real screen size here; without
        // measure and layout it would draw at zero size.
        int width = 1080;
        int height = 1920;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // Creates the target directory relative to the working directory if it is not there yet.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first. isShown() is false when the view or any ancestor is hidden, so a
     * hidden subtree is skipped whole.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so an empty input field still prints its hint;
            // the hint may be null, which the next check handles.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
