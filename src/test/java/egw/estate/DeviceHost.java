package egw.estate;

import android.os.Environment;

import egw.estate.models.ModelDomain;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;

/**
 * The phone each test starts on, set up before the application is created: external storage
 * mounted, free space, and a new process, so the app's static state of an earlier test is gone.
 */
public class DeviceHost implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
        try {
            setStatic(EGWApplication.class, "myInstance", null);
            setStatic(Utilities.class, "domains", null);
            setStatic(ModelDomain.class, "_active", null);
            setStatic(Dashboard.class, "mIsInitializing", false);
            setStatic(Dashboard.class, "sNotificationShowed", false);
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
