/*
 * Robolectric tests for the screens opened from MainActivity's drawer: the favourites and history
 * lists (SaveActivity) and the settings screen (SettingActivity). open fires a drawer item through
 * Host.drawer, checks that the launched intent names the expected screen, and builds that screen
 * from the intent. pick taps a row and hands the list's result code and intent back to
 * MainActivity with receiveResult, as Android does when the screen returns. FavoritesDao entries
 * of type 0 are the history. The tests check newest-first order, a cap of 100 history entries, and
 * that settings edited on the screen reach the map type and the MockSettings sent with the next
 * play.
 */
package com.dravatro.flygpspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravatro.flygpspro.database.FavoriteItem;
import com.dravatro.flygpspro.database.FavoritesDao;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Geocoding.class, Host.Locations.class})
public class SavedPlacesAndSettingsTest {
    /** Opens the screen that a drawer entry asks for, as Android would. */
    private static <T extends Activity> ActivityController<T> open(MainActivity activity, int itemId, Class<T> screen) {
        Host.drawer(activity, itemId);
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Picks a row of SaveActivity's list and hands its result back to MainActivity. */
    private static void pick(MainActivity activity, SaveActivity list, int row) {
        ((RecyclerView) list.findViewById(R.id.recyclerView)).getChildAt(row).performClick();
        // Tapping a row finishes the list with its result set.
        assertTrue(list.isFinishing());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The result goes back against the request intent that open left queued, which is how
        // MainActivity sees it as the answer to its own launch.
        shadowOf(activity).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    private static String rowName(SaveActivity list, int row) {
        View item = ((RecyclerView) list.findViewById(R.id.recyclerView)).getChildAt(row);
        return ((TextView) item.findViewById(R.id.tvAddress)).getText().toString();
    }

    @Test
    public void favouritesListNewestFirstAndPickingOneMovesTheMap() {
        MainActivity activity = Host.startMain().get();
        SaveActivity empty = open(activity, R.id.nav_favorite, SaveActivity.class).get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tvTitle).getVisibility());
        // Drains the request of this first, empty open, so that pick later pairs with the second
        // open.
        shadowOf(activity).getNextStartedActivityForResult();

        GoogleMap map = Host.map(activity);
        for (LatLng place : new LatLng[]{new LatLng(10, 20), new LatLng(30, 40)}) {
            map.click(place);
            activity.findViewById(R.id.favorite).performClick();
            // Advancing 1000 ms between saves gives the two favourites different times for the
            // newest-first order.
            Host.advance(1000);
        }
        SaveActivity list = open(activity, R.id.nav_favorite, SaveActivity.class).get();
        assertEquals(activity.getString(R.string.favorites), list.getTitle().toString());
        assertEquals(View.GONE, list.findViewById(R.id.tvTitle).getVisibility());
        assertEquals("30.0000 40.0000, Town, Land", rowName(list, 0));
        assertEquals("10.0000 20.0000, Town, Land", rowName(list, 1));

        // Row 1 is the older place (10, 20); picking it moves both the camera and the marker
        // there.
        pick(activity, list, 1);
        assertEquals(10, map.getCameraTarget().latitude, 0);
        assertEquals(20, map.getMarkers().get(0).getPosition().longitude, 0);
    }

    @Test
    public void historyListsMockedPlacesNewestFirstAndKeepsAHundred() {
        MainActivity activity = Host.startMain().get();
        for (int i = 1; i <= 99; i++) {
            FavoriteItem old = new FavoriteItem();
            old.itemId = "old" + i;
            old.name = "old";
            old.time = i;
            FavoritesDao.getInstance().saveFavorite(activity, old);
        }
        GoogleMap map = Host.map(activity);
        for (LatLng place : new LatLng[]{new LatLng(10, 20), new LatLng(-70, 40)}) {
            map.click(place);
            activity.findViewById(R.id.fab).performClick();
            // Waits until the newest history entry has this place's latitude, so the next play
            // cannot race the save.
            Host.waitFor(() -> FavoritesDao.getInstance().getFavoritesByType(Host.app(), 0).get(0).latitude == place.latitude);
            Host.advance(1000);
        }
        SaveActivity list = open(activity, R.id.nav_history, SaveActivity.class).get();
        assertEquals(activity.getString(R.string.history), list.getTitle().toString());
        List<FavoriteItem> history = FavoritesDao.getInstance().getFavoritesByType(activity, 0);
        assertEquals(100, history.size());
        assertEquals("old2", history.get(99).itemId);
        // Row 0 is the newer play at (-70, 40), whose name starts with unknown instead of a town
        // and country.
        assertTrue(rowName(list, 0).startsWith("unknown"));
        assertEquals("10.0000 20.0000, Town, Land", rowName(list, 1));

        pick(activity, list, 1);
        assertEquals(10, map.getCameraTarget().latitude, 0);
    }

    @Test
    public void settingsAreStoredAndUsedByTheMapAndTheNextPlay() {
        SharedPrefs.savePref(Host.app(), "move_distance", 25);
        MainActivity activity = Host.startMain().get();
        ActivityController<SettingActivity> settings = open(activity, R.id.nav_settings, SettingActivity.class);
        SettingActivity screen = settings.get();
        // With no loop time stored, the field shows 500.
        assertEquals("500", ((EditText) screen.findViewById(R.id.edtLoopTime)).getText().toString());
        ((Spinner) screen.findViewById(R.id.spMapType)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.spFakeOption)).setSelection(0);
        ((SwitchCompat) screen.findViewById(R.id.swAutoWalk)).setChecked(true);
        ((SwitchCompat) screen.findViewById(R.id.swShowOverlay)).setChecked(false);
        ((SwitchCompat) screen.findViewById(R.id.swSecurityMode)).setChecked(true);
        ((EditText) screen.findViewById(R.id.edtRadius)).setText("70");
        ((EditText) screen.findViewById(R.id.edtMoveDistance)).setText("");
        ((EditText) screen.findViewById(R.id.edtLoopTime)).setText("800");
        // Values are checked only after the screen goes through pause, stop and destroy, so
        // storing the edits must happen in one of these steps.
        settings.pause().stop().destroy();
        // MainActivity gets RESULT_CANCELED with no data, so the settings it uses next must come
        // from storage, not from a result intent.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        GoogleMap map = Host.map(activity);
        // Spinner position 1 gives MAP_TYPE_SATELLITE, which is 2.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        map.click(new LatLng(10, 20));
        activity.findViewById(R.id.fab).performClick();
        // Play sends the settings as the serializable extra location_settings, and each field
        // mirrors an edit made on the screen.
        MockSettings sent = (MockSettings) shadowOf(activity.getApplication()).getNextStartedService().getSerializableExtra("location_settings");
        assertTrue(sent.autoWalk);
        assertFalse(sent.showOverlay);
        assertTrue(sent.fakeSecurityMode);
        assertEquals(0, sent.fakeOption);
        assertEquals(70, sent.radius);
        assertEquals(25, sent.moveDistance);
        assertEquals(800, sent.loopTime);
    }
}
