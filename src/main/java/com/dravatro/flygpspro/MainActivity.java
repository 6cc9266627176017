/*
 * Runs the main map screen. The user picks a point by tapping the map, typing coordinates,
 * searching a place name or choosing a saved entry, and that point becomes the single marker. The
 * play button starts FakeGpsService with a MockSettings built from the marker and the stored
 * preferences, then binds to it. While bound, serviceMessenger carries new points to the service
 * and a stop message ends it. A receiver registered from onStart to onStop moves the marker when
 * the service broadcasts a location. Favorites and history are read and written through
 * FavoritesDao off the UI thread, and the favorite button appears only when no saved favorite lies
 * within nearbyRadius of the marker.
 */
package com.dravatro.flygpspro;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dravatro.flygpspro.database.FavoriteItem;
import com.dravatro.flygpspro.database.FavoritesDao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the map fragment's ready callback, the drawer's item listener and the click listener
 * for both floating buttons, so each of those events lands in a method of this class.
 */
public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, OnMapReadyCallback {
    /**
     * Shows a pause icon after a start or a service connection and a play icon after a stop; the
     * icon is the only visible sign of whether the next press starts or stops.
     */
    private FloatingActionButton playFab;
    /**
     * Both nearby checks hide this first and show it again only when no favorite lies within
     * nearbyRadius of the marker.
     */
    private FloatingActionButton favoriteButton;
    /**
     * Null until onMapReady runs. Taps, search results and activity results can arrive before the
     * map loads, so each use outside that callback checks it first.
     */
    private GoogleMap map;
    private SupportMapFragment mapFragment;
    /**
     * The one selected point. moveMarker replaces it rather than adding another. While it is null
     * the play button refuses to start and shows a toast instead.
     */
    private Marker marker;
    /**
     * Built in the search task's onPreExecute and dismissed in its onPostExecute.
     */
    private Dialog progressDialog;

    /**
     * In-memory copy of the type 1 entries used by the nearby test. The favorite action appends
     * each new item so the test sees it without reloading from the DAO.
     */
    private ArrayList<FavoriteItem> favorites;

    private Dialog inputDialog;
    private Dialog guideDialog;
    /**
     * Opened from the drawer with its never button hidden.
     */
    private RateDialog rateDialog;
    /**
     * Opened on back press with its never button shown; its dismiss listener finishes the
     * activity. Keeping it separate from rateDialog keeps that listener off the drawer's dialog.
     */
    private RateDialog exitRateDialog;
    private DrawerLayout drawerLayout;

    /**
     * Request code for SaveActivity, shared by the favorites and history screens; onActivityResult
     * handles both the same way.
     */
    private static int savePickRequest = 100;
    /**
     * Request code for SettingActivity; onActivityResult reloads the map type on any result for
     * it.
     */
    private static int settingsRequest = 101;
    /**
     * Compared with LocationUtils.distanceMeters. A favorite at 200 or closer keeps the favorite
     * button hidden: one at 150 hides it, one at 250 does not.
     */
    private double nearbyRadius = 200;
    public static int defaultRequestCode = 1234;

    /**
     * Set in onServiceConnected and cleared on disconnect or on a stop press. onClick uses whether
     * it is null to choose between starting and stopping the service.
     */
    private Messenger serviceMessenger;

    /**
     * Built once in onCreate and reused for start, bind and stop; the start path adds the settings
     * extra to this same object.
     */
    private Intent serviceIntent;

    /**
     * True from a favorite press until its task's onPostExecute. While it is set both nearby
     * checks leave the button hidden, so the same point can't be saved twice by repeated presses.
     */
    private boolean favoriteInProgress = false;

    /**
     * Removing the old marker before adding the new one keeps a single marker on the map. When the
     * map isn't ready yet, no new marker is added.
     */
    private void moveMarker(LatLng pos) {
        if (marker != null) {
            marker.remove();
        }

        if (map != null) {
            marker = map.addMarker(new MarkerOptions().position(pos));
        }
    }

    /**
     * bindService is called with flags 0 throughout, so this connects only to a service that is
     * already running and never creates one itself.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.logInfo("onServiceConnected");
            // Wraps the binder so that later calls can send Messages to the service.
            serviceMessenger = new Messenger(service);
            // A connection means a session is running, so the button switches to pause; this also
            // covers a session that was started before the activity came back.
            playFab.setImageResource(R.drawable.ic_pause_white_24dp);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.logInfo("onServiceDisconnected");
            // Called when the connection to the service is lost. Clearing the messenger makes the
            // next play press take the start path.
            serviceMessenger = null;
        }
    };

    /**
     * Lists geocoder hits in a dialog. A null or empty list shows only the empty title. Picking a
     * row closes the dialog and centers the camera at zoom 14, but it doesn't place the marker or
     * select the point.
     */
    private void showSearchResults(List<Address> addressList) {
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.setContentView(R.layout.search_result_layout);
        RecyclerView result = dialog.findViewById(R.id.recyclerView);
        TextView emptyTV = dialog.findViewById(R.id.tvTitle);

        if (addressList != null && addressList.size() > 0) {
            result.setVisibility(View.VISIBLE);
            emptyTV.setVisibility(View.GONE);
            result.setLayoutManager(new LinearLayoutManager(this));
            result.setAdapter(new SearchResultAdapter(this, addressList, new SearchResultAdapter.ResultClickListener() {
                @Override
                public void onResultClick(Address item) {
                    dialog.dismiss();
                    if (map != null) {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(item.getLatitude(), item.getLongitude()), 14));
                    }
                }
            }));
        } else {
            result.setVisibility(View.GONE);
            emptyTV.setVisibility(View.VISIBLE);
        }
        dialog.show();
    }


    /**
     * Reads the type 1 entries on a background thread, then runs the nearby test on the UI thread.
     * It is called once from onCreate, so the test only acts if a marker already exists when the
     * read finishes.
     */
    private void loadSavedLocations() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                FavoritesDao favoritesDao = FavoritesDao.getInstance();
                // favorites is assigned here on the background thread and read in
                // onPostExecute and selectLocation on the UI thread.
                favorites = favoritesDao.getFavoritesByType(MainActivity.this, 1);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (marker != null) {
                    try {
                        // The button is hidden first and shown only after every favorite has been
                        // checked. The early return inside the loop leaves it hidden: with
                        // favorites at 500 and 120 from the marker, the 120 entry returns.
                        favoriteButton.setVisibility(View.GONE);
                        if (favorites != null && !favoriteInProgress) {
                            for (FavoriteItem item : favorites) {
                                double distance = LocationUtils.distanceMeters(item.latitude, item.longitude, marker.getPosition().latitude, marker.getPosition().longitude);
                                if (distance <= nearbyRadius) {
                                    return;
                                }
                            }
                            favoriteButton.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    /**
     * Makes latLng the current point. It saves the point for onMapReady to restore, moves the
     * marker, forwards the point to a running service, then runs the nearby test for the favorite
     * button.
     */
    private void selectLocation(LatLng latLng) {
        // Stored as strings because onMapReady parses them back with Double.parseDouble and uses
        // "0" as the fallback.
        SharedPrefs.savePref(this, "latitude", String.valueOf(latLng.latitude));
        SharedPrefs.savePref(this, "longitude", String.valueOf(latLng.longitude));

        // The marker has to move before the nearby test below, because that test measures from the
        // marker's position.
        sendLocationToService(latLng);

        favoriteButton.setVisibility(View.GONE);
        // Same nearby test as loadSavedLocations. marker is set by sendLocationToService above
        // once the map is ready; before that the button stays hidden.
        if (marker != null && favorites != null && !favoriteInProgress) {
            for (FavoriteItem item : favorites) {
                double distance = LocationUtils.distanceMeters(item.latitude, item.longitude, marker.getPosition().latitude, marker.getPosition().longitude);
                if (distance <= nearbyRadius) {
                    return;
                }
            }
            favoriteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a new dialog only when none is showing, so calls from onCreate and from the play
     * button don't stack dialogs.
     */
    private void showDeveloperModeGuide() {
        if (guideDialog == null || !guideDialog.isShowing()) {
            guideDialog = new Dialog(this, R.style.Theme_Dialog);
            guideDialog.setContentView(R.layout.dialog_guide_setting);

            TextView tvSettings = guideDialog.findViewById(R.id.tvOpenSettings);
            tvSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Opens the developer settings screen. If no activity handles that action,
                        // a toast with the guide text is shown instead, and the dialog closes in
                        // both cases.
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                    } catch (ActivityNotFoundException e) {
                        LogUtil.logInfo("Exception " + e.getMessage());
                        e.printStackTrace();
                        Toast.makeText(MainActivity.this, getString(R.string.text_guide_enable_developer_mode), Toast.LENGTH_LONG).show();
                    }
                    guideDialog.dismiss();
                }
            });

            guideDialog.show();
        }
    }

    /**
     * Moves the marker even when no service is bound. The message goes out only when
     * serviceMessenger exists, with what set to 7 and the coordinates in a Bundle under the keys
     * latitude and longitude.
     */
    private void sendLocationToService(LatLng latLng) {
        moveMarker(latLng);
        if (serviceMessenger != null) {
            Message msg = Message.obtain(null, 7, 0, 0);
            try {
                Bundle bundle = new Bundle();
                bundle.putDouble("latitude", latLng.latitude);
                bundle.putDouble("longitude", latLng.longitude);
                msg.setData(bundle);
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // On a failed send the marker has already moved, but the service keeps its old
                // point.
                e.printStackTrace();
            }
        }
    }

    /**
     * Registered in onStart for FakeGpsService.ACTION_LOCATION and unregistered in onStop, so the
     * marker follows reported points only while the activity is started.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // NaN is the default for a missing extra, so a broadcast that lacks either
                // coordinate is ignored. A valid one moves only the marker; the camera and the
                // saved prefs stay as they were.
                double latitude = intent.getDoubleExtra("latitude", Double.NaN);
                double longitude = intent.getDoubleExtra("longitude", Double.NaN);

                if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                    moveMap(latitude, longitude);
                }
            }
        }
    };

    /**
     * Posting the move keeps the marker change on the UI thread, whatever thread calls this
     * method.
     */
    public void moveMap(double latitude, double longitude) {
        LogUtil.logInfo("moveMap");
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LatLng pos = new LatLng(latitude, longitude);
                    moveMarker(pos);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logInfo("exception " + e.getMessage());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        LogUtil.logInfo("onMapReady");
        map = googleMap;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }

        map.getUiSettings().setZoomControlsEnabled(true);
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(final LatLng latLng) {
                if (latLng != null) {
                    selectLocation(latLng);
                }
            }
        });

        int mapType = SharedPrefs.loadPref(this, "map_type", GoogleMap.MAP_TYPE_NORMAL);
        map.setMapType(mapType);

        // Restores the last selected point. The fallbacks parse to 0, and a point with either
        // coordinate exactly 0 counts as none, so a first run leaves the camera at the map's
        // default. A restore moves the camera and the marker but sends nothing to the service.
        double lat = Double.parseDouble(SharedPrefs.loadPref(this, "latitude", "0"));
        double lng = Double.parseDouble(SharedPrefs.loadPref(this, "longitude", "0"));
        if (lat != 0 && lng != 0) {
            LatLng pos = new LatLng(lat, lng);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 14));
            moveMarker(pos);
        }
    }

    /**
     * Decides whether this app may supply mock locations. On M and later, only an app op mode of
     * MODE_ALLOWED gives true, and any exception gives false. On earlier versions it reads the
     * global secure setting mock_location and needs it to equal exactly "1".
     */
    public boolean isMockLocationAllowed() {
        boolean isMockLocation;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                AppOpsManager opsManager = (AppOpsManager) this.getSystemService(Context.APP_OPS_SERVICE);
                // The package name is passed literally. checkOp checks it against the uid, and a
                // mismatch ends in the catch below, which reads as not allowed.
                int mode = opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), "com.dravatro.flygpspro");
                LogUtil.logInfo("AppOpsManager op = " + mode);

                isMockLocation = (mode == AppOpsManager.MODE_ALLOWED);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.logInfo("exception " + e.getMessage());

                isMockLocation = false;
            }
        } else {
            isMockLocation = "1".equals(android.provider.Settings.Secure.getString(getContentResolver(), "mock_location"));
        }

        return isMockLocation;
    }

    /**
     * Handles results from the two screens this activity starts for a result, told apart by
     * request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == savePickRequest) {
            // Acts only on RESULT_OK with a loaded map and data present. The picked entry arrives
            // as a Serializable FavoriteItem under data_item_info.
            if (resultCode == Activity.RESULT_OK && map != null && data != null) {
                FavoriteItem item = (FavoriteItem) data.getSerializableExtra("data_item_info");
                if (item != null) {
                    LatLng pos = new LatLng(item.latitude, item.longitude);
                    // Moves the marker and updates a running service. Unlike selectLocation, it
                    // doesn't save the prefs or rerun the nearby test for the favorite button.
                    sendLocationToService(pos);
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 14));
                }
            }
        } else if (requestCode == settingsRequest) {
            // Reloads the map type on any result code, because the map_type pref is applied to the
            // map only here and in onMapReady.
            int mapType = SharedPrefs.loadPref(this, "map_type", GoogleMap.MAP_TYPE_NORMAL);
            if (map != null) {
                map.setMapType(mapType);
            }
        }
    }

    @Override
    public void onBackPressed() {
        LogUtil.logInfo("onBackPressed ");
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            boolean neverRate = SharedPrefs.loadPref(this, "never_rate", false);
            int rateDialogCountdown = SharedPrefs.loadPref(this, "rate_dialog_countdown", 0);

            LogUtil.logInfo("never " + neverRate);
            LogUtil.logInfo("rateDialogCountdown " + rateDialogCountdown);
            if (!neverRate) {
                // Example: with a count of 0, back saves 1 and exits; the next time, 1 becomes 2
                // and exits; the time after that, 2 resets to 0 and the dialog shows instead of
                // exiting.
                if (rateDialogCountdown == 2) {
                    SharedPrefs.savePref(this, "rate_dialog_countdown", 0);
                    if (exitRateDialog == null) {
                        exitRateDialog = new RateDialog(this);
                        // The listener is attached once, when the dialog is first built. Closing
                        // the dialog in any way finishes the activity, so that exit still happens.
                        exitRateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                    }
                    // Set before every show so that this dialog always offers the never option.
                    exitRateDialog.showNeverButton();
                    if (!exitRateDialog.isShowing()) {
                        exitRateDialog.show();
                    }
                } else {
                    rateDialogCountdown++;
                    SharedPrefs.savePref(this, "rate_dialog_countdown", rateDialogCountdown);
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab:
                // A null messenger means no session is connected, so this press starts one;
                // otherwise the else branch stops it.
                if (serviceMessenger == null) {
                    // Shows the guide when mock location isn't allowed and either the device lacks
                    // root or runs M or later. On M and later only the mock setting counts, while
                    // below M root alone is enough. Example: API 22 with root and mock off goes
                    // on; API 26 with root and mock off shows the guide.
                    if (!isMockLocationAllowed() && (!LocationUtils.hasRootPermission(this) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                        showDeveloperModeGuide();
                        LogUtil.logInfo("not enabled mock setting");
                    } else if (marker == null) {
                        Toast.makeText(this, getString(R.string.please_select_location_to_mock), Toast.LENGTH_LONG).show();
                    } else {
                        // Copies the marker and each stored option into one MockSettings. The
                        // defaults here, such as radius 100, move_distance 15, loop_time 500 and
                        // fake_option 1, apply when the pref has never been written.
                        final MockSettings settings = new MockSettings();
                        settings.autoWalk = SharedPrefs.loadPref(this, "auto_walk", false);
                        settings.latitude = marker.getPosition().latitude;
                        settings.longitude = marker.getPosition().longitude;
                        settings.showOverlay = SharedPrefs.loadPref(this, "show_overlay", true);
                        settings.fakeOption = SharedPrefs.loadPref(this, "fake_option", 1);
                        settings.overlayX = SharedPrefs.loadPref(this, "param_x", 0);
                        settings.overlayY = SharedPrefs.loadPref(this, "param_y", 0);
                        settings.radius = SharedPrefs.loadPref(this, "radius", 100);
                        settings.moveDistance = SharedPrefs.loadPref(this, "move_distance", 15);
                        settings.loopTime = SharedPrefs.loadPref(this, "loop_time", 500L);
                        settings.fakeSecurityMode = SharedPrefs.loadPref(this, "fake_security_mode", false);

                        serviceIntent.putExtra("location_settings", settings);
                        // startService runs the service on its own, apart from any binding.
                        // bindService with flags 0 then connects to it, and onServiceConnected
                        // fills serviceMessenger.
                        startService(serviceIntent);
                        bindService(serviceIntent, serviceConnection, 0);
                        // The icon changes now rather than waiting for the connection callback.
                        playFab.setImageResource(R.drawable.ic_pause_white_24dp);

                        // Records the started point as a history entry on a separate thread,
                        // because the geocoder lookup blocks. Any exception, including a geocoder
                        // IOException, drops the entry without telling the user.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Geocoder geocoder;
                                List<Address> addresses;
                                geocoder = new Geocoder(MainActivity.this, Locale.getDefault());

                                try {
                                    addresses = geocoder.getFromLocation(
                                            settings.latitude,
                                            settings.longitude, 1);

                                    // Fallbacks used when the geocoder returns no match, which
                                    // gives the name "unknown, unknown, unknown". With a match, a
                                    // null locality or country is skipped by the isEmpty checks
                                    // below, so an address line and a country alone give "line,
                                    // country".
                                    String addressTitle = "unknown";
                                    String cityTitle = "unknown";
                                    String countryTitle = "unknown";

                                    if (addresses != null && addresses.size() > 0) {
                                        addressTitle = addresses.get(0).getAddressLine(0);
                                        cityTitle = addresses.get(0).getLocality();
                                        countryTitle = addresses.get(0).getCountryName();
                                    }

                                    FavoriteItem history = new FavoriteItem();
                                    // The id and the time both come from the clock in
                                    // milliseconds.
                                    history.itemId = String.valueOf(System.currentTimeMillis());
                                    history.latitude = settings.latitude;
                                    history.longitude = settings.longitude;

                                    history.name = addressTitle;
                                    if (!TextUtils.isEmpty(cityTitle)) {
                                        history.name += ", " + cityTitle;
                                    }
                                    if (!TextUtils.isEmpty(countryTitle)) {
                                        history.name += ", " + countryTitle;
                                    }
                                    history.time = System.currentTimeMillis();
                                    // Type 0 marks history and type 1 marks favorites, matching
                                    // the data_type extras that the drawer passes to SaveActivity.
                                    history.type = 0;
                                    FavoritesDao favoritesDao = FavoritesDao.getInstance();
                                    ArrayList<FavoriteItem> locationHistories = favoritesDao.getFavoritesByType(MainActivity.this, 0);

                                    // keep at most 100 history entries
                                    if (locationHistories != null && locationHistories.size() == 100) {
                                        // Deletes whatever sits at index 99 in the order
                                        // FavoritesDao returns, before the save, so a full list
                                        // stays at 100 entries.
                                        FavoriteItem lastItem = locationHistories.get(99);
                                        favoritesDao.deleteFavorite(MainActivity.this, lastItem.itemId);
                                    }
                                    favoritesDao.saveFavorite(MainActivity.this, history);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                        // With close_when_start set, the activity finishes right after starting;
                        // the service was started as well as bound, so it isn't tied to this
                        // activity staying open.
                        boolean minimize = SharedPrefs.loadPref(this, "close_when_start", false);
                        if (minimize) {
                            finish();
                        }
                    }
                } else {
                    // Sends what 1 to the running service. If the send fails, stopService stops
                    // the service directly instead.
                    Message msg = Message.obtain(null, 1, 0, 0);
                    try {
                        serviceMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        stopService(serviceIntent);
                        LogUtil.logInfo("RemoteException " + e.getMessage());
                    }
                    playFab.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                    // The service stops itself on what 1; without this the next press would
                    // message the stopped service instead of starting it again.
                    serviceMessenger = null;
                }
                break;
            case R.id.favorite:
                // Saves the marker's point as a type 1 entry. The coordinates are copied into
                // finals first, so the task saves the point as it was at the press even if the
                // marker moves while the lookup runs.
                if (marker != null) {
                    favoriteInProgress = true;
                    final double latitude = marker.getPosition().latitude;
                    final double longitude = marker.getPosition().longitude;
                    // Hidden at once; favoriteInProgress keeps the nearby checks from showing it
                    // again until the task ends.
                    favoriteButton.setVisibility(View.GONE);

                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            Geocoder geocoder = new Geocoder(MainActivity.this, Locale.getDefault());

                            try {
                                List<Address> addresses = geocoder.getFromLocation(
                                        latitude,
                                        longitude, 1);
                                String addressTitle = "unknown";
                                String cityTitle = "unknown";
                                String countryTitle = "unknown";
                                if (addresses != null && addresses.size() > 0) {
                                    addressTitle = addresses.get(0).getAddressLine(0);
                                    cityTitle = addresses.get(0).getLocality();
                                    countryTitle = addresses.get(0).getCountryName();
                                }

                                FavoriteItem favoriteItem = new FavoriteItem();
                                favoriteItem.itemId = String.valueOf(System.currentTimeMillis());
                                favoriteItem.latitude = latitude;
                                favoriteItem.longitude = longitude;

                                // Builds the name the same way as the history entry: address line,
                                // then locality and country when they aren't empty.
                                favoriteItem.name = addressTitle;
                                if (!TextUtils.isEmpty(cityTitle)) {
                                    favoriteItem.name += ", " + cityTitle;
                                }
                                if (!TextUtils.isEmpty(countryTitle)) {
                                    favoriteItem.name += ", " + countryTitle;
                                }
                                favoriteItem.time = System.currentTimeMillis();
                                favoriteItem.type = 1;

                                FavoritesDao favoritesDao = FavoritesDao.getInstance();
                                favoritesDao.saveFavorite(MainActivity.this, favoriteItem);
                                // Appending keeps the in-memory list in step with the DAO, so the
                                // nearby test keeps the button hidden at this point afterwards.
                                // This add runs on the background thread.
                                if (favorites != null) {
                                    favorites.add(favoriteItem);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // On failure, a toast and the restored button are posted to the UI
                                // thread so the user can try again.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Toast.makeText(MainActivity.this, getString(R.string.favorite_coordinate_fail), Toast.LENGTH_LONG).show();
                                            favoriteButton.setVisibility(View.VISIBLE);
                                        } catch (Exception exception) {
                                            exception.printStackTrace();
                                        }
                                    }
                                });
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // Cleared after both success and failure, so later nearby checks can
                            // show the button again.
                            favoriteInProgress = false;
                        }
                    }.execute();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_main_layout);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        drawerLayout = findViewById(R.id.drawerLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);

        // Reset on each create, so a new instance never starts with the nearby checks suppressed.
        favoriteInProgress = false;
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView(0);
        TextView tvVersion = headerView.findViewById(R.id.tvVersion);

        // Shows the installed version name in the drawer header; if the package lookup fails, the
        // unknown string is shown instead.
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), 0);
            String version = info.versionName;
            tvVersion.setText(getString(R.string.version_sbody, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            tvVersion.setText(getString(R.string.unknown));
        }

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.empty, R.string.empty);
        drawerLayout.addDrawerListener(toggle);
        // Lets the drawer's children take focus before the drawer layout itself.
        drawerLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        toggle.syncState();

        playFab = findViewById(R.id.fab);
        favoriteButton = findViewById(R.id.favorite);
        favoriteButton.setOnClickListener(this);

        playFab.setOnClickListener(this);
        // Must exist before onStart, which binds with it, and before any play press.
        serviceIntent = new Intent(MainActivity.this, FakeGpsService.class);

        // Uses the same condition as the play button, so the guide appears at launch whenever a
        // start would be refused.
        if (!isMockLocationAllowed() && (!LocationUtils.hasRootPermission(this) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            showDeveloperModeGuide();
        }
        // getMapAsync calls onMapReady later on the UI thread; loadSavedLocations then starts its
        // own background read straight away.
        mapFragment.getMapAsync(this);
        loadSavedLocations();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and later, opens the system screen for drawing over other apps when that isn't
            // yet allowed; the activity carries on without waiting for an answer.
            if (!Settings.canDrawOverlays(this)) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            }
        }

        // Collects only the location permissions not yet granted. Nothing is requested when both
        // are held, and request code 12 is matched in onRequestPermissionsResult.
        ArrayList<String> permissions = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        String[] requests;
        if (!permissions.isEmpty()) {
            requests = new String[permissions.size()];
            for (int i = 0; i < requests.length; i++) {
                requests[i] = permissions.get(i);
            }
            ActivityCompat.requestPermissions(this, requests, 12);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem actionMenuItem = menu.findItem(R.id.action_search);
        SearchView search = (SearchView) actionMenuItem.getActionView();
        search.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // An empty query does nothing. Otherwise it runs a place-name geocode for up to
                // 100 matches on a background thread, with a progress dialog that can't be
                // cancelled showing meanwhile.
                if (!TextUtils.isEmpty(query)) {
                    AsyncTask<Void, Void, List<Address>> task = new AsyncTask<Void, Void, List<Address>>() {
                        @Override
                        protected List<Address> doInBackground(Void... params) {
                            List<Address> addressList = null;
                            try {
                                Geocoder geocoder = new Geocoder(MainActivity.this);
                                addressList = geocoder.getFromLocationName(query, 100);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            return addressList;
                        }

                        @Override
                        protected void onPostExecute(List<Address> addressList) {
                            super.onPostExecute(addressList);
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            try {
                                // Any exception while building the result dialog is logged, so a
                                // failed display doesn't crash the search.
                                showSearchResults(addressList);
                            } catch (Exception e) {
                                LogUtil.logDebug("Exception " + e.getMessage());
                                e.printStackTrace();
                            }
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            progressDialog = new Dialog(MainActivity.this);
                            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            progressDialog.setCancelable(false);
                            progressDialog.setContentView(R.layout.progress_dialog);
                            progressDialog.getWindow().setBackgroundDrawable(
                                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
                            progressDialog.show();
                        }
                    };

                    task.execute();
                }

                // Returning false lets the SearchView carry out its default submit action as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Favorites and history open the same SaveActivity, told apart by data_type 1 or 0, and
        // both report back under savePickRequest.
        if (id == R.id.nav_favorite) {
            Intent favoriteIntent = new Intent(MainActivity.this, SaveActivity.class);
            favoriteIntent.putExtra("data_type", 1);
            startActivityForResult(favoriteIntent, savePickRequest);
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (id == R.id.nav_history) {
            Intent historyIntent = new Intent(MainActivity.this, SaveActivity.class);
            historyIntent.putExtra("data_type", 0);
            startActivityForResult(historyIntent, savePickRequest);
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (id == R.id.nav_settings) {
            Intent settingIntent = new Intent(this, SettingActivity.class);
            // Started for a result so that onActivityResult reapplies the map type when the user
            // comes back.
            startActivityForResult(settingIntent, settingsRequest);
        } else if (id == R.id.nav_QA) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://faq.example/")));
        } else if (id == R.id.nav_more_app) {
            try {
                // Tries the store app's URI first; when no activity handles it, the same page
                // opens in a browser.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=DEVELOPER_ID")));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
            }
        } else if (id == R.id.privacy_policy) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/home")));
        } else if (id == R.id.nav_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_description, "https://play.google.com/store/apps/details?id=com.dravatro.flygpspro"));
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
        } else if (id == R.id.nav_rate) {
            if (rateDialog == null) {
                rateDialog = new RateDialog(this);
            }
            // Hidden here, so the never option is offered only on the back-press dialog.
            rateDialog.hideNeverButton();
            if (!rateDialog.isShowing()) {
                rateDialog.show();
            }
        } else if (id == R.id.nav_contact_us) {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("message/rfc822");
            String[] addresses = new String[]{
                    "support@mail.example"
            };
            email.putExtra(Intent.EXTRA_EMAIL, addresses);

            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            try {
                // Wrapped in a chooser; if no activity can send the message, a short toast is
                // shown instead.
                startActivity(Intent.createChooser(email, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.follow_us_on_facebook) {
            startActivity(LocationUtils.getFacebookIntent(this));
        }

        // Closes the drawer for every item. Returning true marks the item as handled and shows it
        // as selected.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_search:
                // search event handled by SearchView OnQueryTextListener
                return true;
            case R.id.action_input:
                // Builds a new input dialog only when none is showing. When one is already open,
                // the case falls through to break and the superclass handles the item.
                if ((inputDialog == null || !inputDialog.isShowing())) {
                    inputDialog = new Dialog(this, R.style.Theme_Dialog);
                    inputDialog.setContentView(R.layout.dialog_input_location);
                    final EditText latEdt = inputDialog.findViewById(R.id.edtLat);
                    final EditText lngEdt = inputDialog.findViewById(R.id.edtLng);
                    TextView tvOk = inputDialog.findViewById(R.id.tvOk);

                    TextView tvCancel = inputDialog.findViewById(R.id.tvCancel);
                    tvCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            inputDialog.dismiss();
                        }
                    });

                    tvOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String lat = latEdt.getText().toString();
                            String lng = lngEdt.getText().toString();

                            // Both fields are required. Empty input, or input that is no number
                            // such as a lone sign or dot, shows a toast and keeps the dialog open.
                            if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lng)) {
                                Toast.makeText(MainActivity.this, getString(R.string.please_input_latitude_and_longitude), Toast.LENGTH_LONG).show();
                            } else {
                                LatLng latLng;
                                try {
                                    // Both strings are parsed inside one try, so a bad value in
                                    // either field is caught by the same handler.
                                    latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                                } catch (NumberFormatException e) {
                                    Toast.makeText(MainActivity.this, getString(R.string.please_input_latitude_and_longitude), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // Goes through selectLocation, so a typed point is saved, sent and
                                // checked just like a map tap, and also centers the camera at zoom
                                // 14, which a tap does not.
                                selectLocation(latLng);
                                if (map != null) {
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
                                }
                                inputDialog.dismiss();
                            }
                        }
                    });
                    inputDialog.show();
                    return true;
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 12) {
            if (map != null &&
                    (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                map.setMyLocationEnabled(true);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(serviceIntent, serviceConnection, 0);
        registerReceiver(locationReceiver, new IntentFilter(FakeGpsService.ACTION_LOCATION));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(serviceConnection);
        unregisterReceiver(locationReceiver);
    }
}
