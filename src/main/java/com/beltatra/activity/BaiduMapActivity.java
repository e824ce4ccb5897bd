/*
 * Lets the user either pick a location on a Baidu map or view a given location and start
 * navigation to it. In pick mode a fixed pin marks the screen center, and every finished map move
 * runs requestAddressAtCenter. That method reverse-geocodes the center through the app's geocode
 * call and fills AddressAdapter with the center address plus nearby points; the send button then
 * returns the chosen MapAddress as a PoiLocation result and broadcast. View mode is chosen when a
 * message UUID or a PoiLocation extra is present: a marker and info bubble show the target, and
 * the send button opens navigation from the current fix. A LocationClient feeds
 * MapLocationListener, which schedules mapReadyTask to wait for the map projection before the
 * first automatic move, and the last fix is saved to shared preferences on destroy and read back
 * in onCreate to seed the first camera position.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.beltatra.R;
import com.beltatra.app.IMClientApplication;
import com.beltatra.db.MessageDao;
import com.beltatra.model.Message2;
import com.beltatra.model.PoiLocation;
import com.beltatra.net.ApiHelper;
import com.beltatra.net.StatePersistence;
import com.beltatra.util.CoordinateConverter;
import com.beltatra.util.FullScreenUtils;
import com.beltatra.utils.DelayedTask;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.Logger2;
import com.dalvinor.momentslibrary.utils.views.ColorImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to camera changes and to SDK geocode and POI results; the StatePersistence methods at
 * the end store and restore the last known fix.
 */
public class BaiduMapActivity extends BaseFragmentActivity implements
        View.OnClickListener,
        BaiduMap.OnMapStatusChangeListener,
        OnGetGeoCoderResultListener,
        OnGetPoiSearchResultListener,
        StatePersistence {

    private static final String TAG = BaiduMapActivity.class.getSimpleName();

    /**
     * Intent extra holding a serializable PoiLocation to display; its presence switches the screen
     * to view mode.
     */
    public static final String MAP_LOCATION = "mapLocation";
    /**
     * Intent extra flag; when true, closeActivity plays the reverse slide animation. open() always
     * sets it to true.
     */
    public static final String PUSHING = "pushing";
    /**
     * Result and broadcast extra carrying the picked PoiLocation.
     */
    public static final String EXTRA_LOCATION = "baiduMapLocation";
    /**
     * Result extra carrying the picked MapAddress as the JSON string built by MapAddress.toString.
     */
    public static final String EXTRA_ADDRESS = "baiduMapAddress";
    /**
     * Action of the broadcast sent on pick alongside setResult, so receivers that did not start
     * this screen for a result also get the location.
     */
    public static final String BROADCAST_ACTION = "baiduMapLocationResult";
    /**
     * Intent extra with the UUID of a chat message whose stored map info is shown; its presence
     * also selects view mode.
     */
    public static final String MAP_LOCATION_MESSAGE_UUID = "mapLocationMessageUUID";
    /**
     * Preference keys under which save() stores the last fix as decimal strings.
     */
    private static final String STATE_MAP_LOCATION_LAT = "mapLocationLat";
    private static final String STATE_MAP_LOCATION_LNG = "mapLocationLng";

    /**
     * Starts this screen with PUSHING set and the optional location. With requestCode above 0 the
     * result goes back to the calling activity; with 0 or less it is a plain start with
     * FLAG_ACTIVITY_NEW_TASK. Both paths cast the context to Activity for the transition, so the
     * caller must pass an Activity.
     */
    public static void open(Context context, PoiLocation mapLocation, int requestCode) {
        Intent intent = new Intent(context, BaiduMapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(PUSHING, true);
        // A null location is left out of the bundle, so the screen opens in pick mode unless a
        // message UUID is also supplied.
        if (mapLocation != null) {
            bundle.putSerializable(MAP_LOCATION, mapLocation);
        }
        intent.putExtras(bundle);
        if (requestCode > 0) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        ((Activity)context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private Button backButton;
    private Button sendButton;
    private ImageButton gpsButton;
    private TextView addressView;
    private ImageView centerMarker;
    private MapView mapView;
    private BaiduMap baiduMap;
    /**
     * True until the first automatic move to the fix. While it is true in pick mode,
     * moveToMyLocation jumps without animation. The retry button in the failure dialog clears it.
     */
    private boolean autoLocate = true;
    private boolean firstStatusChange = true;
    LocationClient locationClient;
    /**
     * Registered with locationClient in onCreate; it receives every fix.
     */
    public MapLocationListener locationListener = new MapLocationListener();
    /**
     * Latest fix from the location client; null until the first callback. Navigation and save()
     * read it.
     */
    private BDLocation myLocation;
    /**
     * Set when the user taps a list row. The next requestAddressAtCenter consumes it and skips
     * geocoding, so the list keeps its rows while the map animates to the tapped point.
     */
    private LatLng pendingTarget;
    /**
     * Center last sent for geocoding. It is used to skip repeat requests for the same point and to
     * drop replies meant for an older center. The retry button resets it to null to force a new
     * request.
     */
    private LatLng centerLatLng;
    /**
     * Position restored by load() from preferences; it stays null when nothing was saved.
     */
    private LatLng savedLatLng;
    private int readyCount = 0;
    private ListView poiListView;
    private AddressAdapter addressAdapter;
    /**
     * Entry for the map center itself, always the first row of a successful result list.
     */
    private MapAddress currentAddress;
    /**
     * Entry that the send button returns and the list marks with a checkmark. It is set by a
     * geocode result or by tapping a row.
     */
    private MapAddress selectedAddress;
    private boolean fromPush;
    /**
     * Layout view that showTargetMarker moves into the map's info window in view mode.
     */
    private FrameLayout mapParentView;
    private Message2 chatMessage;
    private ColorImageView chatBackButton;
    private TextView titleView;
    private PoiLocation mapLocation;
    /**
     * Starts true and is cleared in onCreate when either target extra is present. It decides the
     * layout, the send button label and whether geocoding runs at all.
     */
    private boolean pickMode = true; //pick map address when pickMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both flags are set before super.onCreate, so they are already in place when the base
        // class's onCreate runs.
        autoBindEnabled = false;
        receiverEnabled = false;
        // The SDK is initialized before setContentView because the layout inflates a MapView. A
        // failure is only printed and startup continues.
        try {
            SDKInitializer.initialize(getApplicationContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_map);

        // View mode for a chat message: the message is loaded by UUID, and its map info supplies
        // the target when no PoiLocation extra is given.
        if (getIntent().hasExtra(MAP_LOCATION_MESSAGE_UUID)) {
            pickMode = false;
            chatMessage = MessageDao.getInstance().getMessageByUuid(getIntent().getStringExtra(MAP_LOCATION_MESSAGE_UUID));
        }

        if (getIntent().hasExtra(PUSHING)) {
            fromPush = getIntent().getBooleanExtra(PUSHING, false);
        }

        // A PoiLocation extra also forces view mode, and getTargetLatLng prefers it over the chat
        // message.
        if (getIntent().hasExtra(MAP_LOCATION)) {
            mapLocation = (PoiLocation) getIntent().getSerializableExtra(MAP_LOCATION);
            pickMode = false;
        }

        chatBackButton  = (ColorImageView) findViewById(R.id.button_chat_back);
        chatBackButton.setOnClickListener(this);
        chatBackButton.setTinColor(getResources().getColor(R.color.title_image_color));

        backButton = (Button) findViewById(R.id.button_back);
        backButton.setOnClickListener(this);

        sendButton = (Button) findViewById(R.id.button_send);
        // Stays disabled until a geocode succeeds in pick mode, or until mapReadyTask runs after
        // the first fix in view mode.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(this);

        gpsButton = (ImageButton) findViewById(R.id.button_gps_position);
        gpsButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.text_map_title);
        titleView.setText(getString(R.string.title_activity_baidu_map));

        mapParentView = (FrameLayout) findViewById(R.id.text_map_parent);

        addressView = (TextView) findViewById(R.id.text_map_address);

        centerMarker = (ImageView) findViewById(R.id.image_map_center);

        poiListView = (ListView) findViewById(R.id.list_map_poi);

        mapView = (MapView) findViewById(R.id.baidu_map);
        mapView.showZoomControls(false);
        baiduMap = mapView.getMap();
        // The status-change listener drives requestAddressAtCenter. The my-location layer draws
        // the dot fed by setMyLocationData.
        baiduMap.setOnMapStatusChangeListener(this);
        baiduMap.setMyLocationEnabled(true);

        if(pickMode) {
            sendButton.setText(getString(R.string.use_map_location));
            addressAdapter = new AddressAdapter(this);
            poiListView.setAdapter(addressAdapter);
            // Tapping a row selects it and animates the map to its point. pendingTarget is set
            // first so the resulting onMapStatusChangeFinish does not re-geocode and replace the
            // list. notifyDataSetChanged refreshes the header text and the checkmark.
            poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(
                        AdapterView<?> adapterView,
                        View listItem,
                        int position,
                        long id) {

                    selectedAddress = addressAdapter.getAddresses().get(position);
                    pendingTarget = selectedAddress.latLng;
                    baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(pendingTarget));
                    addressAdapter.notifyDataSetChanged();
                }
            });

            // Restores the last saved fix and jumps there at zoom 17, so the map starts near the
            // user before a new fix arrives. With nothing saved, the SDK's default view stays.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            load(preferences, this);
            if (savedLatLng != null) {
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(savedLatLng, 17);
                baiduMap.setMapStatus(u);
            }
        } else {
            // View mode: the send button navigates, the target marker and bubble are drawn, and
            // the camera centers on the target at zoom 17.
            sendButton.setText(getString(R.string.navigate_to_location));
            showTargetMarker();
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(getTargetLatLng(), 17);
            baiduMap.setMapStatus(u);
        }

        // Location client setup: GPS on, direction and address requested, and bd09ll coordinates
        // to match the map. It delivers a fix every 8000 ms with a 15000 ms timeout in
        // high-accuracy mode. onPause stops it and onResume starts it again.
        locationClient = new LocationClient(getApplicationContext());
        locationClient.registerLocationListener(locationListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setNeedDeviceDirect(true);
        option.setIsNeedAddress(true);
        option.setProdName("banbi");
        option.setCoorType("bd09ll");
        option.setScanSpan(8000);
        option.setTimeOut(15000);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        locationClient.setLocOption(option);
        locationClient.start();

        StringBuilder sb = new StringBuilder();
        sb.append("baidu map loc Version:");
        sb.append(locationClient.getVersion());
		Logger2.ignoreEvent();

        FullScreenUtils.addStatusBarPadding(findViewById(R.id.top));

    }

    /**
     * Returns the first child of the activity's content frame, which is the root view set by
     * setContentView.
     */
    private static ViewGroup getContentView(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Override
    protected void setupIntentFilter(IntentFilter intentFilter) {
        // disable base register
    }

    @Override
    protected void handleBroadcast(Intent intent) {
        // disable base broadcast
    }

    @Override
    protected void onDelayExpired() {
        // disable base onDelayExpired
    }

    /**
     * Delayed task whose expiry runs requestAddressAtCenter.
     */
    private DelayedTask requestAddressTask = new DelayedTask() {
        @Override
        protected void onDelayExpired() {
            requestAddressAtCenter();
        }
    };

    /**
     * Waits for the map projection, which requestAddressAtCenter needs to turn a screen point into
     * a coordinate. While the projection is null the task reschedules itself every 100 ms. Once it
     * is ready, the first run in pick mode jumps to the fix, geocodes it and clears autoLocate, so
     * later fixes do not move the map. In view mode it enables navigation. The task is only
     * scheduled from onReceiveLocation after myLocation is set, so view-mode navigation always has
     * a start point.
     */
    private DelayedTask mapReadyTask = new DelayedTask() {
        @Override
        protected void onDelayExpired() {
            if (baiduMap.getProjection() == null) {
                // Cancelling before scheduling keeps at most one pending run.
                mapReadyTask.cancel();
                mapReadyTask.schedule(100);
            } else {
                if (autoLocate && pickMode) {
                    moveToMyLocation();
                    requestAddressAtCenter();
                    autoLocate = false;
                }
                if(!pickMode) {
                    sendButton.setEnabled(true);
                }
                readyCount++;
            }
        }
    };

    /**
     * Acts only in view mode. It hides the list and the center pin, clears all overlays and draws
     * the target marker. It is also called from moveToMyLocation, so the marker is redrawn after
     * the GPS button is pressed.
     */
    private void showTargetMarker() {
        if(!pickMode) {
            poiListView.setVisibility(View.GONE);
            addressView.setText(getTargetLabel());
            centerMarker.setVisibility(View.GONE);
            baiduMap.clear();
            baiduMap.addOverlay(new MarkerOptions().position(getTargetLatLng()).zIndex(1)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon_location)));

            // An Android view can have only one parent, so mapParentView is detached from its
            // layout before it becomes the info window's content.
            if (mapParentView.getParent() != null) {
                ((ViewGroup)mapParentView.getParent()).removeView(mapParentView);
            }
            // Adds 25 dp, converted to pixels, of bottom padding to the bubble view.
            mapParentView.setPadding(0,0,0, DisplayUtils.dip2px(getBaseContext(), 25));
            InfoWindow infoWindow = new InfoWindow(mapParentView, getTargetLatLng(), 0);
            baiduMap.showInfoWindow(infoWindow);
        }
    }

    /**
     * Uses the PoiLocation's Baidu coordinates when given, otherwise the location stored in the
     * chat message's map info.
     */
    private LatLng getTargetLatLng() {
        return mapLocation != null ?
                new LatLng(mapLocation.getBaiduLat(), mapLocation.getBaiduLng()) :
                chatMessage.getMapInfo().baiduLocation;
    }

    /**
     * For a PoiLocation, name "Cafe" with address "1 Main St" gives "Cafe(1 Main St)". A null name
     * gives just the address, and a null or empty result falls back to the city. A chat message
     * uses its own display address.
     */
    private String getTargetLabel() {
        String display = "";
        if (mapLocation == null) {
            display = chatMessage.getMapInfo().getDisplayAddress();
        } else {
            if (mapLocation.getName() != null)
                display = mapLocation.getName() + "(" + mapLocation.getAddress() + ")";
            else
                display = mapLocation.getAddress();
            if(display == null || display.length() == 0)
                display = mapLocation.getCity();
        }
        return display;
    }

    /**
     * Pick mode only. It first consumes a pending list tap. Otherwise it disables send, shows a
     * searching text, converts the map's center point to a coordinate and, if that differs from
     * the last one, requests a reverse geocode. The reply builds the center entry plus one entry
     * per returned POI and hands the list to the adapter. Any failure shows the failure text and
     * dialog instead.
     */
    private void requestAddressAtCenter() {
        if(pickMode) {
            // The camera change came from a tapped row, so the existing list and selection are
            // kept.
            if (pendingTarget != null) {
                pendingTarget = null;
            } else {
                sendButton.setEnabled(false);
                addressView.setText(getString(R.string.map_address_finding));
                // targetScreen is the screen point the map status centers on, where the fixed pin
                // sits.
                int x = baiduMap.getMapStatus().targetScreen.x;
                int y = baiduMap.getMapStatus().targetScreen.y;
                // get LatLng at center
                Point p = new Point(x, y);
                final LatLng latLng = baiduMap.getProjection().fromScreenLocation(p);
                // Coordinates are compared exactly, so any tiny move triggers a new request, while
                // an unchanged center is skipped.
                if (centerLatLng == null || centerLatLng.latitude != latLng.latitude
                        || centerLatLng.longitude != latLng.longitude) {
                    final ArrayList<MapAddress> addresses = new ArrayList<MapAddress>();
                    centerLatLng = latLng;
                    // do geo-decode
                    final String coordinate = latLng.latitude + "," + latLng.longitude;
                    IMClientApplication.getAppManager().geocode(coordinate, new ApiHelper.ResultCallback() {
                        @Override
                        public boolean onResult(boolean success, int code, JSONObject json) {
                            // mapView is null after onDestroy, so a late reply is dropped.
                            if (mapView == null)
                                return true;
                            String resultCoordinate = centerLatLng.latitude + "," + centerLatLng.longitude;
                            // A reply for an older center, e.g. "39.915,116.404" after the map
                            // moved to "39.916,116.404", fails this check and is ignored.
                            if (resultCoordinate.equals(coordinate)) {
                                boolean resultOk = false;
                                if (success && json != null) {
                                    try {
                                        // A reply counts as successful when status is 0 and a
                                        // result is present. Region is city followed by district.
                                        // Address is street plus street_number, e.g. "Main St" and
                                        // "12" give "Main St12"; without a street it is
                                        // formatted_address.
                                        if (json.getIntValue("status") == 0 && json.containsKey("result")) {
                                            JSONObject result = json.getJSONObject("result");
                                            JSONObject component = result.getJSONObject("addressComponent");
                                            sendButton.setEnabled(true);
                                            currentAddress = new MapAddress();
                                            currentAddress.latLng = centerLatLng;
                                            currentAddress.name = "";
                                            currentAddress.province = component.containsKey("province") ? component.getString("province") : "";
                                            currentAddress.region = component.containsKey("city") ? component.getString("city") : "";
                                            currentAddress.region += component.containsKey("district") ? component.getString("district") : "";
                                            if (component.containsKey("street")) {
                                                currentAddress.address = component.getString("street");
                                                currentAddress.address += component.containsKey("street_number") ? component.getString("street_number") : "";
                                            } else {
                                                currentAddress.address = result.getString("formatted_address");
                                            }

                                            currentAddress.road = currentAddress.address;
                                            addresses.add(currentAddress);
                                            selectedAddress = currentAddress;

                                            // Each POI's point stores longitude in x and latitude
                                            // in y; province and region are copied from the center
                                            // entry.
                                            JSONArray pois = json.getJSONObject("result").getJSONArray("pois");
                                            for (int i = 0; i < pois.size(); i++) {
                                                JSONObject poi = pois.getJSONObject(i);
                                                MapAddress address = new MapAddress();
                                                address.latLng = new LatLng(
                                                        poi.getJSONObject("point").getDouble("y"),
                                                        poi.getJSONObject("point").getDouble("x")
                                                );
                                                address.name = poi.getString("name");
                                                address.address = address.name;
                                                address.road = poi.getString("addr");
                                                address.region = currentAddress.region;
                                                address.province = currentAddress.province;
                                                addresses.add(address);
                                                // A POI whose point equals the center exactly
                                                // replaces the center as the selection, but only
                                                // while a pendingTarget is set.
                                                if (pendingTarget != null && address.latLng.latitude == currentAddress.latLng.latitude &&
                                                        address.latLng.longitude == currentAddress.latLng.longitude) {
                                                    selectedAddress = address;
                                                }
                                                address.toString();
                                                Logger2.ignoreTrace();
                                            }

                                            // The list is replaced with the center first, and the
                                            // view scrolls back to the top.
                                            pendingTarget = null;
                                            addressAdapter.setAddresses(addresses);
                                            poiListView.setSelection(0);
                                            resultOk = true;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // An unsuccessful call, null JSON, nonzero status, missing result
                                // or JSON error all land here. The list receives whatever entries
                                // were collected before the failure, possibly none, and the dialog
                                // disables send again.
                                if (!resultOk) {
                                    pendingTarget = null;
                                    addressView.setText(getString(R.string.text_map_find_address_fail));
                                    showLocationFailDialog();
                                    addressAdapter.setAddresses(addresses);
                                }
                            }
                            return true;
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

    }

    /**
     * Same parsing as the HTTP reply in requestAddressAtCenter, but from the SDK's reverse-geocode
     * result object. An error result, or a center entry without region or address, counts as
     * failure.
     */
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
        final ArrayList<MapAddress> addresses = new ArrayList<>();
        if (reverseGeoCodeResult != null && reverseGeoCodeResult.error == SearchResult.ERRORNO.NO_ERROR) {
            sendButton.setEnabled(true);

            currentAddress = new MapAddress();
            currentAddress.latLng = reverseGeoCodeResult.getLocation();
            currentAddress.name = "";
            if (reverseGeoCodeResult.getAddressDetail() != null) {
                currentAddress.province = reverseGeoCodeResult.getAddressDetail().province;
            }
            currentAddress.region = "";
            if (reverseGeoCodeResult.getAddressDetail() != null && reverseGeoCodeResult.getAddressDetail().city != null) {
                currentAddress.region += reverseGeoCodeResult.getAddressDetail().city;
            }
            if (reverseGeoCodeResult.getAddressDetail() != null && reverseGeoCodeResult.getAddressDetail().district != null) {
                currentAddress.region += reverseGeoCodeResult.getAddressDetail().district;
            }
            if (reverseGeoCodeResult.getAddressDetail() != null && reverseGeoCodeResult.getAddressDetail().street != null) {
                currentAddress.address = reverseGeoCodeResult.getAddressDetail().street;
                if (reverseGeoCodeResult.getAddressDetail() != null && reverseGeoCodeResult.getAddressDetail().streetNumber != null) {
                    currentAddress.address += reverseGeoCodeResult.getAddressDetail().streetNumber;
                }
            } else {
                currentAddress.address = reverseGeoCodeResult.getAddress();
            }
            currentAddress.road = currentAddress.address;

            addresses.add(currentAddress);
            selectedAddress = currentAddress;

            // An empty region or address shows the failure dialog, and the list holds only the
            // center entry.
            if (currentAddress.region == null || currentAddress.region.equals("") || currentAddress.address == null || currentAddress.address.equals("")) {
                pendingTarget = null;
                addressView.setText(getString(R.string.text_map_find_address_fail));
                showLocationFailDialog();
                addressAdapter.setAddresses(addresses);
                return;
            }
            if (currentAddress.region.equals("")) {
                currentAddress.region = getString(R.string.unknown_map_address);
            }
            if (currentAddress.address.equals("")) {
                currentAddress.address = getString(R.string.unknown_map_address);
            }


            currentAddress.toString();
            Logger2.ignoreTrace();

            // Nearby POIs are appended after the center entry, each inheriting its region and
            // province.
            if (reverseGeoCodeResult.getPoiList() != null && reverseGeoCodeResult.getPoiList().size() > 0) {
                for (int i = 0; i < reverseGeoCodeResult.getPoiList().size(); i++) {
                    PoiInfo poi = reverseGeoCodeResult.getPoiList().get(i);
                    MapAddress address = new MapAddress();
                    address.latLng = poi.location;
                    address.name = poi.name;
                    address.address = address.name;
                    address.road = poi.address;
                    address.region = currentAddress.region;
                    address.province = currentAddress.province;
                    addresses.add(address);
                    if (pendingTarget != null && address.latLng.latitude == currentAddress.latLng.latitude &&
                            address.latLng.longitude == currentAddress.latLng.longitude) {
                        selectedAddress = address;
                    }
                    address.toString();
                    Logger2.ignoreTrace();
                }
            }
            pendingTarget = null;
            addressAdapter.setAddresses(addresses);
            poiListView.setSelection(0);
        } else {
            pendingTarget = null;
            addressView.setText(getString(R.string.text_map_find_address_fail));
            showLocationFailDialog();
            addressAdapter.setAddresses(addresses);
        }
    }

    @Override
    public void onGetPoiResult(PoiResult poiResult) {
        StringBuilder sb = new StringBuilder();
        sb.append("onGetPoiResult:");
        sb.append(poiResult.toString());
        Logger2.ignoreTrace();
    }

    @Override
    public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
        StringBuilder sb = new StringBuilder();
        sb.append("onGetPoiDetailResult:");
        sb.append(poiDetailResult.toString());
        Logger2.ignoreTrace();
    }

    @Override
    public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus) {

    }

    @Override
    public void onMapStatusChange(MapStatus mapStatus) {

    }

    /**
     * Runs after every finished camera change, whether a drag, zoom, animation or setMapStatus.
     * firstStatusChange is cleared on the first call, and both branches request the address; in
     * view mode that request does nothing.
     */
    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
        if (firstStatusChange) {
            firstStatusChange = false;
            requestAddressAtCenter();
        } else {
            requestAddressAtCenter();
        }
    }

    /**
     * Builds a route from the current fix to the target, named with the target label. It tries the
     * installed map app first and falls back to web navigation when the app does not support it.
     * myLocation must be non-null.
     */
    private void navigateFromMyLocation() {
        LatLng startLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
        LatLng endLatLng = getTargetLatLng();
        NaviParaOption para = new NaviParaOption()
                .startPoint(startLatLng).endPoint(endLatLng)
                .startName("").endName(getTargetLabel());
        try {
            BaiduMapNavigation.openBaiduMapNavi(para, BaiduMapActivity.this);
        } catch (BaiduMapAppNotSupportNaviException e) {
            e.printStackTrace();
            BaiduMapNavigation.openWebBaiduMapNavi(para, BaiduMapActivity.this);
        }
    }

    @Override
    public void onClick(View view) {
        // Each check is a separate if, so exactly the clicked view's action runs.
        if (view == gpsButton) {
            moveToMyLocation();
        }
        if (view == backButton || view == chatBackButton) {
            closeActivity();
        }
        // selectedAddress is non-null here because send is only enabled after a geocode sets it.
        if (view == sendButton) {
            if(pickMode) {
                // Google coordinates are added so toString includes google_lat and google_lng in
                // EXTRA_ADDRESS.
                selectedAddress.googleLatLng = CoordinateConverter.convertToGoogle(selectedAddress.latLng.latitude, selectedAddress.latLng.longitude);
                // The result is put on the launching intent itself, then also broadcast before
                // finishing.
                Intent addressIntent = getIntent();
                addressIntent.putExtra(EXTRA_ADDRESS, selectedAddress.toString());

                PoiLocation poiLocation = new PoiLocation();
                poiLocation.setBaiduLat(selectedAddress.latLng.latitude);
                poiLocation.setBaiduLng(selectedAddress.latLng.longitude);
                poiLocation.setCity(selectedAddress.region);
                poiLocation.setAddress(selectedAddress.road);
                poiLocation.setName(selectedAddress.name);

                addressIntent.putExtra(EXTRA_LOCATION, poiLocation);
                setResult(RESULT_OK, addressIntent);
                Intent broadcastIntent = new Intent(BROADCAST_ACTION);
                broadcastIntent.putExtra(EXTRA_LOCATION, poiLocation);
                sendBroadcast(broadcastIntent);

                finish();
            } else {

                // Same navigation as navigateFromMyLocation; mapReadyTask only enables this button
                // after a fix exists.
                LatLng startLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                LatLng endLatLng = getTargetLatLng();
                NaviParaOption para = new NaviParaOption()
                        .startPoint(startLatLng).endPoint(endLatLng)
                        .startName("").endName(getTargetLabel());
                try {
                    BaiduMapNavigation.openBaiduMapNavi(para, BaiduMapActivity.this);
                } catch (BaiduMapAppNotSupportNaviException e) {
                    e.printStackTrace();
                    BaiduMapNavigation.openWebBaiduMapNavi(para, BaiduMapActivity.this);
                }

            }
        }
    }

    /**
     * Disables send and shows a dialog that cannot be cancelled. Retry restarts the location
     * client when there is no fix yet; otherwise it clears centerLatLng so the same center is
     * geocoded again. Cancel closes the screen.
     */
    private void showLocationFailDialog() {
        sendButton.setEnabled(false);
        String title = getResources().getString(R.string.map_location_fail);
        String message = getResources().getString(
                R.string.map_location_fail_tag);
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                getResources().getString(R.string.button_retry),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing autoLocate means a fix arriving after retry does not trigger
                        // mapReadyTask's automatic jump and geocode.
                        autoLocate = false;
                        if (myLocation == null) {
                            locationClient.start();
                        } else {
                            centerLatLng = null;
                            requestAddressAtCenter();
                        }
                    }
                });
        dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                getResources().getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.show();
    }

    /**
     * Does nothing without a fix. It zooms to 17 on the fix, jumping instantly during the first
     * automatic locate in pick mode and animating otherwise.
     */
    private void moveToMyLocation() {
        if (myLocation != null) {
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(
                    new LatLng(myLocation.getLatitude(),
                            myLocation.getLongitude()), 17);
            if (autoLocate && pickMode) {
                baiduMap.setMapStatus(u);
            } else {
                baiduMap.animateMapStatus(u);
            }
            showTargetMarker();
        }
    }

    /**
     * A null location shows the failure dialog. After onDestroy, mapView is null and fixes are
     * ignored. Otherwise it stores the fix, draws the dot with fixed accuracy 200 and direction
     * 100 rather than the fix's own values, and reschedules mapReadyTask.
     */
    public final class MapLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            Logger2.ignoreTrace();
            if (location == null) {
                showLocationFailDialog();
            } else if (mapView != null) {
                myLocation = location;
                // build data to display
                MyLocationData data = new MyLocationData.Builder()
                        .accuracy(200).direction(100)
                        .latitude(location.getLatitude())
                        .longitude(location.getLongitude()).build();
                baiduMap.setMyLocationData(data);

                // try move
                mapReadyTask.cancel();
                mapReadyTask.schedule(100);
            }
        }
    }

    /**
     * Map rendering and location updates stop while the screen is hidden; the mapView check skips
     * both after destroy.
     */
    @Override
    protected void onPause() {
        if (mapView != null) {
            mapView.onPause();
            locationClient.stop();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mapView != null) {
            mapView.onResume();
            locationClient.start();
        }
        super.onResume();
    }

    /**
     * Stops location updates, destroys the map and nulls mapView, which the listener and geocode
     * callback check to drop late results. The last fix is then saved for the next start.
     */
    @Override
    protected void onDestroy() {
        if (mapView != null) {
            locationClient.stop();
            baiduMap.setMyLocationEnabled(false);
            try {
                mapView.onDestroy();
                mapView = null;
            } catch (Exception ignored) {
            }
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        save(preferences, this);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Return true if the event has been processed. Return false to allow
        // normal processing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * overridePendingTransition must follow finish directly to replace the exit animation.
     */
    private void closeActivity() {
        finish();
        if (fromPush) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Same map teardown as onDestroy, without saving the fix.
     */
    private void releaseMap() {
        if (mapView != null) {
            locationClient.stop();
            baiduMap.setMyLocationEnabled(false);
            try {
                mapView.onDestroy();
                mapView = null;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Backs the POI list: the center entry first, then nearby points, with the selected one
     * checked.
     */
    public final class AddressAdapter extends BaseAdapter {
        private Context context;
        LayoutInflater inflater;
        List<MapAddress> addresses = new ArrayList<>();

        public AddressAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        private List<MapAddress> getAddresses() {
            return addresses;
        }

        /**
         * Keeps the given list reference itself, without copying it, and refreshes.
         */
        public void setAddresses(List<MapAddress> addresses) {
            this.addresses = addresses;
            notifyDataSetChanged();
        }

        /**
         * Every refresh also writes the selected entry into the header: its address, or its region
         * when the address is empty.
         */
        @Override
        public void notifyDataSetChanged() {
            if (selectedAddress != null) {
                if (selectedAddress.address != null && selectedAddress.address.length() > 0) {
                    addressView.setText(selectedAddress.address);
                } else {
                    addressView.setText(selectedAddress.region);
                }
            }
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return addresses.size();
        }

        @Override
        public Object getItem(int position) {
            return addresses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        /**
         * Reuses row views through ViewHolder tags. The title falls back to a generic map-location
         * string when the display name is empty. The checkmark shows only on the entry that is
         * identical to selectedAddress, compared by reference.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_map_address,
                        null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) convertView
                        .findViewById(R.id.text_title);
                viewHolder.subtitleView = (TextView) convertView
                        .findViewById(R.id.text_sub_title);
                viewHolder.selectedIcon = (ImageView) convertView
                        .findViewById(R.id.image_selected);
                convertView.setTag(viewHolder);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.titleView.setText("".equals(addresses.get(position).getDisplayName())
                    ? getString(R.string.map_location)
                    : addresses.get(position).getDisplayName());
            viewHolder.subtitleView.setText(addresses.get(position).road);

            viewHolder.selectedIcon
                    .setVisibility(addresses.get(position)== selectedAddress ? View.VISIBLE : View.INVISIBLE);

            return convertView;
        }
    }

    public final class MapAddress {
        LatLng latLng;
        LatLng googleLatLng;
        String name;
        String address;
        String road;
        String province;
        String region;

        /**
         * The center entry has name "", so it shows its region, e.g. city plus district.
         */
        public String getDisplayName() {
            return (name == null || name.length() == 0) ? region : name;
        }

        /**
         * Serializes address, province, road, region and the Baidu coordinates; name is not
         * included. latLng must be set. Google coordinates appear only after onClick has converted
         * them.
         */
        @Override
        public String toString() {
            JSONObject json = new JSONObject();
            try {
                json.put("address", address);
                json.put("province", province);
                json.put("road", road);
                json.put("region", region);
                json.put("baidu_lat", latLng.latitude);
                json.put("baidu_lng", latLng.longitude);
                if (googleLatLng != null) {
                    json.put("google_lat", googleLatLng.latitude);
                    json.put("google_lng", googleLatLng.longitude);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }
    }

    public final class ViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView selectedIcon;
    }

    /**
     * Writes only when a fix exists, e.g. latitude 39.915 becomes "39.915", and commits
     * synchronously. Without a fix, earlier saved values stay. It always returns true.
     */
    @Override
    public final boolean save(SharedPreferences preferences, Context context) {
        SharedPreferences.Editor editor = preferences.edit();
        if (myLocation != null) {
            editor.putString(STATE_MAP_LOCATION_LAT, String.valueOf(myLocation.getLatitude()));
            editor.putString(STATE_MAP_LOCATION_LNG, String.valueOf(myLocation.getLongitude()));
            editor.commit();
        }
        return true;
    }

    /**
     * Reads the position only when both keys exist, so the "0" defaults are never used; the
     * strings are parsed back to doubles.
     */
    @Override
    public final boolean load(SharedPreferences preferences, Context context) {
        if (preferences.contains(STATE_MAP_LOCATION_LAT) && preferences.contains(STATE_MAP_LOCATION_LNG)) {
            savedLatLng = new LatLng(
                    new Double(preferences.getString(STATE_MAP_LOCATION_LAT, "0")),
                    new Double(preferences.getString(STATE_MAP_LOCATION_LNG, "0")));
        }
        return true;
    }

    /**
     * Always reports ready.
     */
    @Override
    public final boolean isReady(SharedPreferences preferences, Context context) {
        return true;
    }
}
