/*
 * Stands in for Android and Google in the tests. Geocoding and Locations replace Geocoder and
 * LocationManager through @Config shadows, and return made-up results that the tests assert on.
 * startMain resets the app's database instance, keeps the service from being bound on its own, and
 * makes AsyncTasks run inline, so every test starts in the same state. runStartedService then
 * plays Android's role: it builds FakeGpsService from the intent MainActivity sent and connects
 * the waiting binds. Time moves only through idle, advance and waitFor.
 */
package com.dravatro.flygpspro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.support.design.widget.NavigationView;

import com.dravatro.flygpspro.database.DbHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/** Plays the parts of Android and Google that the app leans on: geocoder, location system, service binding. */
final class Host {
    /** Geocoding service: answers are built from the query or the coordinates; "nowhere" and the far south find nothing. */
    @Implements(Geocoder.class)
    public static class Geocoding {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Latitudes at or below -60 give an empty list. Other points give one address named
            // after the coordinates with four decimals, for example "10.0000 20.0000" for (10,
            // 20).
            List<Address> result = new ArrayList<>();
            if (latitude > -60) result.add(address(String.format(Locale.US, "%.4f %.4f", latitude, longitude), latitude, longitude));
            return result;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> result = new ArrayList<>();
            // maxResults is ignored. Any query other than "nowhere" gives two results: "name 1" at
            // (10, 20) and "name 2" at (20, 40).
            for (int i = 1; !name.equals("nowhere") && i <= 2; i++) {
                result.add(address(name + " " + i, 10 * i, 20 * i));
            }
            return result;
        }

        private static Address address(String line, double latitude, double longitude) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, line);
            address.setFeatureName(line);
            // Locality and country name show up in the joined names, as in "harbour 2, Town,
            // Land".
            address.setLocality("Town");
            address.setCountryName("Land");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return address;
        }
    }

    /** Android's location system: keeps the test providers and the points set on them. */
    @Implements(LocationManager.class)
    public static class Locations extends ShadowLocationManager {
        /**
         * Whether each provider is enabled; a removed provider has no entry.
         */
        final Map<String, Boolean> enabled = new HashMap<>();
        /**
         * Every location accepted per provider, kept in order. Removing a provider does not clear
         * its list, so tests can read it after mocking stops.
         */
        final Map<String, List<Location>> points = new HashMap<>();

        @Implementation
        protected void addTestProvider(String name, boolean requiresNetwork, boolean requiresSatellite,
                                       boolean requiresCell, boolean hasMonetaryCost, boolean supportsAltitude,
                                       boolean supportsSpeed, boolean supportsBearing, int powerRequirement, int accuracy) {
            // A new provider starts disabled, so the app has to call setTestProviderEnabled
            // itself.
            enabled.put(name, false);
            points.put(name, new ArrayList<Location>());
        }

        @Implementation
        protected void setTestProviderEnabled(String name, boolean on) {
            enabled.put(name, on);
        }

        @Implementation
        protected void setTestProviderLocation(String name, Location location) {
            // Throws for providers that are disabled, removed or unknown, and for locations
            // without time or elapsed realtime. This surfaces an app that skips either step.
            if (!Boolean.TRUE.equals(enabled.get(name)) || location.getTime() == 0 || location.getElapsedRealtimeNanos() == 0) {
                throw new IllegalArgumentException("incomplete location or provider off: " + name);
            }
            points.get(name).add(location);
        }

        @Implementation
        protected void removeTestProvider(String name) {
            enabled.remove(name);
        }
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static ComponentName serviceComponent() {
        return new ComponentName(app(), FakeGpsService.class);
    }

    /** Starts the app as the launcher does, with no service running. */
    static ActivityController<MainActivity> startMain() {
        // Clears DbHelper's static instance so that a new one is built for this test's
        // application.
        DbHelper.instance = null;
        // Binding to the service never connects by itself. runStartedService connects the recorded
        // binds by hand.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(serviceComponent());
        // AsyncTasks then run inline on the thread that executes them, so their results are ready
        // without waiting.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // setup takes the activity through create, start and resume and makes it visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** The developer setting "Select mock location app", which Robolectric leaves allowed. */
    static void setMockLocationMode(int mode) {
        AppOpsManager ops = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app().getPackageName(), mode);
    }

    static GoogleMap map(MainActivity activity) {
        // A one-element array, because the anonymous callback can only write to an effectively
        // final variable.
        final GoogleMap[] map = new GoogleMap[1];
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // Idling lets the map's ready callback run before the map is returned.
        idle();
        return map[0];
    }

    /** A tap on a drawer entry. */
    static void drawer(MainActivity activity, int itemId) {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Calls the activity's handler directly instead of tapping the item in the open drawer.
        activity.onNavigationItemSelected(navigation.getMenu().findItem(itemId));
        idle();
    }

    /** Lets the given time pass on the main thread, where the service ticks. */
    static void advance(long millis) {
        // idleFor runs every task that falls due within the time, including each postDelayed tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main thread until the background work the app started has delivered. */
    static void waitFor(BooleanSupplier done) {
        // Polls for up to ten seconds of wall-clock time, idling the main looper and then sleeping
        // 10 ms between checks.
        long end = System.currentTimeMillis() + 10000;
        while (!holds(done)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A look at the database can meet the app's thread closing it: then look again. */
    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /** Android's part once MainActivity has asked for the service: build it from the intent, connect the waiting binds. */
    static ServiceController<FakeGpsService> runStartedService() {
        Intent intent;
        // Skips started-service intents without settings. If none is left, intent is null, and the
        // service then starts without mocking.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !intent.hasExtra("location_settings"));
        // create, then one start command with flags 0 and startId 1.
        ServiceController<FakeGpsService> service = Robolectric.buildService(FakeGpsService.class, intent).create().startCommand(0, 1);
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            // Each waiting connection gets the service's messenger binder, as Android would
            // deliver it after binding.
            connection.onServiceConnected(serviceComponent(), service.get().onBind(intent));
        }
        idle();
        return service;
    }

    static Locations locations(FakeGpsService service) {
        // Works because Locations is registered as the shadow of LocationManager in @Config.
        return (Locations) Shadow.extract(service.getSystemService(Context.LOCATION_SERVICE));
    }
}
