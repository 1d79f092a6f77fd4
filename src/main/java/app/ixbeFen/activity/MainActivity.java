/*
 * Runs the main VPN screen. It restores the last chosen server from shared preferences, fetches a
 * server list from one of several API endpoints, then fetches the chosen server's config and hands
 * it to a permission activity that starts the VPN. Shared preferences hold the state these steps
 * share: the endpoint countdown, the selected server's config and labels, the spinner choice and
 * the stored credentials. A VPNConnector is created in onResume and unbound in onPause, and it
 * feeds each service update to updateUI, which maps state codes onto the connect and cancel
 * buttons and ripples. Click handlers read mConn, so they rely on onResume having run.
 */
package app.ixbeFen.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.ixbeFen.Application;
import app.ixbeFen.Constant;
import app.ixbeFen.R;
import app.ixbeFen.RippleBackground;
import app.ixbeFen.VpnProfile;
import app.ixbeFen.api.GrantPermissionsActivity;
import app.ixbeFen.core.OpenVpnService;
import app.ixbeFen.core.ProfileManager;
import app.ixbeFen.core.VPNConnector;
import app.ixbeFen.database.SessionManager;
import app.ixbeFen.model.ServerListModel;
import app.ixbeFen.popupSearchModal.ServerSearchDialogCompat;
import app.ixbeFen.util.PropertiesService;

import butterknife.ButterKnife;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * The main screen of the app. It lets the user pick a server from the list fetched from the API,
 * connect to or disconnect from the VPN through OpenVpnService, and log out.
 *
 * @see OpenVpnService
 */
public class MainActivity extends AppCompatActivity implements Callback<String> {
    public static final String TAG = "OpenConnect";
    RippleBackground rippleBackground, rippleBackgroundCancel;
    private TextView txtInfo, txInfo, rxInfo, txtCountryName, locationLabelName;
    private ImageView buttonLogin, btnConCancel, imgSetting, serverImg;
    private RelativeLayout mainLayout;
    private VPNConnector mConn;
    private int mLastTab;
    private boolean mTabsActive;
    private ActionBar mBar;
    private SharedPreferences prefs;
    private SessionManager session;
    private Spinner spinner;
    private LinearLayout serverSrcAble;
    private ProgressDialog progressDialog;
    /**
     * Starts at the code updateUI treats as Disconnected, so a first update that also reports 6
     * changes no buttons, while any other first state redraws them.
     */
    private int mConnectionState = 6;
    private boolean serverCheckValidUser = false;
    /**
     * Only updateUI sets this true, when it sees state 5. customDialogServerList passes it on, so
     * a server picked while connected triggers a reconnect.
     */
    private boolean connectionStatus = false;
    /**
     * Replaced with a fresh list at the start of each successful list parse.
     */
    ArrayList<ServerListModel> serverListArray = new ArrayList<ServerListModel>();
    public String serverListEncrypt = null;
    public String message = "Something wrong please try again";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // One dialog is shared by the list and config fetches. It is not cancelable, so every
        // response path must dismiss it or the screen stays blocked.
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Writes back the stored URL, or endpoint index 3 on first run, so the key always holds a
        // value after creation.
        prefs.edit().putString("CURRENT_SERVER_URL", prefs.getString("CURRENT_SERVER_URL", Constant.API_ENDPOINT_MULTIPLE[3])).commit();
        // Resets the endpoint countdown to the full array length on each creation, so the first
        // list fetch after launch starts at the last endpoint.
        prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", Constant.API_ENDPOINT_MULTIPLE.length).commit();
        session = new SessionManager(getApplicationContext());
        imgSetting = findViewById(R.id.imgSetting);
        buttonLogin = findViewById(R.id.serverConnect);
        btnConCancel = findViewById(R.id.serverConnectCancel);
        mainLayout = findViewById(R.id.mainLayout);
        serverSrcAble = findViewById(R.id.serverSrcAble);
        txtCountryName = findViewById(R.id.txtCountryName);
        locationLabelName = findViewById(R.id.locationLabelName);
        serverImg = findViewById(R.id.serverImg);
        rippleBackground = findViewById(R.id.rippleBackground);
        rippleBackgroundCancel = findViewById(R.id.rippleBackgroundCancel);
        // Both ripples are stopped at start, so no animation runs until updateUI reports a live
        // state.
        rippleBackground.stopRippleAnimation();
        rippleBackgroundCancel.stopRippleAnimation();
        // Rejects an entire insertion if any character in it is whitespace: returning "" drops the
        // input and null accepts it. Pasting "ab c" inserts nothing, while "abc" goes through.
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) {
                if (Character.isWhitespace(source.charAt(i))) {
                    return "";
                }
            }

            return null;
        };
        // actionLogout starts LoginActivity and calls finish(), but onCreate carries on setting up
        // views for this instance afterwards.
        if (!session.isLoggedIn()) {
            actionLogout();
        }
        txtInfo = findViewById(R.id.txtInfo);
        spinner = findViewById(R.id.spinner);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int selectedItemPosition, long selectedId) {
                // The chosen position is stored as api_type, and the setSelection call below
                // restores it on the next creation.
                prefs.edit().putInt("api_type", selectedItemPosition).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });
        // Restores the labels of the server chosen in an earlier session, which
        // actionServerIPDetails saved.
        String current_selected_server_country_name = prefs.getString("current_selected_server_country_name",null);
        if (current_selected_server_country_name != null){
            txtCountryName.setText(current_selected_server_country_name);
            locationLabelName.setText(prefs.getString("current_selected_server_config_labelName", " "));
            String current_selected_server_country_code = prefs.getString("current_selected_server_country_code",null);
            if (current_selected_server_country_code != null){
                // The flag drawable is looked up by the lowercased country code, so "DE" looks for
                // a drawable named "de". getIdentifier returns 0 when there is none, and the
                // current image is then kept.
                int imgSource = getResources().getIdentifier(current_selected_server_country_code.toLowerCase(), "drawable", getPackageName());
                if (imgSource != 0){
                    Drawable myDrawable = getResources().getDrawable(imgSource);
                    serverImg.setImageDrawable(myDrawable);
                }
            }
        }
        // Called after the listener is attached, so restoring the position may fire onItemSelected
        // and write the same value back.
        spinner.setSelection(prefs.getInt("api_type", 0));
        // Set action for the login button
        buttonLogin.setOnClickListener(view -> {
            // The network check comes first, so no device ID lookup or permission request happens
            // while offline.
            if (!isNetworkAvailable(getApplicationContext())) {
                onError("internet connection is not available");
                Toast.makeText(MainActivity.this, "internet connection is not available", Toast.LENGTH_SHORT).show();
                return;
            }
            // On API 23 and above without READ_PHONE_STATE, this requests the permission and
            // returns "". The handler then just returns, and the user taps again once the
            // permission is granted. "not_found" means the lookup threw.
            String deviceId = getUniqueIMEIId(MainActivity.this);
            if (deviceId == "") {
                return;
            } else if (deviceId == "not_found") {
                onError("Device is not supported or permission denied");
                return;
            } else if (deviceId.isEmpty() || deviceId.equals(null) || deviceId.equals("not_found") || deviceId.equals("unknown")) {
                onError("Device is not supported or permission denied");
                return;
            }
            // Credentials come from PropertiesService, not from an input field. Any space or empty
            // value aborts the tap and puts the buttons back into the idle layout.
            String user = PropertiesService.getEMAIL();
            String password = PropertiesService.getPASSWORD();
            String vpncon = prefs.getString("current_selected_server_config_data", null);
            if (user.contains(" ") || password.contains(" ") || password.isEmpty() || user.isEmpty()) {
                onError("Incorrect user or password");
                txtInfo.setText("");
                buttonLogin.setClickable(true);
                buttonLogin.setVisibility(View.VISIBLE);
                btnConCancel.setVisibility(View.INVISIBLE);
                rippleBackground.setVisibility(View.VISIBLE);
                rippleBackgroundCancel.setVisibility(View.GONE);
                return;
            }
            // Stays null until actionServerIPDetails has stored a config for a picked server.
            if (vpncon == null) {
                _toast("Please select server list", "ic_error", "#FF4343");
                txtInfo.setText("");
                buttonLogin.setClickable(true);
                buttonLogin.setVisibility(View.VISIBLE);
                btnConCancel.setVisibility(View.INVISIBLE);
                rippleBackground.setVisibility(View.VISIBLE);
                rippleBackgroundCancel.setVisibility(View.GONE);
                return;
            }
            try {
                // The same button toggles the connection: in state 6, the one updateUI shows as
                // Disconnected, it starts dialing, and in any other state it stops the VPN. Any
                // exception in this block is only logged, and the UI stays as already set.
                if (mConn.service.getConnectionState() == 6) {
                    txtInfo.setText("Authenticating");
                    buttonLogin.setClickable(false);
                    buttonLogin.setVisibility(View.INVISIBLE);
                    btnConCancel.setVisibility(View.VISIBLE);
                    rippleBackground.setVisibility(View.GONE);
                    rippleBackgroundCancel.setVisibility(View.VISIBLE);
                    // The credentials are placed in the Application fields and in preferences
                    // before handleNewVPNEntry, so they are stored before the connection is
                    // started.
                    Application.User = user;
                    Application.Pass = password;
                    prefs.edit().putString(getString(R.string.un_key), Application.User).commit();
                    prefs.edit().putString(getString(R.string.p_key), Application.Pass).commit();
                    txtInfo.setText("Dialing");
                    handleNewVPNEntry(vpncon);
                } else {
                    stop_VPN();
                }
            } catch (Exception e) {
                Log.i(TAG, "onCreate: null Exception");
            }
        });

        // Set action for the cancel button
        btnConCancel.setOnClickListener(view -> {
            // Puts the idle layout back at once, without waiting for updateUI, and then stops the
            // VPN.
            serverSrcAble.setClickable(true);
            txtInfo.setText("Cancel");
            buttonLogin.setClickable(true);
            buttonLogin.setVisibility(View.VISIBLE);
            btnConCancel.setVisibility(View.INVISIBLE);
            rippleBackground.stopRippleAnimation();
            rippleBackgroundCancel.stopRippleAnimation();
            rippleBackground.setVisibility(View.VISIBLE);
            rippleBackgroundCancel.setVisibility(View.GONE);
            try {
                stop_VPN();
            } catch (Exception e) {
                Log.i(TAG, "onCreate: " + e.getMessage());
            }
        });
        // updateUI writes these two views only while the state is 5.
        txInfo = findViewById(R.id.tx);
        rxInfo = findViewById(R.id.rx);
        serverSrcAble.setOnClickListener(view -> customDialogServerList());
        imgSetting.setOnClickListener(view -> menuAction());
    }

    void customDialogServerList() {
        progressDialog.setCancelable(false);
        progressDialog.show();
        Log.i(TAG, "customDialogServerList: " + connectionStatus);
        // Passes the current connection flag along, so the config fetch for the picked server
        // knows whether to reconnect.
        multipleServerActionServerList(connectionStatus);
    }

    public void multipleServerActionServerList(boolean serverConnect) {
        // The endpoint counter is decremented before each request, so fetches walk
        // Constant.API_ENDPOINT_MULTIPLE from the last index down to 0. With four endpoints, calls
        // use indexes 3, 2, 1, 0. A response or an error message resets the count to the array
        // length; when all fail, the next call computes -1, resets the count and stops without a
        // request.
        int CONNECT_SERVER_COUNTER = prefs.getInt("DYNA_SERVER_LIST_COUNT", Constant.API_ENDPOINT_MULTIPLE.length) - 1;
        // The decremented count is saved before the request, so the retry in onFailure reads the
        // reduced value and moves on to the next lower endpoint.
        prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", CONNECT_SERVER_COUNTER).commit();
        if (CONNECT_SERVER_COUNTER < 0) {
            progressDialog.dismiss();
            prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", Constant.API_ENDPOINT_MULTIPLE.length).commit();
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // The list request posts the session token and the VPN type.
        params.put("token", session.getLoginToken());
        params.put("vpn_type", Constant.VPN_TYPE);
        // Both URLs are built from the same index, so the config for a picked server is fetched
        // from the endpoint that served the list.
        final String apiServerList = Constant.API_ENDPOINT_MULTIPLE[CONNECT_SERVER_COUNTER] + "server/list";
        final String apiURLConfig = Constant.API_ENDPOINT_MULTIPLE[CONNECT_SERVER_COUNTER] + "server/config";
        client.post(apiServerList, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                // If the error body parses as JSON with a "message", that message is shown and the
                // countdown resets with no retry. A body that is not JSON, is null or has no
                // "message" throws here, and the next endpoint is tried. For example, a 401 with
                // {"message":"..."} stops, while a 502 with an HTML page falls back.
                try {
                    JSONObject obj = new JSONObject(s);
                    Log.i(TAG, "onFailure: " + obj);
                    _toast(obj.getString("message"), "ic_error", "#FF4343");
                    prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", Constant.API_ENDPOINT_MULTIPLE.length).commit();
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.i(TAG, "onFailure: " + e.getMessage());
                    // Fall back to the next API endpoint
                    multipleServerActionServerList(serverConnect);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String s) {
                // The reset comes before parsing, so even a malformed body leaves the next fetch
                // starting again at the last endpoint.
                prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", Constant.API_ENDPOINT_MULTIPLE.length).commit();
                if (s != null) {
                    try {
                        JSONObject resObj = new JSONObject(s);
                        JSONArray serverList = resObj.getJSONArray("servers");
                        serverListArray = new ArrayList<ServerListModel>();
                        if (serverList.length() > 0) {
                            for (int a = 0; a < serverList.length(); a++) {
                                // Each entry must carry id, name, country_code and country. A
                                // missing key throws into the catch below, so no dialog is shown
                                // for that response.
                                JSONObject server = serverList.getJSONObject(a);
                                serverListArray.add(new ServerListModel(
                                        server.getString("id"),
                                        server.getString("name"),
                                        server.getString("country_code"),
                                        server.getString("country")
                                ));
                            }
                            // Once serverList is non-empty, every entry either ends up in the list
                            // or throws, so this check passes whenever it is reached.
                            if (serverListArray.size() > 0) {
                                ServerSearchDialogCompat serverListDialog = new ServerSearchDialogCompat<>(MainActivity.this, "Select Server:" + " Total " + serverListArray.size(), "What are you looking for ?", null, serverListArray,
                                        (dialog, item, itemPosition) -> {
                                            progressDialog.show();
                                            // A Locale with an empty language and the item's
                                            // country code gives the country name in the device's
                                            // locale, for example "FR" becomes "France" on an
                                            // English device.
                                            Locale loc = new Locale("", item.getCountryCode());
                                            String countryName = loc.getDisplayCountry();
                                            if (countryName != null) {
                                                txtCountryName.setText(countryName);
                                            } else {
                                                countryName = item.getCountryCode();
                                                txtCountryName.setText(item.getCountryCode());
                                            }
                                            locationLabelName.setText(item.getTitle());
                                            // Same flag lookup as in onCreate, except that a
                                            // missing flag falls back to btn_go.
                                            int imgSource = getResources().getIdentifier(item.getCountryCode().toLowerCase(), "drawable", getPackageName());
                                            if (imgSource != 0) {
                                                Drawable myDrawable = getResources().getDrawable(imgSource);
                                                serverImg.setImageDrawable(myDrawable);
                                            } else {
                                                serverImg.setImageResource(R.drawable.btn_go);
                                            }
                                            // The label, name and code passed here are what
                                            // onCreate restores on the next launch once the config
                                            // fetch succeeds.
                                            actionServerIPDetails(apiURLConfig, serverConnect, item.getServerId(), item.getTitle(), countryName, item.getCountryCode());
                                            dialog.dismiss();
                                        });
                                serverListDialog.show();
                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(MainActivity.this, "server is not available at this time", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // An empty "servers" array only shows a toast. The progress dialog is
                            // closed below.
                            Toast.makeText(MainActivity.this, "server is not available at this time", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        _toast("Server list missing, pleas try again", "ic_error", "#FF4343");
                    }
                }
                // Runs on every success path, including parse errors. Picking a server later calls
                // show() again for the config fetch.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * actionServerIPDetails() fetches the configuration of the selected server, stores it together
     * with the server details and, when asked, reconnects the VPN with it.
     */
    public void actionServerIPDetails(String apiURLConfig, boolean serverConnect, String serverID, String labelName, String countryName, String countryCode) {
        progressDialog.show();
        Log.i(TAG, "actionServerIPDetails: " + serverID);
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("token", session.getLoginToken());
            // The config request posts the token and the picked server's id.
            params.put("serverid", serverID);
            client.post(apiURLConfig, params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                    // Failure handling here has no endpoint fallback. It shows the server's
                    // message if the body is JSON, and always closes the progress dialog.
                    Log.i(TAG, "onFailure: " + s + "++ " + statusCode);
                    try {
                        JSONObject obj = new JSONObject(s);
                        _toast(obj.getString("message"), "ic_error", "#FF4343");
                    } catch (Exception e) {
                        Log.i(TAG, "onFailure: " + e.getMessage());
                    }
                    progressDialog.dismiss();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String s) {
                    try {
                        // A missing "config" key throws before anything is stored, so the previous
                        // selection stays intact.
                        JSONObject resObj = new JSONObject(s);
                        String configData = resObj.getString("config");
                        // These keys are what onCreate restores and what the connect button reads
                        // as the config to dial.
                        prefs.edit().putString("current_selected_server_config_data", configData).commit();
                        prefs.edit().putString("current_selected_server_country_code", countryCode).commit();
                        prefs.edit().putString("current_selected_server_config_server_id", serverID).commit();
                        prefs.edit().putString("current_selected_server_config_labelName", labelName).commit();
                        prefs.edit().putString("current_selected_server_country_name", countryName).commit();
                        // True only when the list was opened while connected. The current VPN is
                        // stopped first, then the new config is dialed with the PropertiesService
                        // credentials.
                        if (serverConnect) {
                            stop_VPN();
                            try {
                                Application.User = PropertiesService.getEMAIL();
                                Application.Pass = PropertiesService.getPASSWORD();
                                prefs.edit().putString(getString(R.string.un_key), Application.User).commit();
                                prefs.edit().putString(getString(R.string.p_key), Application.Pass).commit();
                                // Reads back the value just stored, so it equals configData.
                                String vpncon = prefs.getString("current_selected_server_config_data", null);
                                if (vpncon != null) {
                                    handleNewVPNEntry(vpncon);
                                } else {
                                    _toast("server not available this time please try again", "ic_error", "#FF4343");
                                }
                            } catch (Exception e) {
                                _toast("server not available this time please try again", "ic_error", "#FF4343");
                                Log.i(TAG, "onSuccess: " + e.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        _toast("server not available this time please try again", "ic_error", "#FF4343");
                        Log.i(TAG, "onSuccess: " + e.getMessage());
                    }
                    // Closes the dialog after both the success and the error paths of the
                    // response.
                    progressDialog.dismiss();
                }
            });
        } catch (Exception e) {
            progressDialog.dismiss();
            Log.i(TAG, "actionServerIPDetails Exception" + e.getMessage());
        }
    }

    /**
     * menuAction() shows the settings menu with the logout action.
     */
    public void menuAction() {

        //Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(MainActivity.this, imgSetting);
        //Inflating the Popup using xml file
        popup.getMenuInflater()
                .inflate(R.menu.menu_setting, popup.getMenu());

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(menuItem -> {
            // Each menu action is handled here and the click is always reported as consumed. Any
            // other item id only shows a toast.
            switch (menuItem.getItemId()) {
                case (R.id.logout):
                    actionLogout();
                    break;
                case (R.id.settings):
                    startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                    break;
                default:
                    Toast.makeText(MainActivity.this, "Unknown menu source", Toast.LENGTH_SHORT).show();
            }
            return true;
        });

        popup.show();//showing popup menu
    }

    /**
     * actionLogout() function is meant to log out user.
     */
    public void actionLogout() {
        // stop_VPN is called only when a tun0 interface is up. If the interface check itself
        // throws, it counts as not connected.
        if (checkVPNConnection()) {
            try {
                stop_VPN();
            } catch (Exception e) {
                Log.i(TAG, "menuAction: " + e.getMessage());
            }
        }
        // The session is cleared before LoginActivity starts, and finish() removes this screen
        // from the back stack.
        session.setLogin(false);
        session.setToken(null);
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Resets the button image and status text first, then stops the connector, the active dialog
     * and the VPN in that order. If one step throws, the later ones are skipped and the error is
     * only logged.
     */
    public void stop_VPN() {
        rippleBackground.stopRippleAnimation();
        rippleBackgroundCancel.stopRippleAnimation();
        try {
            buttonLogin.setImageResource(R.drawable.con_start);
            txtInfo.setText("no process tap on connect button");
            mConn.stop();
            mConn.service.stopActiveDialog(getApplicationContext());
            mConn.service.stopVPN();
        } catch (Exception e) {
            Log.i(TAG, "stop_VPN: " + e.getMessage());
        }
    }

    public boolean isNetworkAvailable(Context con) {
        ConnectivityManager cm =
                (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, which gives false here.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    //this function can get the mac of device.
    public String getWifiMacAddress() {
        // Only the interface named wlan0 is read. It returns "" if that interface is absent, has
        // no hardware address, or if the enumeration throws.
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder sbuilder = new StringBuilder();
                for (byte b : macBytes) {
                    // Masking with 0xFF stops sign extension: byte -1 becomes 255, giving "ff"
                    // rather than "ffffffff". One-digit values get a leading zero, so bytes 0x0A,
                    // 0xFF give "0a:ff".
                    String mac = Integer.toHexString(b & 0xFF);
                    if (mac.length() == 1) mac = "0"+mac;
                    sbuilder.append(mac + ":");
                }
                if (sbuilder.length() > 0) {
                    // Drops the trailing colon added after the last byte.
                    sbuilder.deleteCharAt(sbuilder.length() - 1);
                }
                return sbuilder.toString();
            }
        } catch (Exception ex) {
        }
        return "";
    }

    public String getUniqueIMEIId(Context con) {
        try {
            TelephonyManager telephonyManager;
            telephonyManager = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);

            // The permission request is made only on API 23 and above. Below that, the code goes
            // straight to reading the ID.
            if (ContextCompat.checkSelfPermission(con,
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                return "";
            } else {
                String imei;
                // API 26 and above use getImei(), older levels use getDeviceId(). A null or empty
                // result falls back to Build.SERIAL, and any exception, such as a
                // SecurityException, returns "not_found".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    imei = telephonyManager.getImei();      // Requires API 26!
                } else {
                    imei = telephonyManager.getDeviceId();  // All other APIs
                }
                Log.e("imei", "=" + imei);
                if (imei == null || imei.isEmpty()) {
                    return Build.SERIAL;
                } else {
                    return imei;
                }
            }
        } catch (Exception e) {
            return "not_found";
        }
    }

    public void handleNewVPNEntry(String vpnConfig) {
        // All whitespace, including newlines, is removed before matching, so the stored profile
        // name is the config text with no whitespace. A config made only of whitespace does
        // nothing.
        vpnConfig = vpnConfig.replaceAll("\\s", "");

        if (!vpnConfig.equals("")) {
            boolean found = false;
            // A profile whose name equals the stripped config is reused, so picking the same
            // server twice does not create a second profile.
            for (VpnProfile vpn : ProfileManager.getProfiles()) {
                if (vpn.mName.equals(vpnConfig)) {
                    found = true;
                    startVPN(vpn);
                    break;
                }
            }

            if (!found) {
                VpnProfile vpn = ProfileManager.create(vpnConfig);
                startVPN(vpn);
            }
        }
    }

    /**
     * Only the profile's UUID is passed on, as a string under the key "<package>.UUID".
     * GrantPermissionsActivity is then responsible for starting the connection.
     */
    private void startVPN(VpnProfile vp) {
        Intent intent = new Intent(MainActivity.this, GrantPermissionsActivity.class);
        intent.putExtra(getPackageName() + ".UUID", vp.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("active_tab", mLastTab);
    }

    /**
     * VPNConnector calls this on each service update. Traffic counters refresh on every update in
     * state 5, but buttons and ripples change only when the state differs from mConnectionState,
     * so repeated updates do not restart the animations.
     */
    private void updateUI(OpenVpnService service) {
        int state = service.getConnectionState();
        // Called on every update, not only when the state changes.
        service.startActiveDialog(this);
        Log.i(TAG, "updateUI: " + service.getConnectionStateName());
        if (state == 5) {
            // The oneway_bytecount format combines deltaStats, formatted with flag true, and
            // newStats, formatted with false. writeStatusField then renders the result as HTML.
            writeStatusField(txInfo, R.string.tx, getString(R.string.oneway_bytecount, OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true), OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false)));
            writeStatusField(rxInfo, R.string.rx, getString(R.string.oneway_bytecount, OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true), OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false)));
        }
        if (mConnectionState != state) {
            // In state 6 the idle layout returns and the server picker becomes clickable. In state
            // 5 the end icon and ripple show. States 1, 3 and 4 show the cancel button and lock
            // the picker.
            if (state == 6) {
                Drawable myDrawable = getResources().getDrawable(getResources().getIdentifier("@drawable/con_start", null, getPackageName()));
                buttonLogin.setImageDrawable(myDrawable);
                serverSrcAble.setClickable(true);
                txtInfo.setText("Disconnected");
                buttonLogin.setClickable(true);
                buttonLogin.setVisibility(View.VISIBLE);
                btnConCancel.setVisibility(View.GONE);
                rippleBackground.setVisibility(View.VISIBLE);
                rippleBackgroundCancel.setVisibility(View.GONE);
                connectionStatus = false;
                rippleBackground.stopRippleAnimation();
                rippleBackgroundCancel.stopRippleAnimation();
            } else if (state == 5) {
                Drawable myDrawable = getResources().getDrawable(getResources().getIdentifier("@drawable/con_end", null, getPackageName()));
                buttonLogin.setImageDrawable(myDrawable);
                txtInfo.setText("Connected");
                buttonLogin.setClickable(true);
                buttonLogin.setVisibility(View.VISIBLE);
                btnConCancel.setVisibility(View.GONE);
                rippleBackground.setVisibility(View.VISIBLE);
                rippleBackgroundCancel.setVisibility(View.GONE);
                rippleBackgroundCancel.stopRippleAnimation();
                if (!rippleBackground.isRippleAnimationRunning()) {
                    rippleBackground.startRippleAnimation();
                }
                serverSrcAble.setClickable(true);
                connectionStatus = true;
            } else if (state == 1) {
                txtInfo.setText("Authenticating");
                buttonLogin.setClickable(false);
                buttonLogin.setVisibility(View.GONE);
                btnConCancel.setVisibility(View.VISIBLE);
                rippleBackground.setVisibility(View.GONE);
                rippleBackgroundCancel.setVisibility(View.VISIBLE);
                rippleBackground.stopRippleAnimation();
                if (!rippleBackgroundCancel.isRippleAnimationRunning()) {
                    rippleBackgroundCancel.startRippleAnimation();
                }
                serverSrcAble.setClickable(false);
                connectionStatus = false;
            } else if (state == 3) {
                txtInfo.setText("Authenticated");
                buttonLogin.setClickable(false);
                buttonLogin.setVisibility(View.GONE);
                btnConCancel.setVisibility(View.VISIBLE);
                rippleBackground.setVisibility(View.GONE);
                rippleBackgroundCancel.setVisibility(View.VISIBLE);
                rippleBackground.stopRippleAnimation();
                if (!rippleBackgroundCancel.isRippleAnimationRunning()) {
                    rippleBackgroundCancel.startRippleAnimation();
                }
                serverSrcAble.setClickable(false);
                connectionStatus = false;
            } else if (state == 4) {
                txtInfo.setText("Connecting");
                buttonLogin.setClickable(false);
                buttonLogin.setVisibility(View.GONE);
                btnConCancel.setVisibility(View.VISIBLE);
                rippleBackground.setVisibility(View.GONE);
                rippleBackgroundCancel.setVisibility(View.VISIBLE);
                rippleBackground.stopRippleAnimation();
                if (!rippleBackgroundCancel.isRippleAnimationRunning()) {
                    rippleBackgroundCancel.startRippleAnimation();
                }
                serverSrcAble.setClickable(false);
                connectionStatus = false;
            }
            // Recorded for any new state, including codes with no branch, which leave the layout
            // unchanged.
            mConnectionState = state;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh connector is created on each resume, and its onUpdate forwards to updateUI.
        // onPause unbinds it, so no UI updates arrive while the screen is paused.
        mConn = new VPNConnector(MainActivity.this, true) {

            @Override
            public void onUpdate(OpenVpnService service) {
                updateUI(service);
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        // The dialog is stopped and the connector unbound before super.onPause, while mConn is
        // still bound.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
    }

    /**
     * onResponse() checks the dialing response and shows an error when it is unsuccessful or empty.
     *
     * @param call     the call that was sent.
     * @param response the response received for the call.
     */
    @Override
    public void onResponse(Call<String> call, retrofit2.Response<String> response) {
        Log.d(TAG, "onResponse: " + response.body());
        // A successful response with a non-empty body leaves the UI unchanged. Anything else marks
        // dialing as failed and shows an error dialog.
        if (response.isSuccessful() && !TextUtils.isEmpty(response.body())) {
            // Nothing to do for a valid response
        } else {
            Log.d(TAG, "Response incorrect: " + call.request().toString());
            txtInfo.setText("Dialing failed");
            onError("Response error. Please try again.");
        }
    }

    /**
     * onFailure() function is meant to indicate that the server was unreachable.
     *
     * @param call      the call that failed.
     * @param throwable the cause of the failure.
     */
    @Override
    public void onFailure(Call<String> call, Throwable throwable) {
        // The throwable's message is appended to the text, so a null message shows as "null".
        onError("Network error. Please try again. " + throwable.getMessage());
        txtInfo.setText("Dialing failed");
    }


    /**
     * Shows the given error message in an alert dialog.
     *
     * @param message the error message to show.
     */
    private void onError(String message) {
        // The dialog has only a title and a message, with no buttons, and it stays until the user
        // dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setTitle("Error");
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the given success message in an alert dialog.
     *
     * @param message the message to show.
     */
    private void onSuccessAleart(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setTitle("Success");
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * checkVPNConnection() function is to check VPN connection is working or not
     */
    private boolean checkVPNConnection() {
        List<String> networkList = new ArrayList<String>();
        try {
            // Collects the names of interfaces that are up and reports a connection only if one of
            // them is named tun0. An enumeration error returns false.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.isUp())
                    continue;
                networkList.add(intf.getName());
            }
        } catch (Exception e) {
            return false;
        }
        return networkList.contains("tun0");
    }

    private void writeStatusField(View view, int id, String data) {
        // The view must be a TextView, otherwise the cast throws. The text is parsed as HTML
        // before it is set.
        TextView tv = (TextView) view;
        tv.setText(Html.fromHtml(data));
    }

    /**
     * _toast() shows a custom toast with the given message, icon and background color.
     */
    private void _toast(String msg, String icon, String color) {
        // Inflate the Layout
        LayoutInflater inflater = getLayoutInflater();

        // inflate custom_toast into the custom_toast_layout root
        View layout = inflater.inflate(R.layout.custom_toast, findViewById(R.id.custom_toast_layout));
        // The plain color is replaced at once by the rounded input_btn_radius background. That
        // drawable is cast to GradientDrawable and filled with the color, so the resource must be
        // a shape drawable. A malformed color string makes parseColor throw.
        layout.setBackgroundColor(Color.parseColor(color));
        layout.setBackgroundResource(R.drawable.input_btn_radius);
        GradientDrawable drawable = (GradientDrawable) layout.getBackground();
        drawable.setColor(Color.parseColor(color));

        ImageView imageView = layout.findViewById(R.id.notifyIcon);
        // Looks up the icon drawable by name and falls back to ic_notification when the name
        // resolves to 0.
        int id = getResources().getIdentifier("@drawable/" + icon, null, getPackageName());
        if (id != 0) {
            Drawable myDrawable = getResources().getDrawable(id);
            imageView.setImageDrawable(myDrawable);
        } else {
            imageView.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("@drawable/ic_notification", null, getPackageName())));
        }
        TextView tv = layout.findViewById(R.id.txtvw);
        tv.setText(msg);
        Toast toast = new Toast(getApplicationContext());
        // The toast appears at the bottom of the screen, offset 100 pixels up, and uses the long
        // duration.
        toast.setGravity(Gravity.BOTTOM, 0, 100);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
