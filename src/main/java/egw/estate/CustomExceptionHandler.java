/*
 * Turns a Throwable's stack trace into text and hands it, under a timestamped file name, to a
 * background upload thread. As an uncaught-exception handler it reports first. It then passes the
 * same thread and throwable to the default handler that was in place when it was constructed. The
 * static entry points let other code report caught exceptions, or any string, without version
 * details.
 */
package egw.estate;

import android.content.pm.PackageInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultUEH;
    private PackageInfo packageInfo;

    static final String URL = "https://crashlog.example/android/log.php";

    public CustomExceptionHandler(PackageInfo packageInfo) {
        // Read at construction, before this object is installed as the default, so crashes can
        // still reach the previous handler.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.packageInfo = packageInfo;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Reporting only starts a thread, so this returns quickly and the previous handler at the
        // next line still runs.
        sendStacktraceToServer(e, packageInfo);
        defaultUEH.uncaughtException(t, e);
    }

    private static void sendToServer(String stacktrace, String filename, PackageInfo packageInfo) {
        // Uploads happen only when this Dashboard flag is on; otherwise the text is dropped
        // without any output.
        if (Dashboard.LOG_TO_SERVER) {
            new StacktraceUploadThread(filename, stacktrace, packageInfo).start();
        }
    }

    public static void sendStacktraceToServer(Throwable e) {
        sendStacktraceToServer(e, null);
    }

    /**
     * Sends the stack trace with the version fields of packageInfo, when there is one.
     */
    private static void sendStacktraceToServer(Throwable e, PackageInfo packageInfo) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        // Example: at millisecond 1234 the name is egw_1234.stacktrace, so two reports in the same
        // millisecond share a name.
        String filename = "egw_" + System.currentTimeMillis() + ".stacktrace";
        sendToServer(stacktrace, filename, packageInfo);
    }

    public static void sendStringToServer(String string) {
        String filename = "egw_" + System.currentTimeMillis() + ".stacktrace";
        // No PackageInfo is passed, so this upload carries no version fields.
        sendToServer(string, filename, null);
    }
}
