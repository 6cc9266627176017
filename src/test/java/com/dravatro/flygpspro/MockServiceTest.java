/*
 * Robolectric tests that press MainActivity's play button (R.id.fab) and then follow the
 * FakeGpsService it asks to start. Each test first stores its preferences with SharedPrefs, and
 * then playAt starts the activity with permissions granted, taps a map point and presses play.
 * Host.runStartedService then runs the requested service, Host.locations(service) gives, per
 * provider, the locations it pushed, and Host.advance moves time on so that repeated updates pile
 * up. Preferences must be saved before playAt, because the run reads them when it starts. The
 * checks cover the play/pause icon, the foreground notification, the history entry, security-mode
 * steps, auto walk, pausing, and the overlay button.
 */
package com.dravatro.flygpspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dravatro.flygpspro.database.FavoriteItem;
import com.dravatro.flygpspro.database.FavoritesDao;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Geocoding.class, Host.Locations.class})
public class MockServiceTest {
    // Presses the fab, which toggles between play and pause, then calls Host.idle before the
    // caller's checks run.
    private static void play(MainActivity activity) {
        activity.findViewById(R.id.fab).performClick();
        Host.idle();
    }

    // Assumes the provider has at least one location: a provider with none gives a null list or an
    // index of -1, and the call throws.
    private static Location last(FakeGpsService service, String provider) {
        List<Location> points = Host.locations(service).points.get(provider);
        return points.get(points.size() - 1);
    }

    private static int icon(MainActivity activity) {
        // The resource id the fab's drawable was created from tells the two states apart:
        // ic_pause_white_24dp while mocking, ic_play_arrow_white_24dp when stopped.
        return shadowOf(((ImageView) activity.findViewById(R.id.fab)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playNeedsTheMockSettingAndAMarker() {
        // With MODE_ERRORED the app may not mock locations, so a dialog opens at start; it is
        // dismissed here so the dialog checked after play is a new one.
        Host.setMockLocationMode(AppOpsManager.MODE_ERRORED);
        MainActivity activity = Host.startMain().get();
        ShadowDialog.getLatestDialog().dismiss();
        play(activity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        // Even with permission, play without a tapped point only shows a toast and starts no
        // service.
        MainActivity allowed = startAllowed().get();
        play(allowed);
        assertEquals(allowed.getString(R.string.please_select_location_to_mock), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(allowed.getApplication()).getNextStartedService());
    }

    /** Starts the app as startAllowed does, taps the point and presses play. */
    private static MainActivity playAt(double latitude, double longitude) {
        MainActivity activity = startAllowed().get();
        // The map tap places the marker that the service later mocks, and play needs it.
        Host.map(activity).click(new LatLng(latitude, longitude));
        play(activity);
        return activity;
    }

    private static ActivityController<MainActivity> startAllowed() {
        // Both the overlay permission and the mock-location mode must be granted; otherwise play
        // stops at a dialog.
        ShadowSettings.setCanDrawOverlays(true);
        Host.setMockLocationMode(AppOpsManager.MODE_ALLOWED);
        return Host.startMain();
    }

    @Test
    public void playMocksTheMarkerWithTheStoredSettingsAndKeepsAHistory() {
        SharedPrefs.savePref(Host.app(), "loop_time", 1000L);
        SharedPrefs.savePref(Host.app(), "close_when_start", true);
        MainActivity activity = playAt(10, 20);
        assertEquals(R.drawable.ic_pause_white_24dp, icon(activity));
        assertTrue(activity.isFinishing());

        ServiceController<FakeGpsService> controller = Host.runStartedService();
        FakeGpsService service = controller.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Host.Locations locations = Host.locations(service);
        // Right after start, one GPS fix has been pushed.
        assertEquals(1, locations.points.get(LocationManager.GPS_PROVIDER).size());
        Host.advance(3000);
        // With a 1000 ms loop, advancing 3000 ms adds fixes at 1000, 2000 and 3000 to the first
        // one, giving 4 network-provider locations.
        assertEquals(4, locations.points.get(LocationManager.NETWORK_PROVIDER).size());
        assertEquals(10, last(service, LocationManager.GPS_PROVIDER).getLatitude(), 0);
        assertEquals(20, last(service, LocationManager.NETWORK_PROVIDER).getLongitude(), 0);

        // The history entry is written later than play, so the test polls until the type-0 list is
        // non-empty; its name is the point to four decimals plus the place that Host.Geocoding
        // gives.
        Host.waitFor(() -> !FavoritesDao.getInstance().getFavoritesByType(Host.app(), 0).isEmpty());
        FavoriteItem history = FavoritesDao.getInstance().getFavoritesByType(Host.app(), 0).get(0);
        assertEquals("10.0000 20.0000, Town, Land", history.name);
    }

    @Test
    public void securityModeApproachesANewPointStepByStep() {
        SharedPrefs.savePref(Host.app(), "fake_security_mode", true);
        SharedPrefs.savePref(Host.app(), "move_distance", 1000);
        SharedPrefs.savePref(Host.app(), "fake_option", 0);
        MainActivity activity = playAt(10, 20);
        FakeGpsService service = Host.runStartedService().get();
        assertNull(Host.locations(service).points.get(LocationManager.NETWORK_PROVIDER));

        Host.map(activity).click(new LatLng(10.05, 20)); // about 5.6 km north
        Host.advance(500);
        // After 500 ms the newest fix is one 1000 m step from the start, give or take 1 m, not at
        // the new point.
        Location step = last(service, LocationManager.GPS_PROVIDER);
        assertEquals(1000, LocationUtils.distanceMeters(10, 20, step.getLatitude(), step.getLongitude()), 1);
        // The remaining ~4.6 km is at most five more steps, so after 3000 ms more the fix sits
        // exactly on latitude 10.05.
        Host.advance(3000);
        assertEquals(10.05, last(service, LocationManager.GPS_PROVIDER).getLatitude(), 0);
    }

    @Test
    public void autoWalkStaysWithinTheRadiusAndMovesTheMarker() {
        SharedPrefs.savePref(Host.app(), "auto_walk", true);
        SharedPrefs.savePref(Host.app(), "radius", 50);
        MainActivity activity = playAt(10, 20);
        FakeGpsService service = Host.runStartedService().get();
        // Loop time is unset, and the settings screen shows 500 ms for that, so 20000 ms gives
        // about 40 ticks plus the first fix; hence more than 40 points.
        Host.advance(20000);

        List<Location> points = Host.locations(service).points.get(LocationManager.GPS_PROVIDER);
        assertTrue(points.size() > 40);
        for (int i = 1; i < points.size(); i++) {
            Location point = points.get(i), before = points.get(i - 1);
            // Every point stays within the 50 m radius (0.01 m tolerance), and each move from the
            // point before is exactly 15 m.
            assertTrue(LocationUtils.distanceMeters(10, 20, point.getLatitude(), point.getLongitude()) <= 50.01);
            assertEquals(15, LocationUtils.distanceMeters(before.getLatitude(), before.getLongitude(), point.getLatitude(), point.getLongitude()), 0.01);
        }
        // Walking moves the single marker instead of adding one, and the marker ends on the last
        // pushed point.
        LatLng marker = Host.map(activity).getMarkers().get(0).getPosition();
        assertEquals(points.get(points.size() - 1).getLatitude(), marker.latitude, 0);
        assertEquals(1, Host.map(activity).getMarkers().size());
    }

    @Test
    public void pauseStopsMockingAndPlayStartsItAgain() {
        MainActivity activity = playAt(10, 20);
        ServiceController<FakeGpsService> first = Host.runStartedService();
        // Play on a running service acts as pause: the service stops itself, and after destroy no
        // provider stays enabled.
        play(activity);
        assertTrue(shadowOf(first.get()).isStoppedBySelf());
        first.destroy();
        assertTrue(Host.locations(first.get()).enabled.isEmpty());
        assertEquals(R.drawable.ic_play_arrow_white_24dp, icon(activity));

        play(activity);
        FakeGpsService second = Host.runStartedService().get();
        assertEquals(R.drawable.ic_pause_white_24dp, icon(activity));
        // A tap while the second run is active retargets it within one 500 ms advance.
        Host.map(activity).click(new LatLng(11, 21));
        Host.advance(500);
        assertEquals(11, last(second, LocationManager.GPS_PROVIDER).getLatitude(), 0);
    }

    @Test
    public void overlayStandsWhereItWasDraggedAndATapStopsMocking() {
        // param_x and param_y are the stored window position of the overlay button.
        SharedPrefs.savePref(Host.app(), "param_x", 30);
        SharedPrefs.savePref(Host.app(), "param_y", 40);
        MainActivity activity = playAt(10, 20);
        FakeGpsService service = Host.runStartedService().get();
        View button = overlays(service).get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(40, params.y);

        // Dragging from (0,0) to (100,50) moves the overlay by (100,50), so the stored 30,40
        // becomes 130,90, and a drag does not stop mocking.
        touch(button, MotionEvent.ACTION_DOWN, 0, 0);
        touch(button, MotionEvent.ACTION_MOVE, 100, 50);
        touch(button, MotionEvent.ACTION_UP, 100, 50);
        assertEquals(130, SharedPrefs.loadPref(Host.app(), "param_x", 0));
        assertEquals(90, SharedPrefs.loadPref(Host.app(), "param_y", 0));
        assertFalse(shadowOf(service).isStoppedBySelf());

        // A down and up at the same spot counts as a tap: the service stops, removes its overlay
        // and disables its providers.
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        touch(button, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(overlays(service).isEmpty());
        assertTrue(Host.locations(service).enabled.isEmpty());
    }

    @Test
    public void noOverlayWhenItIsSwitchedOff() {
        // With show_overlay false, the service adds no window over other apps.
        SharedPrefs.savePref(Host.app(), "show_overlay", false);
        MainActivity activity = playAt(10, 20);
        FakeGpsService service = Host.runStartedService().get();
        assertTrue(overlays(service).isEmpty());
    }

    /** The windows shown over other apps. */
    private static List<View> overlays(FakeGpsService service) {
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        List<View> overlays = new ArrayList<>();
        for (View view : windows.getViews()) {
            // Only TYPE_APPLICATION_OVERLAY windows count, so other windows the service's window
            // manager holds are left out.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // obtain gives downTime and eventTime the same value and sets the raw coordinates equal to
        // x,y, so a listener reading either kind sees the same offsets; recycle returns the event
        // to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
