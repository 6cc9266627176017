package com.dravatro.flygpspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Geocoding.class, Host.Locations.class})
public class MainScreenTest {
    @Test
    public void startShowsMapAndAsksForWhatIsMissing() {
        Host.denyMocking();
        MainActivity activity = Host.startMain().get();

        assertNotNull(activity.getSupportActionBar());
        assertNotNull(Host.map(activity).getOnMapClickListener());
        TextView version = activity.findViewById(R.id.nav_view).findViewById(R.id.tvVersion);
        assertEquals("Version 1.0", version.getText().toString());

        ShadowActivity shadow = shadowOf(activity);
        shadow.getNextStartedActivity(); // the permission request, checked below
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadow.getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(12, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(request.requestedPermissions));

        ShadowDialog.getLatestDialog().findViewById(R.id.tvOpenSettings).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadow.getNextStartedActivity().getAction());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
