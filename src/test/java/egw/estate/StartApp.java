/*
 * Runs the app once as a user would and records what it shows. start makes a temp directory,
 * launches the dashboard, and after each answered dialog calls settle and then shoot; shoot
 * renders the screen and any dialog into a PNG in that directory. mOut and mShot are shared by
 * these steps, so shoot works only after start has set mOut.
 */
package egw.estate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The start command (README): starts the content-server stand-in, launches the app from its
 * launcher intent, lets the host run what it starts, answers the dialogs it shows with the
 * comma-separated answers in -Dstart.answers (ok/yes or no/cancel, in order), then starts it
 * again; it saves a PNG of each screen reached and prints its path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHost {
    /**
     * Output directory created at the start of the run; every screenshot is written here.
     */
    private File mOut;
    /**
     * Count of screenshots taken so far, used as the two-digit prefix that keeps the files in
     * order.
     */
    private int mShot;

    @Test
    public void start() throws Exception {
        mOut = Files.createTempDirectory("egw-start").toFile();
        System.out.println("content server: http://" + server().getHostPort());
        // The download service is obtained from the host before the first launch.
        service(ServiceDownloadManager.class);
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage("egw.estate");
        Activity activity = Robolectric.buildActivity(Dashboard.class, launcher).setup().get();
        settle();
        shoot(activity, "first start");
        // An unset property splits into one empty string, and empty entries between commas are
        // skipped, so no answers means no dialogs are waited for.
        for (String answer : System.getProperty("start.answers", "").split(",")) {
            if (answer.isEmpty()) {
                continue;
            }
            waitFor("a dialog to answer with " + answer, 30000, () -> showingDialog() instanceof AlertDialog);
            // Any answer other than "ok" or "yes", such as "no", "cancel" or a misspelling,
            // presses the negative button.
            boolean yes = answer.equals("ok") || answer.equals("yes");
            ((AlertDialog) showingDialog()).getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            settle();
            shoot(activity, "after " + answer);
        }
        // The first dashboard is finished so the second launch is a fresh start.
        activity.finish();
        Activity again = Robolectric.buildActivity(Dashboard.class, launcher).setup().get();
        settle();
        shoot(again, "started again");
    }

    /** Lets the app and its background work run until a dialog shows or a few seconds pass. */
    private void settle() throws Exception {
        // The wait is bounded by three seconds of wall-clock time and ends early as soon as a
        // dialog is showing.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end && showingDialog() == null) {
            // Each pass runs the services the app started and drains the main looper, then sleeps
            // 50 ms so background threads can post their results.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last pass after the loop picks up work posted during the final sleep.
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void shoot(Activity activity, String what) throws Exception {
        // Every shot is a 480 by 800 ARGB bitmap.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(activity.getWindow().getDecorView(), canvas, 480, 800);
        Dialog dialog = showingDialog();
        if (dialog != null) {
            // A half-transparent black fill dims the screen behind the dialog.
            canvas.drawColor(0x80000000);
            View view = dialog.getWindow().getDecorView();
            // The dialog is laid out 440 wide and at most 800 tall, then drawn centred: x offset
            // (480 - 440) / 2 = 20, and a 300-tall dialog gets a y offset of (800 - 300) / 2 =
            // 250.
            view.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, 440, view.getMeasuredHeight());
            canvas.save();
            canvas.translate(20, (800 - view.getMeasuredHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        // The counter is incremented before formatting, so the first file is "01-first-start.png";
        // spaces in the label become hyphens.
        File file = new File(mOut, String.format("%02d-%s.png", ++mShot, what.replace(' ', '-')));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen (" + what + "): " + file.getAbsolutePath());
    }

    private static void draw(View view, Canvas canvas, int width, int height) {
        // Black is painted first so areas the view leaves transparent come out black.
        canvas.drawColor(Color.BLACK);
        // The decor view is measured and laid out at exactly the canvas size before drawing, as a
        // window would be.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        view.draw(canvas);
    }
}
