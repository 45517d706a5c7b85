package egw.estate;

import android.os.Environment;

import egw.estate.models.ModelDomain;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ContentHandler;
import java.net.URLConnection;

/**
 * The phone each test starts on, set up before the application is created: external storage
 * mounted, free space, URLConnection content as streams, and a new process, so the app's static state of an earlier test is gone.
 */
public class DeviceHost implements TestEnvironmentLifecyclePlugin {
    private static boolean sContentHandlers;

    @Override
    public void onSetupApplicationState() {
        if (!sContentHandlers) {
            // As on Android, URLConnection.getContent() gives the response body's stream.
            URLConnection.setContentHandlerFactory(mimeType -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
            sContentHandlers = true;
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
        try {
            setStatic(EGWApplication.class, "myInstance", null);
            setStatic(Utilities.class, "domains", null);
            setStatic(ModelDomain.class, "_active", null);
            setStatic(Dashboard.class, "mIsInitializing", false);
            setStatic(Dashboard.class, "sNotificationShowed", false);
            setStatic(com.su.MediaPlayer.SUMediaPlayerService.class, "mMediaPlayer", null);
            setStatic(com.su.MediaPlayer.SUMediaPlayerService.class, "mMediaPlayerIsPrepared", false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ParsingConstants.Store.isParsing = false;
        ParsingConstants.StoreMaster.isParsing = false;
    }

    private static void setStatic(Class<?> clazz, String name, Object value) throws ReflectiveOperationException {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
