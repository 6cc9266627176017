/*
 * Drives MainActivity through Host and checks what the user would see: markers, the camera,
 * dialogs, toasts, started activities and saved preferences. Each startMain within one test shares
 * the same application, so what one run saves is visible to the next. The marker-restore and
 * exit-count tests depend on this. Background work is awaited with waitFor, and animations are
 * advanced by idling the main looper.
 */
package com.dravatro.flygpspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dravatro.flygpspro.database.FavoriteItem;
import com.dravatro.flygpspro.database.FavoritesDao;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Geocoding.class, Host.Locations.class})
public class MainScreenTest {
    @Test
    public void startShowsMapAndAsksForWhatIsMissing() {
        // With mock location refused, the app shows the dialog that leads to the developer
        // settings.
        Host.setMockLocationMode(AppOpsManager.MODE_ERRORED);
        MainActivity activity = Host.startMain().get();

        assertNotNull(activity.getSupportActionBar());
        assertNotNull(Host.map(activity).getOnMapClickListener());
        TextView version = activity.findViewById(R.id.nav_view).findViewById(R.id.tvVersion);
        assertEquals("Version 1.0", version.getText().toString());

        ShadowActivity shadow = shadowOf(activity);
        shadow.getNextStartedActivity(); // the permission request, checked below
        // The second started activity asks for permission to draw over other apps.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadow.getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Location permission is requested with code 12, fine then coarse.
        assertEquals(12, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(request.requestedPermissions));

        // Opening the settings from the dialog also dismisses the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOpenSettings).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadow.getNextStartedActivity().getAction());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void mapTapMovesTheOneMarkerAndTheNextStartRestoresIt() {
        MainActivity activity = Host.startMain().get();
        GoogleMap map = Host.map(activity);
        // Two taps still leave one marker, moved to the last point.
        map.click(new LatLng(1, 1));
        map.click(new LatLng(48.85, 2.35));
        assertEquals(1, map.getMarkers().size());
        assertEquals(2.35, map.getMarkers().get(0).getPosition().longitude, 0);
        activity.finish();

        // A fresh start shows the last tapped point with the camera centred on it at zoom 14.
        GoogleMap next = Host.map(Host.startMain().get());
        assertEquals(48.85, next.getMarkers().get(0).getPosition().latitude, 0);
        assertEquals(48.85, next.getCameraTarget().latitude, 0);
        assertEquals(14, next.getZoom(), 0);
    }

    @Test
    public void typedCoordinatesMoveMarkerAndCameraAndEmptyOrBrokenFieldsAreRefused() {
        MainActivity activity = Host.startMain().get();
        shadowOf(activity).clickMenuItem(R.id.action_input);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtLat)).setText("40.5");
        dialog.findViewById(R.id.tvOk).performClick();
        assertEquals(activity.getString(R.string.please_input_latitude_and_longitude), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.edtLng)).setText("-");
        dialog.findViewById(R.id.tvOk).performClick();
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.edtLng)).setText("-3.7");
        // With both numbers valid, the dialog closes and the marker and the camera move to the
        // point.
        dialog.findViewById(R.id.tvOk).performClick();
        assertFalse(dialog.isShowing());
        GoogleMap map = Host.map(activity);
        assertEquals(-3.7, map.getMarkers().get(0).getPosition().longitude, 0);
        assertEquals(40.5, map.getCameraTarget().latitude, 0);
    }

    @Test
    public void addressSearchListsResultsAndMovesTheCameraToThePickedOne() {
        MainActivity activity = Host.startMain().get();
        // Geocoding gives two results; the second is at (20, 40), so tapping it moves the camera
        // to longitude 40.
        search(activity, "harbour");
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        View second = list.getChildAt(1);
        assertEquals("harbour 2, Town, Land", ((TextView) second.findViewById(R.id.tvAddress)).getText().toString());
        assertEquals("Lat: 20.0", ((TextView) second.findViewById(R.id.tvLat)).getText().toString());
        second.performClick();
        assertEquals(40, Host.map(activity).getCameraTarget().longitude, 0);

        // "nowhere" finds nothing, so the empty message replaces the list.
        search(activity, "nowhere");
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle).getVisibility());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView).getVisibility());
    }

    private static void search(MainActivity activity, String query) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
        // The search runs in the background; the result dialog appears once results are delivered.
        Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView) != null);
    }

    @Test
    public void favouriteButtonSavesTheAddressAndStaysHiddenNearAFavourite() {
        MainActivity activity = Host.startMain().get();
        GoogleMap map = Host.map(activity);
        View favorite = activity.findViewById(R.id.favorite);
        // Hidden until a point is chosen.
        assertEquals(View.GONE, favorite.getVisibility());
        map.click(new LatLng(10, 20));
        assertEquals(View.VISIBLE, favorite.getVisibility());
        favorite.performClick();
        // Idling lets the save finish before the database is read.
        Host.idle();

        // Type 1 reads favourites.
        List<FavoriteItem> saved = FavoritesDao.getInstance().getFavoritesByType(activity, 1);
        assertEquals(1, saved.size());
        // The name comes from reverse geocoding of (10, 20).
        assertEquals("10.0000 20.0000, Town, Land", saved.get(0).name);
        map.click(new LatLng(10.001, 20)); // about 111 m away
        assertEquals(View.GONE, favorite.getVisibility());
        // About 333 m away the button shows again, so the hiding distance lies between about 111
        // and 333 m.
        map.click(new LatLng(10.003, 20));
        assertEquals(View.VISIBLE, favorite.getVisibility());
    }

    @Test
    public void rateFromTheDrawerOpensTheStoreFromFourStars() {
        MainActivity activity = Host.startMain().get();
        shadowOf(activity).clearNextStartedActivities();
        Host.drawer(activity, R.id.nav_rate);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Opened from the drawer, the dialog hides its never option.
        assertEquals(View.GONE, dialog.findViewById(R.id.tvNever).getVisibility());
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(3);
        dialog.findViewById(R.id.tvRateNow).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(3, SharedPrefs.loadPref(activity, "rate", 0));
        assertFalse(SharedPrefs.loadPref(activity, "never_rate", false));

        Host.drawer(activity, R.id.nav_rate);
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(4);
        dialog.findViewById(R.id.tvRateNow).performClick();
        // Four stars open the store page, set never_rate and ask for a review.
        assertEquals("market://details?id=com.dravatro.flygpspro", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(SharedPrefs.loadPref(activity, "never_rate", false));
        assertEquals(activity.getString(R.string.please_add_your_review_for_this_app), ShadowToast.getTextOfLatestToast());

        Host.drawer(activity, R.id.nav_rate);
        // Later only dismisses the dialog.
        dialog.findViewById(R.id.tvLater).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backClosesTheDrawerThenEveryThirdExitAsksForARating() {
        MainActivity activity = Host.startMain().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        // Opened without animation. Back then closes the drawer and does not leave the app.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // Closing animates, so time is advanced and the scroll computed before the drawer is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the slide runs as the drawer is drawn
        Host.idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        // The exit count carries across starts. Exits one and two finish directly; the third shows
        // the rating prompt.
        for (int exit = 1; exit <= 2; exit++) {
            activity = Host.startMain().get();
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }
        activity = Host.startMain().get();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // When reached by leaving the app, the prompt offers never.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvNever).getVisibility());
        // Never sets never_rate and finishes the activity.
        dialog.findViewById(R.id.tvNever).performClick();
        Host.idle();
        assertTrue(activity.isFinishing());

        activity = Host.startMain().get();
        activity.onBackPressed();
        activity = Host.startMain().get();
        activity.onBackPressed();
        activity = Host.startMain().get();
        // This is the third exit since never was chosen, yet it finishes without a prompt.
        activity.onBackPressed();
        assertTrue("never_rate stops the prompt", activity.isFinishing());
    }

    @Test
    public void drawerLinksOpenTheirPages() {
        MainActivity activity = Host.startMain().get();
        ShadowActivity shadow = shadowOf(activity);
        // Clears the requests made at start-up so that only the drawer's intents remain.
        shadow.clearNextStartedActivities();

        Host.drawer(activity, R.id.nav_share);
        // Share goes through a chooser; the real intent is its EXTRA_INTENT.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.dravatro.flygpspro"));
        Host.drawer(activity, R.id.nav_QA);
        assertEquals("https://faq.example/", shadow.getNextStartedActivity().getDataString());
        Host.drawer(activity, R.id.nav_more_app);
        assertEquals("market://dev?id=DEVELOPER_ID", shadow.getNextStartedActivity().getDataString());
        Host.drawer(activity, R.id.privacy_policy);
        assertEquals("https://privacy.example/home", shadow.getNextStartedActivity().getDataString());
        Host.drawer(activity, R.id.follow_us_on_facebook);
        assertEquals("https://www.facebook.com/examplestudio", shadow.getNextStartedActivity().getDataString());
        Host.drawer(activity, R.id.nav_contact_us);
        // Contact also goes through a chooser, with the address as the first EXTRA_EMAIL entry.
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void withOnlyABrowserInstalledTheFallbacksApply() {
        Host.setMockLocationMode(AppOpsManager.MODE_ERRORED);
        MainActivity activity = Host.startMain().get();
        ShadowActivity shadow = shadowOf(activity);
        shadow.clearNextStartedActivities();
        // With checkActivities on, starting an intent that no activity resolves throws. Only the
        // browser added below handles https views.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);

        // No activity resolves the developer settings, so the app shows the guide toast instead.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvOpenSettings).performClick();
        assertEquals(activity.getString(R.string.text_guide_enable_developer_mode), ShadowToast.getTextOfLatestToast());
        // No activity takes the market scheme, so the app falls back to the https store page.
        Host.drawer(activity, R.id.nav_more_app);
        assertEquals("https://play.google.com/store/apps/dev?id=DEVELOPER_ID", shadow.getNextStartedActivity().getDataString());
        Host.drawer(activity, R.id.nav_contact_us);
        // No email client is installed, so a toast reports it.
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());

        Host.drawer(activity, R.id.nav_rate);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(5);
        dialog.findViewById(R.id.tvRateNow).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.dravatro.flygpspro", shadow.getNextStartedActivity().getDataString());
    }
}
