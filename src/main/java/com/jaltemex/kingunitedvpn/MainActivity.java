/*
 * Runs the VPN login screen. On start it polls a configuration endpoint every five seconds until
 * it has the main tunnel settings and then the country list, and caches both in
 * SettingPreferences. The connect button posts the credentials, carrier codes, device id and
 * chosen server to the tunnel host with Volley. A result code of 1 leads through VpnService
 * consent to starting and binding EasyVpnService, which reports back through the Handler given to
 * it on bind. The button text together with isTextChanged, lStatus and vpnServerStatus decides
 * whether the next click connects, stops or disconnects, and one-shot timers reset the UI when a
 * step stalls.
 */
package com.jaltemex.kingunitedvpn;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.haipq.android.flagkit.FlagImageView;
import com.jaltemex.common.Country;
import com.jaltemex.common.MyDatabaseHelper;
import com.jaltemex.common.SettingPreferences;
import com.jaltemex.common.Statistic;
import com.jaltemex.common.compressor.Minilzo;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the Handler.Callback for messages from the bound service, and as the Statistic listener
 * that receives the byte counters shown on screen.
 */
public class MainActivity extends AppCompatActivity implements Handler.Callback, Statistic.OnStatistics {
    AlertDialog.Builder alertDialogBuilder;

    RequestQueue requestQueue;
    private EditText txtUserName, txtPassword;
    String userName, password;
    private Button btnConnect;
    private TextView txt_date, txt_connect_status;
    private ListView lv;
    private  LinearLayout countrySelect;
    private TextView list_country;
    private FlagImageView flag_imageView;
    private EditText txt_pin;
    /**
     * Server id picked in the country dialog. When set, it takes priority over the server id saved
     * in preferences on the next connect.
     */
    String myListServerid;
    String pin;
    String serverid;
    /**
     * Set as soon as bindService is called, so doUnbindService only unbinds after a bind was
     * requested. This makes repeated unbind calls from the timers harmless.
     */
    private boolean mIsBound;
    String uuid;
    SettingPreferences preferences;
    MyDatabaseHelper helper;
    private TextView byte_in, byte_out;
    Handler mHandler;
    ButtonConnectTimer buttonConnectTimer;
    Timer timer;
    /**
     * True once the service has reported a connection. While true, a click takes the disconnect
     * branch even if the button reads "Connect".
     */
    boolean isTextChanged = false;
    /**
     * Sent as the app query parameter when the main tunnel settings are fetched.
     */
    String app = "easytunnel-ssl";
    AlertDialog.Builder alertDialog;
    /**
     * mcc and mnc stay 0, or keep their last values, when no network operator can be read.
     */
    int easyTunnel_port, mcc, mnc;
    Country country;
    ArrayList<Country> myList;
    MyAdapter myadapter;
    /**
     * country_list is posted unchanged as the country_list parameter. lStatus is 0 normally and 1
     * while a disconnect is in progress, and vpnDetails sends it as the logout parameter.
     */
    int country_list = 1, lStatus = 0;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected.
     */
    public EasyVpnService mService = null;
    MainTunnelTimer mainTunnelTimer;
    ConnectTimer connectTimer;
    /**
     * Set true by the service's connect message. ConnectTimer checks it two seconds after
     * authentication to decide whether the attempt failed.
     */
    private boolean vpnServerStatus = false;
    /**
     * Set on any successful response from the main tunnel request, whatever the parse result. From
     * then on MainTunnelTimer moves on to fetching the country list.
     */
    boolean tunnel_response = false;
    boolean country_response = false;

    /**
     * On bind, hands mHandler to the service so that its messages reach handleMessage on the main
     * thread.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mService = ((EasyVpnService.LocalBinder) binder).getInstance();
            mService.setHandler(mHandler);
            System.out.println(" OnServiceConnected  1>>  ");
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };
    /**
     * Only forwards to the superclass. The PermissionsManager callbacks in onCreate are empty, so
     * the screen works the same whether permissions are granted or denied.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * Sets up the views, starts the configuration polling, restores saved credentials and wires
     * the country picker and the connect button.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this, new PermissionsResultAction() {
            @Override
            public void onGranted() {}

            @Override
            public void onDenied(String permission) {}
        });

        // Built with this activity as its callback on the main thread's looper, so service
        // messages are handled on the UI thread.
        if (mHandler == null) {
            mHandler = new Handler(this);
        }
        txtUserName = findViewById(R.id.editUserId);
        txtPassword = findViewById(R.id.editPassword);
        btnConnect = findViewById(R.id.btnConnect_l);
        txt_date = findViewById(R.id.txt_expired);
        txt_pin = findViewById(R.id.edit_pin);
        txt_connect_status = findViewById(R.id.txt_connect_status);
        list_country = findViewById(R.id.list_country_l);
        countrySelect=findViewById(R.id.dl);
        flag_imageView = findViewById(R.id.image_con_l);
        byte_in = findViewById(R.id.byte_in);
        byte_out = findViewById(R.id.byte_out);
        // Registers this activity on the Statistic singleton, so onByteIn and onByteOut receive
        // the traffic counters.
        Statistic.getInstance(getApplicationContext()).onStatistics = this;
        flag_imageView.setVisibility(View.GONE);
        requestQueue = Volley.newRequestQueue(this);
        mainTunnelTimer = new MainTunnelTimer();
        timer = new Timer();
        // Polling starts here, before preferences and helper are assigned below. The first tick
        // only queues a request, and Volley delivers its callback on the main thread after
        // onCreate has returned.
        timer.schedule(mainTunnelTimer, 0, 5000);
        alertDialog = new AlertDialog.Builder(MainActivity.this);

        // Builds a fresh dialog and list on every tap. The country list is parsed from the cached
        // JSON only when myList is still null or empty.
        countrySelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

                LayoutInflater inflater = getLayoutInflater();
                View convertView = inflater.inflate(R.layout.list_view, null);

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.setView(convertView);
                lv = convertView.findViewById(R.id.mylist_lulu);
                // This local AlertDialog hides the builder field of the same name. The item click
                // below cancels this instance.
                AlertDialog alertDialog = alert.create();
                alertDialog.setTitle(" Select country....");

                // If the cache is null, myList stays an empty list and the dialog opens empty. A
                // JSONException keeps the entries parsed before it.
                if (myList == null || myList.isEmpty()) {

                    String countryJson = preferences.getCountry_json_list();
                    try {
                        myList = new ArrayList<>();
                        System.out.println(" Response from server " + countryJson);
                        if (countryJson != null) {
                            JSONObject obj = new JSONObject(countryJson);
                            JSONArray arr = obj.getJSONArray("country_list");
                            System.out.println(" Lenth of country list " + arr.length());
                            helper.addLog(0, " Requesting vpn details for country " + countryJson);
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject jsnobject = arr.getJSONObject(i);
                              /*
                                     Country list entry: id, country, code, server count
                                */
                                System.out.println(" Lenth of country list >>> >>> " + jsnobject.toString());
                                String id = jsnobject.getString("id");
                                String country = jsnobject.getString("country");
                                String code = jsnobject.getString("country_code");
                                String serverNumber = jsnobject.getString("server_number");
                                System.out.println(" Country and code  " + country + " " + code + " Id" + id + " server code " + serverNumber);
                                // Each entry needs the id, country, country_code and server_number
                                // keys. A missing key throws and stops the loop at that entry.
                                myList.add(new Country(id, country, code, serverNumber));
                            }
                        } else {
                            System.out.println(" Country response null from server ");
                            helper.addLog(1, "Country response null from server ");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                myadapter = new MyAdapter(getApplicationContext(),R.layout.list_item, myList);
                lv.setAdapter(myadapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Builds the drawable name from the lower-cased country code, for example
                        // code "DE" gives "flag_de".
                        String flagImage = "flag_" + myList.get(position).getCode_country().toLowerCase(Locale.ROOT);
                        System.out.println("Country flage " + flagImage);
                        // Throws NumberFormatException if server_number is not an integer.
                        int serverCount = Integer.parseInt(myList.get(position).getServer_count());
                        myListServerid = myList.get(position).get_id();
                      flag_imageView.setVisibility(View.VISIBLE);
                        flag_imageView.setImageResource(getApplicationContext().getResources().getIdentifier(flagImage, "drawable", getPackageName()));//showing only country name for when server count is zero
                        // A count of 0 shows only the name. A count of 3 shows the name followed
                        // by "    (Server 3) ".
                        if(serverCount==0){
                            list_country.setText(myList.get(position).getName_country());
                        }
                        else {
                            list_country.setText(myList.get(position).getName_country() + "    (Server " + myList.get(position).getServer_count() + ") ");
                        }

                        alertDialog.cancel();
                    }
                });
                alertDialog.show();            }
        });

        // preferences and helper must be assigned before any click handler or Volley callback uses
        // them.
        preferences = SettingPreferences.getInstance(getApplicationContext());
        helper = MyDatabaseHelper.getInstance(getApplicationContext());
        txtUserName.setText(preferences.getUserName());
        txtPassword.setText(preferences.getPassword());
        txt_pin.setText(preferences.getPin());
       // isMyServiceRunning is evaluated first and sets vpnServerStatus to true, so this condition
       // holds whenever EasyVpnService is found running. The screen then shows the connected
       // state.
       if (isMyServiceRunning(EasyVpnService.class)&& vpnServerStatus) {
            helper.addLog(0, "Service is already running  ");
           System.out.println(" VPN Status " +vpnServerStatus);
            txt_connect_status.setText("VPN CONNECTED ");
            // Goes through the same path as a granted VPN consent: it sends the connect action and
            // rebinds, so the new Handler reaches the running service.
            onActivityResult(0, RESULT_OK, null);
            btnConnect.setText(R.string.connected);
            btnConnect.setBackgroundResource(R.drawable.background_login);
           isTextChanged = true;
        }
        // Which branch runs depends on the button text and on the isTextChanged and lStatus flags.
        btnConnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                vpnServerStatus =false;
                String text = btnConnect.getText().toString();
                // Pressing during an attempt schedules ButtonConnectTimer for 800 ms later.
                // Because the text is not "Connect", the click also falls into the disconnect
                // branch below, which sets lStatus to 1 until the timer resets it to 0.
                if (text.equals("STOP CONNECTING")) {
                    //Button connect timer start
                    System.out.println(" Stop Connecting press ");
                    buttonConnectTimer = new ButtonConnectTimer();
                    timer = new Timer();
                    timer.schedule(buttonConnectTimer, 800);
                }
                userName = txtUserName.getText().toString();
                password = txtPassword.getText().toString();
                pin = txt_pin.getText().toString();
                System.out.println("username " + userName);
                // A pin alone is enough, or else both a username and a password. An empty pin with
                // user "a" and an empty password shows the toast and returns.
                if ((pin.isEmpty()) && (userName.isEmpty() || password.isEmpty())) {
                    Toast.makeText(getApplicationContext(),"username password or  pin empty ", Toast.LENGTH_LONG).show();
                    return;
                }

                helper.addLog(0, "Start Connecting");
                // Connects only when the button reads exactly "Connect", no connection has been
                // reported and no disconnect is in progress.
                if (text.equals("Connect") && !isTextChanged && lStatus == 0) {
                    txt_connect_status.setText(" Vpn start connecting ");
                    helper.addLog(0, "Connecting in process");
                    txt_connect_status.setText(" Connecting in process ");
                    btnConnect.setText("STOP CONNECTING");
                    btnConnect.setBackgroundResource(R.drawable.background_login3);
                    try {
                        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (tm != null) {
                            final String networkOperator = tm.getNetworkOperator();
                            if (!TextUtils.isEmpty(networkOperator)) {
                                // The operator string is split after its first three digits. For
                                // example "310260" gives mcc 310 and mnc 260.
                                mcc = Integer.parseInt(networkOperator.substring(0, 3));
                                mnc = Integer.parseInt(networkOperator.substring(3));
                                Log.e("Log", "Telephone Code " + networkOperator + "  " + mcc + " " + mnc);
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("Error from Telephony Number" + e);
                        // Any exception from reading the operator keeps the previous mcc and mnc,
                        // and the error toast is posted to the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {

                                Toast.makeText(getApplicationContext(), "Not identified Network  ", Toast.LENGTH_LONG).show();
                                helper.addLog(1, "Not identified Network");
                                }
                        });
                    }

                    // The ANDROID_ID is sent to the server as the uuid parameter.
                    uuid = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    System.out.println("username 3 " + userName + " " + uuid);

                    helper.addLog(0, "Trying get tunnel info " + app);
                    // Chooses the server id in this order: the dialog selection, then the saved
                    // server id, then null.
                    if(myListServerid!=null){
                       serverid=myListServerid;
                    }
                    else {
                        if(preferences.getServer_id()!= null) {
                            serverid = preferences.getServer_id();
                        }
                        else{
                            serverid=null;
                        }
                    }
                    System.out.println(" Server id 2 "+ serverid);
                    // Makes sure the loop below can run even if the country dialog was never
                    // opened.
                    if (myList == null || myList.isEmpty()) {
                        myList = new ArrayList<>();
                    }
                    // Updates the flag and label for the entry whose id matches, using the same
                    // label rules as the dialog.
                    if(serverid!=null) {
                        for (int i = 0; i < myList.size(); i++) {
                            if (serverid.equals(myList.get(i).get_id())) {
                                String flagImage = "flag_" + myList.get(i).getCode_country().toLowerCase(Locale.ROOT);

                                int serverCount = Integer.parseInt(myList.get(i).getServer_count());

                                myListServerid = myList.get(i).get_id();
                                flag_imageView.setVisibility(View.VISIBLE);
                                flag_imageView.setImageResource(getApplicationContext().getResources().getIdentifier(flagImage, "drawable", getPackageName()));//showing only country name for when server count is zero
                                if (serverCount == 0) {
                                    list_country.setText(myList.get(i).getName_country() + "");
                                } else {
                                    list_country.setText(myList.get(i).getName_country() + "    (Server " + myList.get(i).getServer_count() + ") ");
                                }
                            }
                        }
                    }

                    // Authentication is attempted only after the main tunnel IP and port have been
                    // loaded. Otherwise the attempt is only logged, and the button stays on "STOP
                    // CONNECTING".
                    if ((preferences.getMain_tunnel_ip()!=null)&&(preferences.getMain_tunnel_port()!=0)) {
                        vpnDetails(userName, password, pin, mnc, mcc ,serverid,
                                preferences.getMain_tunnel_ip(), preferences. getMain_tunnel_port(), preferences.getMain_path(),
                                uuid,lStatus);
                    }else{
                        helper.addLog(1,"Main tunnel IP,Port and path "+preferences.getMain_tunnel_ip() + " "+preferences.getMain_tunnel_port()+" "+preferences.getMain_path());
                    }
                    // The entered credentials are saved as soon as the request is queued, before
                    // the server has answered.
                    preferences.setUserName(userName);
                    preferences.setPassword(password);
                    preferences.setPin(pin);
                } else {
                    // Marks a disconnect in progress, so a following click cannot start a new
                    // connect until doVpnDisconnect or ButtonConnectTimer resets lStatus to 0.
                    lStatus = 1;
                    System.out.println("Logout status " + lStatus);
                    txt_connect_status.setText("DISCONNECTING...");
                    startService(getServiceIntent().setAction(EasyVpnService.ACTION_DISCONNECT));
                    System.out.println("VPN disconnected ");
                    txt_connect_status.setText("DISCONNECTED");
                }
            }
        });
        // With no network, offers a shortcut to the Wi-Fi settings. Choosing to work offline just
        // closes the dialog.
        if (!preferences.CheckedOnline()) {
            try {
                alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                // set title
                alertDialogBuilder.setTitle("EasyTunnel");
                // set dialog message
                alertDialogBuilder
                        .setMessage("You need a network connection to \n use this application.Please turn on \n mobile network or WI-FI in settings")
                        .setPositiveButton("Connect", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                alertDialogBuilder.setNegativeButton("Work offline", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Binding with BIND_AUTO_CREATE triggers onServiceConnected, which passes mHandler to the
     * service.
     */
    private void doBindService() {
        bindService(new Intent(MainActivity.this,
                EasyVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;

        System.out.println(" Establish a connection with the service.  We use an explicit ");
    }
    private void doUnbindService() {

        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the polling task itself, because the timer field may since have been replaced by
        // later one-shot schedules.
        mainTunnelTimer.cancel();
        doUnbindService();
    }

    /**
     * Fetches the main tunnel settings, which preferences parses and stores. They are used later
     * to build the authentication and country list URLs.
     */
    private void getMainTunnel() {
        String tunnel_url = "http://auth.tunnel-service.example/?app="+app;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, tunnel_url, null, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                helper.addLog(0, " Main tunnel from  server response " + response.toString());
                System.out.println(" Main tunnel server response country list >>> " + response.toString() + tunnel_url);
                // Setting this flag stops further tunnel requests from MainTunnelTimer, even if
                // the parse returns something other than 1.
                tunnel_response = true;
                //Loading preferences
                int result = preferences.parseFromMainTunnel(response.toString());
                if (result == 1) {
                    System.out.println(" Result from json response " + response.toString());
                    helper.addLog(0, " Result from json object response " + result);
                } else {
                    helper.addLog(1, " Error response from main tunnel " + result);
                    System.out.println(" Error response from Json Object");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                helper.addLog(1, "An Error occurred while making the request main tunnel response  " + error.getMessage());
                System.out.println("An Error occurred while making the request" + error.getMessage());
            }
        });
        requestQueue.add(jsObjRequest); //Add request to RequestQueue
    }


    /**
     * Posts the login form and turns the server's result code into the next UI state or a VPN
     * start.
     */
    private void vpnDetails(final String userName, final String password, final String pin, final int mnc, final int mcc, String serverID,
                            String easyTunnel_ip, int port, String path, final String uuid,final int lStatus) {

        // The default https port is left out of the url
        String ports = port != 443 ? "" + port : "";
        String url = "https://" + easyTunnel_ip + ":" + ports + path;
        txt_connect_status.setText(" Doing vpn authentication ");
        helper.addLog(0, " Requesting vpn connection  details " + url + " " + port);
        System.out.println(" Requesting vpn details  " + url + "   port " + port + " user" + userName);
        try {
            // Post params to be sent to the server
            StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    helper.addLog(0, "Response from Server  " + response);
                    System.out.println("Response from Server " + response);
                    int result = preferences.parseFromJson(response);
                    helper.addLog(0, " Result Code  " + result + "  ");
                    System.out.println("Result Code  " + result);
                    //condition check for wrong user pass
                    if (result == 1) {
                        // prepare returns null when VPN consent is already granted, and the
                        // connect action is then started directly. Otherwise the system consent
                        // screen is shown and its answer arrives in onActivityResult.
                        Intent intent = VpnService.prepare(MainActivity.this);
                        txt_connect_status.setText("Preparing connect with vpn server  ");
                        // If the service has not reported a connection within two seconds,
                        // ConnectTimer resets the button.
                        connectTimer = new ConnectTimer();
                        timer = new Timer();
                        timer.schedule(connectTimer, 2000);
                        if (intent != null) {
                            MainActivity.this.startActivityForResult(intent, 0);
                        } else {
                            onActivityResult(0, RESULT_OK, null);
                            helper.addLog(0, " VPN START   ");

                        }
                    } else if (result == 2) {
                        // Codes 2, 4 and 6 each show their own message. Every other code except 1
                        // counts as failed authentication. All of them return the button to
                        // "Connect".
                        txt_connect_status.setText(" Username password or pin is  expired   ");
                        btnConnect.setText("Connect");
                        btnConnect.setBackgroundResource(R.drawable.background_login2);
                    } else if (result == 4) {
                        txt_connect_status.setText(" Device id not match   ");
                        btnConnect.setText("Connect");
                        btnConnect.setBackgroundResource(R.drawable.background_login2);
                    } else if (result == 6) {
                        txt_connect_status.setText(" Device id not match  1 ");
                        btnConnect.setText("Connect");
                        btnConnect.setBackgroundResource(R.drawable.background_login2);
                    } else {
                        txt_connect_status.setText("Authentication failed  Username password Or pin not match  ");
                        helper.addLog(1, " Username password Or pin no match   " + result + "  ");
                        btnConnect.setText("Connect");
                        btnConnect.setBackgroundResource(R.drawable.background_login2);

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors are only logged. The button and status text keep whatever
                    // they showed before.
                    String message = null;
                    if (error.getMessage() == null) {
                        message = "Error.Response VPN Details";
                    } else {
                        message = error.getMessage();

                    }
                    Log.e("Error.Respons ", message);
                    System.out.println("Error response from server " + error.getMessage());
                    helper.addLog(1, "VPN Details " + message);

                }
            }) {
                // Volley sends these values form-encoded in the POST body. They are read when the
                // request is sent, not when it is built.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user", userName);
                    params.put("pass", password);
                    params.put("pin", pin);
                    params.put("mnc", String.valueOf(mnc));
                    params.put("mcc", String.valueOf(mcc));
                    params.put("server_id",serverID);
                    params.put("ip", easyTunnel_ip);
                    params.put("port", String.valueOf(port));
                    params.put("path", path);
                    params.put("uuid", uuid);
                    params.put("logout",String.valueOf(lStatus));
                    System.out.println(" VPN respnse details " + params.keySet());
                    return params;
                }
            };
            // Tags the request with the activity, which is the tag ButtonConnectTimer cancels.
            // Requests without this tag, such as the country list, are not cancelled.
            req.setTag(this);
            requestQueue.add(req);
        } catch (Exception e) {
            helper.addLog(1, " An Error occurred while making the request 2" + e.getMessage());
        }

    }
    /**
     * Posts country_list to the tunnel host, using the same URL rules as vpnDetails, and caches
     * the raw reply.
     */
    private void getServerList( int country_list,String easyTunnel_ip, int port, String path) {

        // The default https port is left out of the url
        String ports = port != 443 ? "" + port : "";
        String url = "https://" + easyTunnel_ip + ":" + ports + path;
        System.out.println(" URL is >>>>>>> from country list "+url);

        helper.addLog(0, " Country URL   " + url);
        System.out.println(" Requesting vpn details  " + url + "   port    >> " + port);
        try {
            // Post params to be sent to the server
            StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The reply is stored unparsed. The country dialog parses it later, so a
                    // malformed reply only shows up when the dialog opens.
                    country_response = true;
                    helper.addLog(0, " server list response   " + response);
                    preferences.setCountry_json_list(response);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String message = null;
                    if (error.getMessage() == null) {
                        message = "Error.Response VPN Details";
                    } else {
                        message = error.getMessage();

                    }
                    Log.e("Error.Respons ", message);
                    System.out.println("Error response from server " + error.getMessage());
                    helper.addLog(1, "Error response from server country  details   " + message);

                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("country_list", String.valueOf(country_list));
                    System.out.println(" VPN respnse details " + params.toString());
                    return params;
                }
            };
            requestQueue.add(req);
        } catch (Exception e) {
            helper.addLog(1, " An Error occurred while making the request 8" + e.getMessage());
        }

    }


    /**
     * Sends the logout form after a disconnect. The reply is parsed through parseFromJson only for
     * its result code, which is then logged.
     */
    private void vpnDetailslog(final String userName, final String password, final String pin, final int mnc, final int mcc, String serverID,
                               String easyTunnel_ip, int easyTunnel_port, String path, final String uuid,final  int logoutStatus) {
        // The default https port is left out of the url
        String ports = easyTunnel_port != 443 ? "" + easyTunnel_port : "";
        String url = "https://" + easyTunnel_ip + ":" + ports + path;
        System.out.println(" logout url 1"+url);
        helper.addLog(0, " Requesting vpn details log out " + url + " port " + easyTunnel_port);
        try {
            // Post params to be sent to the server
            StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    helper.addLog(0, "Response from Server logout " + response);
                    System.out.println("Response from Server logout" + response);
                    int result = preferences.parseFromJson(response);
                    helper.addLog(0, " Result Code logout " + result);
                    System.out.println(" Result Code logout  " + result);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    helper.addLog(1, " An Error occurred while making the request logout " + error.getMessage());
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user", userName);
                    params.put("pass", password);
                    params.put("pin", pin);
                    params.put("mnc", String.valueOf(mnc));
                    params.put("mcc", String.valueOf(mcc));
                    params.put("server_id",serverID);
                    params.put("ip", easyTunnel_ip);
                    params.put("port", String.valueOf(easyTunnel_port));
                    params.put("path", path);
                    params.put("uuid", uuid);
                    // The logout parameter is always sent as 1 by this request.
                    params.put("logout",String.valueOf(1));
                    System.out.println(" Log out Status from Server " + params.keySet());
                    return params;
                }
            };
            requestQueue.add(req);
        } catch (Exception e) {
            helper.addLog(1, " An Error occurred while making the request 5 " + e.getMessage());
        }

    }

    /**
     * Any result other than RESULT_OK does nothing, including a refused VPN consent. In that case
     * ConnectTimer resets the button after its delay.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (result == RESULT_OK) {
            startService(getServiceIntent().setAction(EasyVpnService.ACTION_CONNECT));
            doBindService();
            System.out.println("Service Start 1");
        }
    }

    /**
     * Used for both the connect and the disconnect actions, which are told apart only by the
     * intent action.
     */
    private Intent getServiceIntent() {
        System.out.println("Service Start 2");
        return new Intent(this, EasyVpnService.class);
    }

    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing, so the back key does not destroy
        // the activity or unbind the service.
        moveTaskToBack(true);
    }

    /**
     * Posting to the main looper lets this be called from any thread.
     */
    public void showMessage(final String inputMessage) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), inputMessage, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Posted to the main looper so that the counter callbacks can arrive from any thread. Bytes in
     * are shown on the Upload label.
     */
    public void onByteIn(final long inputStatus) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                byte_in.setText("Upload ↑  " + inputStatus);
                System.out.println("Uploaded Speed " + inputStatus);
            }
        });

    }

    /**
     * Bytes out are shown on the Download label.
     */
    public void onByteOut(final long OutStatus) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                byte_out.setText("Download ↓" + OutStatus);
                System.out.println("Downloaded  Speed " + OutStatus);
            }
        });
    }

    public void onVpnConnected() {
        System.out.println("VPN Connected ");
    }

    public void onVpnDisconnect() {
    }

    public void onVpnConnectFailed() {
    }

    /**
     * Round-trips a fixed string through Minilzo using 1024-byte buffers and prints each stage.
     */
    public void testCompression(){
        String decoded = "ABCABCABCABCABCAB C'est super de compresser des donnees";
        byte[] bInput = decoded.getBytes();
        byte[] bCompressed = new byte[1024];
        int[] outputSize = new int[1];

        Minilzo lzo = new Minilzo();
        lzo.LZOCompress(bInput, bInput.length, bCompressed,outputSize);
        System.out.println("LZO: OutputSize " + outputSize[0]);
        for(int i=0;i<1024;i++){
            System.out.printf("%d",bCompressed[i]);
        }
        System.out.println();
        byte[] bDecompressed = new byte[1024];
        int compressedSize = outputSize[0];
        // outputSize is a one-element array through which the size is passed back. It is set to
        // the buffer length before decompressing.
        outputSize[0] = 1024;
        int result = new Minilzo().LZODecompress(bCompressed,compressedSize,bDecompressed,outputSize);
        System.out.println("LZO: Finished Decompress " + result);
        System.out.println("LZO:  OutputSize " + outputSize[0]);
        for(int i=0;i<1024;i++){
            System.out.printf("%d",bDecompressed[i]);
        }
        System.out.println();
        // Builds the string from the whole 1024-byte buffer, so the bytes after the decompressed
        // data are included too.
        String decompressedString = new String(bDecompressed);
        System.out.println("LZO: " + decompressedString);
    }

    /**
     * Handles the service's disconnect message: sends the logout request and returns the screen to
     * its connect state.
     */
    private void doVpnDisconnect() {
        System.out.println("VPN is disconnected ");
        helper.addLog(0, "VPN is disconnected");
        txt_connect_status.setText("DISCONNECTED");


        uuid = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Reuses the credentials and server id from the last click. These are null if no click has
        // happened since the activity was created.
        if ((preferences.getMain_tunnel_ip()!=null)&&(preferences.getMain_tunnel_port()!=0)) {
            vpnDetailslog(userName, password, pin, mnc, mcc,serverid,
                    preferences.getMain_tunnel_ip(), preferences.getMain_tunnel_port(), preferences.getMain_path(),
                    uuid,lStatus);
        }
        System.out.println(" URL is >>>>>>>  logout 2 ");
        // After this reset, the text "Connect", isTextChanged false and lStatus 0 together let the
        // next click take the connect branch.
        runOnUiThread(new Runnable() {
            public void run() {
                btnConnect.setText("Connect");
                System.out.println("Sevivice Destroy Method Called ");
                btnConnect.setBackgroundResource(R.drawable.background_login2);
                isTextChanged = false;
                lStatus = 0;
                System.out.println("Logout Status  " + lStatus);
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.log) {
            Intent intent = new Intent(this, LogActivity.class);
            startActivity(intent);
        }
        // Returns true for every item, handled or not.
        return true;
    }

    /**
     * The service sends string resource ids as message.what values. Only the disconnect and
     * connect ids are acted on.
     */
    @Override
    public boolean handleMessage(Message message) {
        System.out.println("On handle Message ");
        if (message.what == R.string.disconnect) {
            doVpnDisconnect();

        } else if (message.what == R.string.connect) {
            System.out.println(" Server is conneced here >>>");
            btnConnect.setText(R.string.connected);
            btnConnect.setBackgroundResource(R.drawable.background_login);
            // Marks the attempt as successful, so the pending ConnectTimer does nothing and the
            // next click disconnects.
            vpnServerStatus =true;
            isTextChanged = true;
            txt_connect_status.setText("VPN CONNECTED ");
            // The flag and label come from the server details saved in preferences, not from the
            // dialog selection. The server number must parse as an integer.
            String Code_name = preferences.getCountry_code().toLowerCase(Locale.ROOT);
            System.out.println(" Country code " + Code_name);
            helper.addLog(0, " VPN Connected  ");
            String flagImage = "flag_" + Code_name;
            if (Integer.parseInt(preferences.getCountry_server_number())==0) {
                  flag_imageView.setImageResource(getApplicationContext().getResources().getIdentifier(flagImage, "drawable", getPackageName()));//showing only country name for when server count is zero
                  list_country.setText(preferences.getCountry_name());
            }
            else {
                  flag_imageView.setImageResource(getApplicationContext().getResources().getIdentifier(flagImage, "drawable", getPackageName()));
                  list_country.setText(preferences.getCountry_name() + "   (Server " + preferences.getCountry_server_number() + ")");

            }
            flag_imageView.setVisibility(View.VISIBLE);

            try {
                String expires_date = preferences.getExpired_date();
                Date date = new Date();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                String current_date = df.format(date);
                DecimalFormat formatter = new DecimalFormat("###,###");
                //convertinge strings to dates
                Date startDate = df.parse(current_date);
                Date endDate = df.parse(expires_date);
                System.out.println(" Starting date and expired date  " + startDate.toString() + " " + endDate.toString());
                // Find the difference between two dates
                long diffInMillisec = endDate.getTime() - startDate.getTime();
                System.out.println(" Time diffrence is " + diffInMillisec);
                int diffInDays = (int) (diffInMillisec / (1000 * 60 * 60 * 24));
                System.out.println(" diffDays diffrence is " + diffInDays);
                //Calculating the difference in Days
                txt_date.setText("You have  " + diffInDays + " days remaining ");
            } catch (Exception e) {
                // A missing or malformed expiry date ends up here and leaves the remaining-days
                // text unchanged.
                System.out.println(" Exception from date format " + e.getMessage());
            }
        }
        return true;
    }

    /**
     * Scans the running services by class name. It sets vpnServerStatus to true on every call,
     * whether or not the service is found.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        vpnServerStatus = true;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;

            }
        }
        return false;
    }
    /**
     * Runs on the Timer thread every five seconds. It fetches the main tunnel settings until one
     * answer arrives, then the country list until one arrives, then cancels itself.
     */
    class MainTunnelTimer extends TimerTask {
        public void run() {
            System.out.println(" Timer Called ");
            if (!tunnel_response) {
                System.out.println(" Timer called up >>>>> 1");
                getMainTunnel();
            }else if (!country_response) {
                System.out.println(" Timer called up >>>>> 2");
                // Reaches this step only after the tunnel settings have answered, so the IP, port
                // and path it reads from preferences have been stored by then.
                getServerList(country_list,preferences.getMain_tunnel_ip(), preferences. getMain_tunnel_port(), preferences.getMain_path());
            }
            else {
                System.out.println(" Timer called up >>>>> 3");
                 cancel();
            }
        }
    }

    /**
     * One-shot check scheduled two seconds after authentication succeeds. It resets the UI and
     * unbinds on the main thread if no connect message has arrived.
     */
    class ConnectTimer extends TimerTask {
        public void run() {
            if (!vpnServerStatus) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        txt_connect_status.setText(" Failed to connected Server ");
                        doUnbindService();
                        btnConnect.setBackgroundResource(R.drawable.background_login2);
                        btnConnect.setText("Connect");
                    }
                });

            }
        }

    }


    /**
     * One-shot reset 800 ms after "STOP CONNECTING" is pressed. It drops the pending
     * authentication request, unbinds and clears lStatus.
     */
    class ButtonConnectTimer extends TimerTask {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {

                    if (requestQueue != null) {
                        // Cancels only requests tagged with the activity, which here are the
                        // vpnDetails requests.
                        requestQueue.cancelAll(MainActivity.this);
                    }
                    btnConnect.setText("Connect");
                    txt_connect_status.setText(" Failed to connected Server ");
                    doUnbindService();
                    btnConnect.setBackgroundResource(R.drawable.background_login2);
                    lStatus = 0;
                    System.out.println(" Connection stop call ");
                }
            });
        }
    }

}
