package com.veltaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.veltaria.services.podcastplayer.PodcastPlayerService;
import com.veltaria.services.radioplayerv2.RadioPlayerV2Service;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The hosts' part, shared by the example and the tests. React Native's: the modules of the
 * packages that MainApplication hands on, created and initialized in one ReactApplicationContext,
 * whose emitter keeps what JS receives. Android's: binders for bindService, started-service
 * intents delivered to their services, services that stopped themselves destroyed, and media
 * registered as playable on MediaPlayer, which checks its states as a device does.
 */
public class Host {
    public final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    public final ReactApplicationContext context = new ReactApplicationContext(app);
    public final DeviceEventManagerModule.RCTDeviceEventEmitter js =
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    private final Map<String, NativeModule> modules = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Service> destroyed = new HashSet<>();
    /** Every MediaPlayer created, in order. */
    public final List<ShadowMediaPlayer> players = new java.util.concurrent.CopyOnWriteArrayList<>();
    private int startId;

    public Host() {
        // Set before the modules are initialized, so players they create right away are caught
        // too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // Calls made in the wrong player state fail as on a device, instead of passing
            // silently.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
        for (ReactPackage reactPackage : app.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                module.initialize();
                modules.put(module.getName(), module);
            }
        }
        for (Class<? extends Service> bound : java.util.Arrays.asList(PodcastPlayerService.class, RadioPlayerV2Service.class)) {
            // Creates the service now; later bindService calls for that class receive this binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, bound),
                    new ComponentName(app, bound), service(bound).onBind(null));
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        return (T) modules.get(name);
    }

    /** The service of that class, created on first use as Android creates it. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // One instance per class for the life of this Host, keyed by class name.
        return (T) services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create()).get();
    }

    public boolean isDestroyed(Service service) {
        return destroyed.contains(service);
    }

    public static void playable(String url, int durationMs) {
        // durationMs is what getDuration reports; the second value is a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    public static void unplayable(String url) {
        // Opening that URL then fails with this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("Cannot open " + url));
    }

    /** The headers of the last request to a served URL. */
    public static volatile Headers lastRequest;

    /** Serves the body on 127.0.0.1 with the given header names and values; returns its URL. */
    public static String serve(byte[] body, String... headers) throws IOException {
        return serve(0, body, headers);
    }

    /** As above, with the first request answered firstDelayMs late and the others meanwhile. */
    public static String serve(long firstDelayMs, byte[] body, String... headers) throws IOException {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port; the returned URL carries it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool thread per request, so later requests are answered while the first one sleeps.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            lastRequest = exchange.getRequestHeaders();
            if (requests.getAndIncrement() == 0) {
                sleep(firstDelayMs);
            }
            // headers alternates name and value; an odd count throws at the last name.
            for (int i = 0; i < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            // An empty body is sent chunked, because a length of 0 means "unknown length" to
            // HttpServer.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Delivers an intent to the service it names, as Android does with startService. */
    public void start(Intent intent) {
        try {
            // The intent must name its component; startId counts deliveries from 1.
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                    .onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What JS received under that event name, in order. */
    public List<WritableNativeMap> events(String name) {
        List<WritableNativeMap> found = new ArrayList<>();
        // Read under the emitter's lock, the same one Example.step takes.
        synchronized (js) {
            for (int i = 0; i < js.names.size(); i++) {
                if (js.names.get(i).equals(name)) {
                    found.add((WritableNativeMap) js.data.get(i));
                }
            }
        }
        return found;
    }

    public void run() {
        // One round with nothing to wait for: it delivers intents, idles the looper and destroys
        // self-stopped services.
        until(() -> true);
    }

    /** Lets the main looper, started services and passing time run until the condition holds. */
    public void until(BooleanSupplier condition) {
        // At most 400 rounds of 50 ms looper time and 25 ms real sleep: 20 s of looper time and
        // about 10 s of real time.
        for (int step = 0; step < 400; step++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (ServiceController<? extends Service> controller : services.values()) {
                // destroyed.add returns false the second time, so each service is destroyed only
                // once.
                if (shadowOf(controller.get()).isStoppedBySelf() && destroyed.add(controller.get())) {
                    controller.destroy();
                }
            }
            // Checked before time advances, so a condition that is already true costs no looper
            // time.
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(25);
        }
        throw new AssertionError("Condition not reached");
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
