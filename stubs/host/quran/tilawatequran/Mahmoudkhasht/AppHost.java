package quran.tilawatequran.Mahmoudkhasht;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

// Stand-in for the Android system's part when the app runs under Robolectric (the host): Robolectric
// records the services that the app starts and binds but runs none of them. The host creates each
// service once, hands it every intent started for it, answers binds with the service's own binder,
// and runs the main looper while the services' background threads work.
public final class AppHost
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    /**
     * The running instance of the service, created on first use.
     */
    public <T extends Service> T service(Class<T> serviceClass)
    {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        return serviceClass.cast(controller.get());
    }

    /**
     * Binds made with an intent like this one (same action and service) get the service's binder.
     */
    public void answerBinds(Intent intent)
    {
        Service service = service(serviceClass(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /**
     * Answers the binds that the app makes: AudioCacheService with START (AudioService binds it
     * when created), AudioService with START and PLAY.
     */
    public void answerAppBinds()
    {
        answerBinds(new Intent("quran.tilawatequran.Mahmoudkhasht.AudioCache.action.START", null, app, AudioCacheService.class));
        answerBinds(new Intent("quran.tilawatequran.Mahmoudkhasht.audio.action.START", null, app, AudioService.class));
        answerBinds(new Intent("quran.tilawatequran.Mahmoudkhasht.audio.action.PLAY", null, app, AudioService.class));
    }

    /**
     * Runs the main looper and hands started intents to their services until the condition holds
     * or the time is up; tells whether the condition held.
     */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis)
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                // Flags are always 0 here, and one startId counter runs across all services,
                // unlike Android, which numbers each service's starts separately.
                service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
                continue;
            }
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException x) {
                return false;
            }
        }
    }

    /**
     * Hands on what is pending now.
     */
    public void run()
    {
        runUntil(() -> true, 0);
    }

    /**
     * Destroys the services, newest first, and then those that their ends started.
     */
    public void shutdown()
    {
        while (!services.isEmpty()) {
            Object[] controllers = services.values().toArray();
            services.clear();
            for (int i = controllers.length - 1; i >= 0; i--)
                ((ServiceController<?>) controllers[i]).destroy();
            run();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent)
    {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException x) {
            throw new IllegalArgumentException(x);
        }
    }
}
