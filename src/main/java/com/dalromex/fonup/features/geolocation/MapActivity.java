/*
 * Shows a Google map that either displays markers passed in the intent or, when launched to pick a
 * location, lets the user place one marker by tapping, long pressing, choosing a searched address
 * or using the device location, and then returns it. onCreate runs initMap, which checks Play
 * services, wires the views, reads the intent extras and then registers map listeners. Typed text
 * reaches GeocoderTask through a debounced Handler message, and the results fill the suggestion
 * adapter. Each new marker starts a background reverse-geocoding task that later fills its
 * snippet. mMarkers tracks placed markers and drives the send button; onPause drops listeners and
 * onResume restores them.
 */
package com.dalromex.fonup.features.geolocation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.util.StringUtils;
import com.dalromex.fonup.widget.AutoAlphaImageButton;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MapActivity extends FragmentActivity implements IGeolocationListener, GoogleMap.OnMapClickListener,
        GoogleMap.OnMyLocationChangeListener {

    public static final String RESULT_MARKERS = "marker_result";
    /**
     * Extra holding the list of VippieMark to draw when the activity opens.
     */
    public static final String INTENT_MARKERS_RECEIVED = "intent_received_markers";
    /**
     * Float zoom level: read from the incoming intent and written back into the result.
     */
    public static final String INTENT_RECEIVED_ZOOM = "intent_zoom";
    /**
     * Read as a boolean flag from the incoming intent, and used again as the key for the returned
     * VippieMark list.
     */
    public static final String INTENT_MARKERS_TO_SEND = "intent_markers";

    /**
     * Wait in milliseconds between the camera reaching the user's location and the marker being
     * placed there.
     */
    protected static final long MSG_MY_LOCATION_DELAY = 1000;
    protected static final int MSG_ADD_MARKER_ON_MY_LOCATION = 0;
    protected static final int MSG_SEARCH_FOR_LOCATION = 1;

    private FragmentManager fm;
    private GeolocationManager geoMgr;
    private Context mContext;
    private GoogleMap mMap;
    private Fragment mapFragment;

    private AutoCompleteTextView autocompleteTextView;
    private AutoAddresCompleteAdapter autoCompleteAdapter;

    protected String mCurrentInputSearch;

    /**
     * Markers built from the incoming intent, in list order. Stays null until putMarkersOnMap adds
     * one; the first entry is the camera target when a zoom is supplied.
     */
    private LinkedList<Marker> receivedMarkers;

    private AutoAlphaImageButton sendButton;
    private ImageButton searchButton;
    private ImageButton getUserLocationBtn;

    /**
     * Maps each placed marker to whether its info window is treated as open. Its put and remove
     * also switch the send button on and off.
     */
    private MarkerHashMap<Marker, Boolean> mMarkers;
    private EditMarkerTitleFragment editTitleFragment;

    /**
     * True only when the incoming intent's INTENT_MARKERS_TO_SEND boolean is true; it gates the
     * editing listeners and the automatic marker at the user's location.
     */
    private boolean startForResult = false;

    /**
     * Built on the activity's main thread, so messages are handled there. Message 0 carries a
     * LatLng and message 1 carries the search text.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ADD_MARKER_ON_MY_LOCATION: {
                // Only pick mode drops a marker at the user's location; in view-only mode the
                // camera just moves there.
                if (startForResult) {
                    addNewMarkerAtPositionAndClearOld((LatLng) msg.obj);
                }
                break;
            }
            case MSG_SEARCH_FOR_LOCATION:
                GeocoderTask geoTask = new GeocoderTask();
                // msg.obj may be the live Editable of the text view, so its text is read at this
                // moment rather than when the message was queued.
                geoTask.execute(msg.obj.toString());
                break;

            default:
                break;
            }
            return true;
        }
    });

    /**
     * Set after a suggestion is picked, so a geocoder result that arrives later closes the list
     * instead of reopening it. Each new search clears it again.
     */
    private boolean disableDropdown = false;
    /**
     * True after a pause that found a map. onResume then knows the listeners need setting again.
     */
    private boolean listenersRemoved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_activity);
        mContext = this;
        initMap();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Puts back the listeners that onPause removed (initMap set them for the first resume). The
        // one-shot my-location listener stays off until the location button arms it again.
        if (listenersRemoved) {
            setMapListeners();
            mMap.setOnMyLocationChangeListener(null);
        }
    }

    /**
     * When Play services are missing, nothing is set up and the error dialog finishes the activity
     * on cancel. initUI must run first because it creates mMap and mMarkers. extractDataFromBundle
     * must come before setMapListeners, which checks startForResult.
     */
    private void initMap() {
        if (areGoogleServicesOk()) {
            initUI();

            searchButton = (ImageButton) findViewById(R.id.map_acitivty_search_btn);
            getUserLocationBtn = (ImageButton) findViewById(R.id.map_activity_mymapLocationButton);
            autocompleteTextView = (AutoCompleteTextView) findViewById(R.id.map_activity_autocomplete_tv);

            autocompleteTextView
                    .setAdapter(autoCompleteAdapter = new AutoAddresCompleteAdapter(this, R.layout.map_auto_complete_row));
            // The view offers suggestions only from six typed characters, while afterTextChanged
            // already starts searches from three.
            autocompleteTextView.setThreshold(6);

            sendButton = (AutoAlphaImageButton) findViewById(R.id.map_goButton);
            // Stays disabled until MarkerHashMap.put records a marker.
            sendButton.setEnabled(false);

            forceHideKeyboard();

            // Arms the one-shot location listener; onMyLocationChange unregisters itself after the
            // first fix, so the camera jumps to the user once.
            mMap.setOnMyLocationChangeListener(this);
            mMap.setMyLocationEnabled(true);

            setListeners();

            extractDataFromBundle();

            setMapListeners();
        }
    }

    private void forceHideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(autocompleteTextView.getWindowToken(), 0);
    }

    /**
     * Expects the intent to carry extras. If INTENT_RECEIVED_ZOOM is present together with
     * markers, the camera centres on the first received marker at that zoom.
     */
    private void extractDataFromBundle() {
        Bundle bundle = getIntent().getExtras();

        startForResult = getIntent().getExtras().getBoolean(INTENT_MARKERS_TO_SEND, false);

        // In view-only mode there is nothing to return, so the send button is removed from the
        // layout.
        if (!startForResult) {
            sendButton.setVisibility(View.GONE);
        }

        if (bundle.containsKey(INTENT_MARKERS_RECEIVED)) {
            @SuppressWarnings("unchecked")
            List<VippieMark> vippieMarks = (List<VippieMark>) bundle.get(INTENT_MARKERS_RECEIVED);
            putMarkersOnMap(vippieMarks);

            if (bundle.containsKey(INTENT_RECEIVED_ZOOM)) {
                float zoom = bundle.getFloat(INTENT_RECEIVED_ZOOM);
                Marker marker = receivedMarkers.get(0);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoom));
            }
        }
    }

    /**
     * Received markers use the purple icon, while markers placed here use orange. They are kept in
     * receivedMarkers, not in mMarkers, so they never enable the send button.
     */
    private void putMarkersOnMap(List<VippieMark> vippieMarks) {
        for (VippieMark vMarker : vippieMarks) {

            // Text that StringUtils.isNullOrEmpty rejects becomes a single space, so every
            // received marker gets a non-empty title.
            String s = (StringUtils.isNullOrEmpty(vMarker.getText().toString())) ? " " : vMarker.getText().toString();

            Marker marker = mMap.addMarker(new MarkerOptions().title(s)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_purple))
                    .position(vMarker.getLatLng()));

            askForAddresForMarker(marker);
            if (receivedMarkers == null) {
                receivedMarkers = new LinkedList<Marker>();
            }
            receivedMarkers.add(marker);
        }
    }

    private void setListeners() {
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // start search task;
                mHandler.removeMessages(MSG_SEARCH_FOR_LOCATION);
                Message msg = mHandler.obtainMessage(MSG_SEARCH_FOR_LOCATION, autocompleteTextView.getText());
                mHandler.sendMessageDelayed(msg, 0);
                disableDropdown = false;

            }
        });

        // Re-arms the one-shot location listener, so each press moves the camera to the next
        // location fix.
        getUserLocationBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                forceHideKeyboard();
                mMap.setOnMyLocationChangeListener(MapActivity.this);
                mMap.setMyLocationEnabled(true);
            }
        });

        autocompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                forceHideKeyboard();
                Address address = autoCompleteAdapter.getAddres(position);
                // Remembering the chosen text lets afterTextChanged see it unchanged when the view
                // fills it in, so that fill does not start another search.
                mCurrentInputSearch = autoCompleteAdapter.getItem(position);
                final LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());

                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng) // Sets
                                                                                            // the
                                                                                            // center
                                                                                            // of
                                                                                            // the
                                                                                            // map
                                                                                            // to
                                                                                            // location
                                                                                            // user
                        .zoom(15) // Sets the zoom
                        .build(); // Creates a CameraPosition from the builder

                autocompleteTextView.clearFocus();

                // The marker is placed only when the camera animation finishes, in either mode; a
                // cancelled animation places nothing.
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {

                    @Override
                    public void onFinish() {
                        addNewMarkerAtPositionAndClearOld(latLng);
                    }

                    @Override
                    public void onCancel() {
                        // do nothing
                    }
                });

                // Stops a pending geocoder result from reopening the list that is being closed
                // here.
                disableDropdown = true;
                autocompleteTextView.dismissDropDown();
            }
        });

        autocompleteTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d("xxx afterTextChanged");
                // Debounce: each edit longer than two characters replaces the queued search with
                // one 700 ms later. Typing "Par" then "Pari" within 700 ms thus sends only "Pari".
                // Shorter or unchanged text closes and empties the suggestions.
                if (s.length() > 2 && !s.toString().equals(mCurrentInputSearch)) {
                    mHandler.removeMessages(MSG_SEARCH_FOR_LOCATION);
                    Message msg = mHandler.obtainMessage(MSG_SEARCH_FOR_LOCATION, s);
                    mHandler.sendMessageDelayed(msg, 700);
                    disableDropdown = false;
                } else {
                    autocompleteTextView.dismissDropDown();
                    autoCompleteAdapter.clear();
                }
            }
        });

        // One inflated layout is reused for every marker. getInfoWindow returns the whole window,
        // so the map never asks getInfoContents.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            private final FrameLayout window = (FrameLayout) MapActivity.this.getLayoutInflater().inflate(
                    R.layout.map_marker, null);

            @Override
            public View getInfoWindow(Marker marker) {
                TextView titleEdit = (TextView) window.findViewById(R.id.map_title);
                TextView addresText = (TextView) window.findViewById(R.id.map_address);

                String title = marker.getTitle();
                if (title != null) {
                    titleEdit.setText(title);
                }

                String address = marker.getSnippet();
                if (address != null) {
                    addresText.setText(address);
                }

                return (window);
            }

            @Override
            public View getInfoContents(Marker marker) {
                return (null);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                Bundle bundle = new Bundle();
                LinkedList<VippieMark> result = new LinkedList<VippieMark>();
                // Every marker in mMarkers is returned, together with the current camera zoom;
                // HashMap gives them no fixed order.
                for (Marker m : mMarkers.keySet()) {
                    result.add(new VippieMark(m));
                }
                returnIntent.putExtra(INTENT_MARKERS_TO_SEND, result);
                returnIntent.putExtra(INTENT_RECEIVED_ZOOM, mMap.getCameraPosition().zoom);
                setResult(RESULT_OK, returnIntent);
                Log.d("xxxA maps zoom on finish=" + mMap.getCameraPosition().zoom);
                MapActivity.this.finish();
            }
        });

    }

    private void initUI() {
        // Must exist before sendButton handlers run, since map edits go through it.
        mMarkers = new MarkerHashMap<Marker, Boolean>();

        fm = getSupportFragmentManager();
        geoMgr = VippieApplication.getFeaturesManager().getGeolocationManager();
        editTitleFragment = (EditMarkerTitleFragment) fm
                .findFragmentById(R.id.map_editTitle);
        FragmentTransaction ft = fm.beginTransaction();
        ft.show(editTitleFragment);
        ft.commit();

        mapFragment = fm.findFragmentById(R.id.map);
        mMap = ((SupportMapFragment) mapFragment).getMap();
        // The built-in location button is hidden because getUserLocationBtn takes over that role.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
    }

    /**
     * Drops an orange marker from above the top of the screen onto finishPoint with a bounce,
     * re-posting itself on mHandler each frame. Map clicks are ignored until the drop ends.
     */
    private Marker animateMarker(final LatLng finishPoint) {

        final Marker marker = mMap.addMarker(new MarkerOptions().position(finishPoint).icon(
                BitmapDescriptorFactory.fromResource(R.drawable.map_marker_orange)));

        askForAddresForMarker(marker);

        // Remove listener in order to not flood by click events
        mMap.setOnMapClickListener(null);

        final long start = SystemClock.uptimeMillis();

        final Projection proj = mMap.getProjection();
        Point startPoint = proj.toScreenLocation(finishPoint);
        long duration = 3000;
        long minDuration = 1500;

        //scale the duration as a proportion of the distance to top of the screen
        int maxHeight = getWindowManager().getDefaultDisplay().getHeight();
        // Duration scales with the marker's screen height: on a 1600 px screen, y = 1200 gives
        // 3000 × 0.75 = 2250 ms, while y = 400 gives 750 ms, raised to the 1500 ms floor.
        duration = Math.round(duration * ((double) startPoint.y / maxHeight));
        if (duration < minDuration) {
            duration = minDuration;
        }

        // push marker off screen to the top
        startPoint.offset(0, -startPoint.y - 50);
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);

        final Interpolator interpolator = new BounceInterpolator();
        marker.showInfoWindow();

        System.out.println("Start is " + start);
        final long animDuration = duration;
        final MapActivity activity = this;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // Bounced progress t blends the start and finish coordinates linearly: t = 0 is
                // the off-screen start and t = 1 is the target.
                float t = interpolator.getInterpolation((float) elapsed / animDuration);
                double lng = t * finishPoint.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * finishPoint.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                marker.setVisible(true);
                Log.d("Delay is = " + elapsed + " for t: " + t + "anim duration: " + animDuration);
                // Repeats about every 16 ms while t is at most 1. Once t exceeds 1, the click
                // listener is restored.
                if (t <= 1.0) {
                    // Post again 16ms later.
                    mHandler.postDelayed(this, 16);
                } else {
                    // Animation is over. Let the user click again :)
                    mMap.setOnMapClickListener(activity);
                }
            }
        });
        return marker;
    }

    private void setStartCameraOn(Location lastLocation) {
        if (lastLocation != null) {
            // Centres on the last location at zoom 5; a null location leaves the camera alone.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 5));
        }
    }

    private boolean areGoogleServicesOk() {
        boolean available = true;
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        // Any code other than 0 means Play services cannot be used. The library's error dialog is
        // shown, and cancelling it closes the activity.
        if (errorCode != 0) {
            Log.e("Is google play services available: " + errorCode);
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, 1,
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            MapActivity.this.finish();
                        }
                    });
            dialog.show();
            available = false;
        }
        return available;
    }

    /**
     * The snippet is filled in later by SetAddressToMarkerAsyncTask; the caller does not wait for
     * it.
     */
    private void askForAddresForMarker(Marker marker) {
        SetAddressToMarkerAsyncTask task = new SetAddressToMarkerAsyncTask();
        task.setMarker(marker);
        task.execute();
    }

    /**
     * The geolocation listener is registered in both modes, but the editing listeners only in pick
     * mode. onResume calls this again and then removes the location listener registered here.
     */
    private void setMapListeners() {
        geoMgr.addListener(this);

        if (startForResult) { // we are starting activity to choose location

            mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

                @Override
                public void onMapLongClick(LatLng point) {
                    // A long press places a marker just as a single tap does.
                    handleSetMarkerToPoint(point);
                }
            });

            mMap.setOnMyLocationChangeListener(this);

            mMap.setOnMapClickListener(this);

            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition position) {
                }
            });

            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                @Override
                public void onInfoWindowClick(final Marker marker) {
                    if (mMarkers == null) {
                        Log.e("Marker shouldn't be null!");
                        mMarkers = new MarkerHashMap<Marker, Boolean>();
                    }

                    // Flips the marker's open flag, makes it the fragment's active marker and pans
                    // so the marker sits lower on screen. The keyboard opens only once the pan
                    // finishes.
                    boolean isInfoWindowVisiable = mMarkers.get(marker);
                    mMarkers.put(marker, !isInfoWindowVisiable);
                    editTitleFragment.setActiveMarker(marker);

                    LatLng markerPos = marker.getPosition();
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(fixPositionToFitMarkerOnScreen(markerPos)),
                            new GoogleMap.CancelableCallback() {

                                @Override
                                public void onFinish() {
                                    editTitleFragment.showKeyboardOnEditText();
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                }
            });

            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {
                    editTitleFragment.setActiveMarker(marker);
                    mMarkers.put(marker, true);
                    if (StringUtils.isNullOrEmpty(marker.getSnippet())) {
                        askForAddresForMarker(marker);
                    }
                    // Returning false keeps the map's default response to a marker tap.
                    return false;
                }
            });

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners are dropped on every pause, including the geolocation listener; onResume sets
        // them again.
        removeMapListeners();
        // Remains false when the map was never created, so onResume will not touch a null mMap.
        listenersRemoved = mMap != null;
    }

    /**
     * Moves the screen point up by the margin and converts it back. Centring there leaves the
     * marker that many pixels below the centre.
     */
    private LatLng fixPositionToFitMarkerOnScreen(LatLng pos) {
        Projection proj = mMap.getProjection();
        Point screenPoint = proj.toScreenLocation(pos);
        int topMarginPx = getResources().getDimensionPixelSize(R.dimen.map_top_margin_for_marker_in_edit_mode);
        screenPoint.y -= topMarginPx;
        return proj.fromScreenLocation(screenPoint);
    }

    /**
     * Null checks cover pauses after initMap gave up. The marker-click and camera-change listeners
     * are left registered.
     */
    private void removeMapListeners() {
        if (geoMgr != null) {
            geoMgr.removeListener(this);
        }
        if (mMap != null) {
            mMap.setOnMapLongClickListener(null);
            mMap.setOnMyLocationChangeListener(null);
            mMap.setOnMapClickListener(null);
            mMap.setOnInfoWindowClickListener(null);
        }
    }

    private void toggleFragmentShowHide(Fragment f) {
        toggleFragmentShowHide(f, 2);
    }

    // 0-hide, 1-show, 2-toggle
    public void toggleFragmentShowHide(Fragment f, int opt) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

        switch (opt) {
        case 0: {
            if (!f.isHidden()) {
                ft.hide(f);
            }
            break;
        }
        case 1: {
            if (f.isHidden()) {
                ft.show(f);
            }
            break;
        }
        case 2:
            if (f.isHidden()) {
                ft.show(f);
            } else {
                ft.hide(f);
            }
            break;
        }
        ft.commit();
    }

    /**
     * Returns the newer of the network and GPS fixes, or null if both are null. Equal times go to
     * the network fix; for example, both at 1000 returns the network one.
     */
    private Location getLastLocation() {
        Location net = geoMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location gps = geoMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (net != null) {
            if (gps == null) {
                gps = net;
            } else {
                long getTimeGPS = gps.getTime();
                long getTimeNet = net.getTime();

                if (getTimeGPS - getTimeNet <= 0) {
                    gps = net;
                }
            }
        }

        return gps;
    }

    @Override
    public void onLocationReceived(Location location) {
        Log.d("xxxA Your location is=" + location.toString());
    }

    @Override
    public void onMapClick(LatLng point) { // handles setting marker on map by single click
        handleSetMarkerToPoint(point);
    }

    /**
     * Closes any open info windows and clears their flags before the single marker is replaced.
     */
    private void handleSetMarkerToPoint(LatLng point) { // handles setting marker on map
        for (Marker m : mMarkers.keySet()) {
            if (mMarkers.get(m)) {
                mMarkers.put(m, false);
                m.hideInfoWindow(); // hiding marker with opened window
            }
        }
        addNewMarkerAtPositionAndClearOld(point);
    }

    /**
     * Keeps only one placed marker. The fragment's title is read before mMap.clear() deletes every
     * marker, received ones included, and is then given to the new marker. HashMap.clear is not
     * overridden, so the send button stays enabled.
     */
    private Marker addNewMarkerAtPositionAndClearOld(LatLng point) {
        // Save text from marker info window
        String title = "";
        title = editTitleFragment.getActiveText(); // taking title from textEditor
                                                   // which will be lost after clearing
                                                   // old markers

        mMap.clear();
        mMarkers.clear();

        // Add new marker on map
        Marker marker = noanimateMarker(point);
        marker.setTitle(title);
        mMarkers.put(marker, true);
        Log.i("xxxM addNewMarker Marker window = " + marker.isInfoWindowShown());

        forceHideKeyboard();

        return marker;
    }

    /**
     * Shows the info window at once with no address yet. The reverse-geocode task later sets the
     * snippet and redraws the open window.
     */
    private Marker noanimateMarker(final LatLng point) {
        final Marker marker = mMap.addMarker(new MarkerOptions().position(point).icon(
                BitmapDescriptorFactory.fromResource(R.drawable.map_marker_orange)));
        askForAddresForMarker(marker);
        marker.showInfoWindow();
        return marker;
    }

    /**
     * Runs on the background thread of SetAddressToMarkerAsyncTask. Address lines are joined with
     * ", ": a maximum index of 2 gives "line0, line1, line2", while −1, no result or an
     * IOException gives "".
     */
    private String getAddress(LatLng point) {
        String result = "";
        try {
            Geocoder geocode = new Geocoder(mContext);
            List<Address> addresses = geocode.getFromLocation(point.latitude, point.longitude, 1);
            if (addresses == null || addresses.isEmpty()) {
                return result;
            }
            Address address = addresses.get(0);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < address.getMaxAddressLineIndex(); i++) {
                sb.append(address.getAddressLine(i) + ", ");
            }
            if (address.getMaxAddressLineIndex() >= 0) {
                sb.append(address.getAddressLine(address.getMaxAddressLineIndex()));
            }
            result = sb.toString();
        } catch (IOException e) {
            Log.w("Error in taking address from location", e);
        }
        return result;
    }

    /**
     * Zooms to 17 over two seconds, then queues the marker message one second later. Clearing the
     * listener right away makes only the first fix act; a cancelled animation queues nothing.
     */
    @Override
    public void onMyLocationChange(final Location location) {
        Log.d("xxxMap LocationChanged!");
        final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17), 2000, new GoogleMap.CancelableCallback() {

            @Override
            public void onFinish() {
                Message msg = Message.obtain(mHandler, MSG_ADD_MARKER_ON_MY_LOCATION, latLng);
                mHandler.sendMessageDelayed(msg, MSG_MY_LOCATION_DELAY);
            }

            @Override
            public void onCancel() {
                // do nothing
            }
        });
        mMap.setOnMyLocationChangeListener(null);
    }

    /**
     * Forward-geocodes the text into at most three addresses, off the main thread. An IOException
     * yields null, which onPostExecute reports with a toast.
     */
    private class GeocoderTask extends AsyncTask<String, Void, List<Address>> {

        @Override
        protected List<Address> doInBackground(String... locationName) {
            Geocoder geocoder = new Geocoder(getBaseContext());
            List<Address> addresses = null;

            try {
                addresses = geocoder.getFromLocationName(locationName[0], 3);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            if (addresses == null || addresses.size() == 0) {
                Toast.makeText(getBaseContext(), "No Location found", Toast.LENGTH_SHORT).show();
                return;
            }
            // New results replace the old ones. The list opens unless a suggestion has just been
            // chosen.
            autoCompleteAdapter.setEntries(addresses);
            if (!disableDropdown) {
                autocompleteTextView.showDropDown();
            } else {
                autocompleteTextView.dismissDropDown();
            }
        }

    }

    /**
     * Map info windows show a drawn snapshot, so hiding and showing an open window redraws it with
     * the new snippet; closed windows are left alone.
     */
    private void refreshMarkerInfoWindow(Marker marker) {
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
            marker.showInfoWindow();
        }
    }

    /**
     * Backed by the geocoder's Address list rather than ArrayAdapter's own items, so getCount and
     * getItem read entries. Before any search the count is 0.
     */
    public class AutoAddresCompleteAdapter extends ArrayAdapter<String> {

        private List<Address> entries;

        public AutoAddresCompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public void setEntries(List<Address> entries) {
            this.entries = entries;
        }

        @Override
        public int getCount() {
            return entries == null ? 0 : entries.size();
        }

        /**
         * position must be below getCount(), as for any item the dropdown shows.
         */
        public Address getAddres(int position) {
            return entries.get(position);
        }

        @Override
        public String getItem(int position) {
            // Shows up to three address lines: maximum index 0 gives "l0", 1 gives "l0, l1", and 2
            // or more gives "l0, l1, l2".
            return entries.get(position).getAddressLine(0) + (entries.get(position).getMaxAddressLineIndex() > 0 ? ", " + entries.get(position).getAddressLine(1) : "")
                    + (entries.get(position).getMaxAddressLineIndex() > 1 ? ", " + entries.get(position).getAddressLine(2) : "");
        }

    }

    /**
     * setMarker must be called before execute, because onPreExecute reads the marker's position on
     * the main thread. Only the captured LatLng is used in the background.
     */
    private class SetAddressToMarkerAsyncTask extends AsyncTask<Void, Void, String> {
        Marker marker;
        LatLng latLng;

        @Override
        protected void onPreExecute() {
            latLng = marker.getPosition();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return getAddress(latLng);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // No address clears the snippet; otherwise the map_nearby string and a space are
            // prefixed to it.
            if (StringUtils.isNullOrEmpty(result)) {
                marker.setSnippet("");
            } else {
                marker.setSnippet(getResources().getString(R.string.map_nearby) + " " + result);
            }
            refreshMarkerInfoWindow(marker);
        }

        public void setMarker(Marker marker) {
            this.marker = marker;
        }

    }

    /**
     * Ties marker bookkeeping to the send button: each put enables it, and a remove that leaves
     * the map empty disables it. sendButton must be assigned before the first put, which initMap
     * ensures.
     */
    private class MarkerHashMap<K, V> extends HashMap<K, V> {

        @Override
        public V put(K key, V value) {
            V prevValue = super.put(key, value);
            if (!sendButton.isEnabled()) {
                sendButton.setEnabled(true);
            }
            return prevValue;
        }

        @Override
        public V remove(Object key) {
            V value = super.remove(key);
            if (size() <= 0) {
                sendButton.setEnabled(false);
            }
            return value;
        }

    }

}
