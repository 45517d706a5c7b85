package egw.estate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import contentserver.ContentServer;

import egw.estate.models.ModelExtDownloadItem;
import egw.estate.models.ModelStore;
import egw.estate.models.ModelStoreItem;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a test: the content-server stand-in the app is pointed at (system property
 * egw.estate.server, set by the build), started services run as Android runs them, the main looper
 * and background work driven until a condition holds (DeviceHost sets up the phone itself).
 */
public abstract class AppHost {
    private static ContentServer sServer;

    private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();
    private final List<Activity> mPages = new ArrayList<>();
    private final Map<WebView, Object> mLoaded = new IdentityHashMap<>();
    private int mStartId;

    /** The stand-in, started once for the whole run on the port the setting names. */
    public static synchronized ContentServer server() throws Exception {
        if (sServer == null) {
            String hostPort = System.getProperty("egw.estate.server");
            int port = Integer.parseInt(hostPort.substring(hostPort.lastIndexOf(':') + 1));
            File dir = Files.createTempDirectory("content-server").toFile();
            sServer = new ContentServer(port, dir);
        }
        return sServer;
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The service of this class, created once and bound as the host binds it. */
    @SuppressWarnings("unchecked")
    protected <T extends Service> T service(Class<T> clazz) {
        ServiceController<? extends Service> controller = mServices.get(clazz);
        if (controller == null) {
            controller = Robolectric.buildService(clazz).create();
            mServices.put(clazz, controller);
            Intent intent = new Intent(app(), clazz);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), clazz),
                    controller.get().onBind(intent));
        }
        return (T) controller.get();
    }

    /**
     * Hands each intent given to startService to its service's onStartCommand. Robolectric lists
     * the intents of bindService there too; a bare intent to a bound service is such a bind.
     */
    @SuppressWarnings("unchecked")
    protected void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> clazz = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (mServices.containsKey(clazz) && intent.getExtras() == null && intent.getAction() == null) {
                continue;
            }
            service(clazz).onStartCommand(intent, 0, ++mStartId);
        }
    }

    /** Runs the main looper, started services and background work until the condition holds. */
    protected void waitFor(String what, long timeoutMillis, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            runStartedServices();
            finishPageLoads();
            // The device's clock moves on with the real one, so delayed work comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                Dialog dialog = showingDialog();
                fail("timed out waiting for " + what + "; showing: " + (dialog instanceof AlertDialog
                        ? shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage() : dialog));
            }
            Thread.sleep(20);
        }
    }

    /** Lets the device's WebView engine load the pages of this activity's WebViews from now on. */
    protected <T extends Activity> T pages(T activity) {
        mPages.add(activity);
        return activity;
    }

    /** Each WebView page that was loaded since the last look finishes loading, as the engine reports it. */
    private void finishPageLoads() {
        for (Activity activity : mPages) {
            List<WebView> views = new ArrayList<>();
            collectWebViews(activity.getWindow().getDecorView(), views);
            for (WebView view : views) {
                Object load = shadowOf(view).getLastLoadDataWithBaseURL();
                if (load != null && mLoaded.get(view) != load) {
                    mLoaded.put(view, load);
                    if (shadowOf(view).getWebChromeClient() != null) {
                        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
                    }
                    if (shadowOf(view).getWebViewClient() != null) {
                        shadowOf(view).getWebViewClient().onPageFinished(view, "file:///android_asset/");
                    }
                }
            }
        }
    }

    private static void collectWebViews(View view, List<WebView> views) {
        if (view instanceof WebView) {
            views.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectWebViews(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /** Ends the app's process and starts a new one, as the phone does after the app was killed. */
    protected void restartProcess() {
        new DeviceHost().onSetupApplicationState();
        app().onCreate();
    }

    /** Starts the app from its launcher intent, as Android does, against the stand-in. */
    protected ActivityController<Dashboard> launch() throws Exception {
        server();
        service(ServiceDownloadManager.class);
        service(com.su.MediaPlayer.SUMediaPlayerService.class);
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage("egw.estate");
        return Robolectric.buildActivity(Dashboard.class, launcher).setup();
    }

    /** Answers the first run as a new user: auto-update OK, Drive No, store No. */
    protected void answerFirstRun() throws Exception {
        answer(app().getString(R.string.init_auto_update_select_title), DialogInterface.BUTTON_POSITIVE);
        answer(app().getString(R.string.pref_use_google), DialogInterface.BUTTON_NEGATIVE);
        answer(app().getString(R.string.ask_user_to_go_to_store_message), DialogInterface.BUTTON_NEGATIVE);
    }

    /** Taps the entry with this text in the popup that shows now. */
    protected void tapPopup(String text) {
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        ViewGroup list = (ViewGroup) popup.getContentView();
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            entries.append(((TextView) list.getChildAt(i)).getText()).append('|');
            if (((TextView) list.getChildAt(i)).getText().toString().equals(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no popup entry " + text + " in " + entries);
    }

    /** The installed book with this code, or null. */
    static ModelExtDownloadItem downloaded(String code) {
        for (ModelExtDownloadItem item : ModelExtDownloadItem.getAll(EGWApplication.getInstance().mDbHelperExt)) {
            if (item.getCode().equals(code) && item.getReferences() == 1) {
                return item;
            }
        }
        return null;
    }

    /** Downloads one more book through the app's own download call, as a store row does. */
    protected void install(String code) throws Exception {
        DatabaseHelper db = EGWApplication.getInstance().mDbHelper;
        ModelStoreItem item = ModelStoreItem.getOneWhereCodeAndStore(db, code, ModelStore.getOne(app(), db).getId());
        ModelExtDownloadItem.downloadItem(app(), db, EGWApplication.getInstance().mDbHelperExt, item, null, false, null);
        waitFor("the download of " + code, 20000, () -> downloaded(code) != null);
    }

    /** Opens the reader at a chapter and waits until its pages have loaded. */
    protected Reading read(String code, int chapter) throws Exception {
        Reading reading = pages(Robolectric.buildActivity(Reading.class, ReadingTest.reading(code, chapter)).setup().get());
        waitFor("the pages", 10000, () -> ReadingTest.ready(reading));
        return reading;
    }

    /** A list row, laid out as the list shows it. */
    static View row(ListView list, int position) {
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    /** The newest dialog if it is showing, else null. */
    protected static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Waits for a showing dialog with this message or title, then presses one of its buttons. */
    protected void answer(String text, int button) throws Exception {
        waitFor("dialog " + text, 20000, () -> showingDialog() instanceof AlertDialog
                && (text.equals(String.valueOf(shadowOf((AlertDialog) showingDialog()).getMessage()))
                || text.equals(String.valueOf(shadowOf((AlertDialog) showingDialog()).getTitle()))));
        ((AlertDialog) showingDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServices() throws InterruptedException {
        for (ServiceController<? extends Service> controller : mServices.values()) {
            controller.destroy();
        }
        // The process ends with the test: its background threads are let finish first, so none
        // reaches into the next test's process.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && appThreadsRunning()) {
            Thread.sleep(50);
        }
    }

    private static boolean appThreadsRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                if ((name.startsWith("egw.estate.") || name.startsWith("com.su.")) && !name.endsWith("Test")) {
                    return true;
                }
            }
        }
        return false;
    }
}
