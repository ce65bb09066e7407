/*
 * Keeps the app's account, tunnel, main-tunnel and country settings in the private "userDetails"
 * preferences file, and holds a copy of each value in a field that the constructor loads once.
 * Getters return the field, and each setter commits its key synchronously and then updates the
 * field, so readers of the same instance see the new value. parseFromJson and parseFromMainTunnel
 * turn a server JSON reply into calls to those setters and report an integer result code. Callers
 * should share the instance from getInstance, because the public constructor builds a separate
 * copy whose fields do not follow writes made through another instance.
 */
package com.jaltemex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

public class SettingPreferences {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static SettingPreferences sInstance;
    private SharedPreferences preferences;
    private Context mContext;
    /**
     * Field names and preference keys differ in several places: userName is stored under "user",
     * password under "pass", name under "tunnel_name" and expired_date under "expiry_date". Keep
     * the field, the constructor read and the setter key in step when adding or renaming a value.
     */
    String userName;
    String password;
    /** Getting value of Tunnel **/

    String tunnel_ip;
    int tunnel_port;
    int protocol;
    int status;
    String http_host;
    String name;
    String pin;
    String expired_date;
    String server_id;
    String country_name , country_code , country_server_number;

    String main_tunnel_ip;
    int main_tunnel_port;
    String main_path;

    String country_json_list;
    /**
     * Synchronized so that two threads making the first call build only one instance. The
     * application context is stored so the singleton holds no Activity, and the context passed on
     * later calls is ignored.
     */
    public static synchronized SettingPreferences getInstance(Context context){
        if(sInstance ==null ){
            sInstance = new SettingPreferences(context.getApplicationContext());

        }
        return sInstance;
    }


    public SettingPreferences(Context aContext) {
        mContext = aContext;
        preferences = aContext.getSharedPreferences("userDetails", Context.MODE_PRIVATE);

        userName = preferences.getString("user", "");
        password = preferences.getString("pass", "");
        // These defaults apply only while the key is absent, and Clear reloads the same defaults
        // after it removes these keys.
        tunnel_ip = preferences.getString("tunnel_ip", "203.0.113.10");
        tunnel_port = preferences.getInt("tunnel_port", 80);
        protocol = preferences.getInt("protocol",1);
        status = preferences.getInt("status", 1);
        http_host = preferences.getString("http_host", "");
        name = preferences.getString("tunnel_name", "");
        pin = preferences.getString("pin", "");
        expired_date = preferences.getString("expiry_date","");
        server_id = preferences.getString("server_id","");

        // The main tunnel uses the bare keys "ip", "port" and "path", which are separate from
        // "tunnel_ip" and "tunnel_port" above.
        main_tunnel_ip = preferences.getString("ip", "relay.example");
        main_tunnel_port = preferences.getInt("port", 443);
        main_path = preferences.getString("path", "/");

        // The stored country list, or null until a server list has been saved.
        country_json_list = preferences.getString("country_list", null);
        country_name = preferences.getString("country","");
        country_code = preferences.getString("country_code","");
        country_server_number = preferences.getString("server_number","");
    }

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        // commit() writes to disk on the calling thread before it returns. Its boolean result is
        // not checked, so the field below is assigned whether or not the write succeeded, and
        // every other setter follows the same pattern.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("server_id", server_id);
        editor.commit();
        this.server_id = server_id;
    }

    public String getCountry_name() {
        return country_name;
    }

    /**
     * Stored under the key "country", which the constructor reads back into this field.
     */
    public void setCountry_name(String country_name) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("country", country_name);
        editor.commit();
        this.country_name = country_name;
    }

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("country_code", country_code);
        editor.commit();
        this.country_code = country_code;
    }

    public String getCountry_server_number() {
        return country_server_number;
    }

    /**
     * Stored under "server_number" rather than under the field's name.
     */
    public void setCountry_server_number(String country_server_number) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("server_number", country_server_number);
        editor.commit();
        this.country_server_number = country_server_number;
    }

    public int getMain_tunnel_port() {
        return main_tunnel_port;
    }
    public String getMain_tunnel_ip() {
        return main_tunnel_ip;
    }

    public void setMain_tunnel_ip(String main_tunnel_ip) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ip",main_tunnel_ip);
        editor.commit();
        this.main_tunnel_ip = main_tunnel_ip;
    }

    public String getMain_path() {
        return main_path;
    }

    public void setMain_path(String main_path) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("path",main_path);
        editor.commit();
        this.main_path = main_path;
    }

    /**
     * Stored under the key "port"; the other tunnel port has its own key, "tunnel_port".
     */
    public void setMain_tunnel_port(int main_tunnel_port) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("port",main_tunnel_port);
        editor.commit();
        this.main_tunnel_port = main_tunnel_port;
        System.out.println(" Tunnel port is " + main_tunnel_port);
    }

    public String getExpired_date() {
        return expired_date;
    }

    public void setExpired_date(String expired_date) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("expiry_date",expired_date);
        editor.commit();
        System.out.println("Data Show " + expired_date );
        this.expired_date = expired_date;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pin",pin);
        editor.commit();
        this.pin = pin;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("status",status);
        editor.commit();
        this.status = status;
        System.out.println(" Status from Server " + status );
    }

    public String getHttp_host() {
        return http_host;
    }

    public void setHttp_host(String http_host) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("http_host",http_host);
        editor.commit();
        this.http_host = http_host;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        Log.e("username","userName is " + userName);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user", userName);
        editor.commit();
        this.userName = userName;
    }


    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        Log.e("password","password is set");
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pass", password);
        editor.commit();
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        Log.e("name","Name "+name);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("tunnel_name",name);
        editor.commit();
        this.name = name;
    }
    public String gettunnel_ip() {
        return tunnel_ip;
    }

    public void settunnel_ip(String tunnel_ip) {
        Log.e("password","Tunnel Ip  is "+tunnel_ip);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("tunnel_ip", tunnel_ip);
        editor.commit();
        this.tunnel_ip = tunnel_ip;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("protocol",protocol);
        editor.commit();
        this.protocol = protocol;
    }

    public int gettunnel_port() {

        return tunnel_port;
    }

    public void settunnel_port(int tunnel_port) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("tunnel_port", tunnel_port);
        editor.commit();
        this.tunnel_port = tunnel_port;
    }

    public String getCountry_json_list() {
        return country_json_list;
    }

    /**
     * SharedPreferences treats a null value as a removal, so a later instance reads the
     * constructor's null default back.
     */
    public void setCountry_json_list(String country_json_list) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("country_list",country_json_list);
        editor.commit();
        this.country_json_list = country_json_list;
    }

    /**
     * Returns 7 when jsonString is null, 8 when parsing or any required key fails, the server's
     * status when it is 2 to 6, 0 for any other status, and 1 after a status-1 reply has been
     * stored. For example, {"status":4} stores status 4 and returns 4, while {"status":9} stores 9
     * and returns 0.
     */
    public int parseFromJson(String jsonString){
        if(jsonString != null){
            try {

                Log.e("Response here ", "Response from url 1>>>>>>: "+jsonString);

                JSONObject jobj = new JSONObject(jsonString);
                Log.e("Response here ", "Response from url 2>>>>>>: ");
                int status_server = jobj.getInt("status");
                // Status is committed before the branch, so it is saved for every integer value,
                // including values that end in a return of 0 or a later 8.
                setStatus(status_server);
                System.out.println("Status from  " + status_server );
                // Every key is read before any setter runs. A status-1 reply that lacks a key such
                // as "http_host" therefore throws before the setters, returns 8, and leaves the
                // stored tunnel and country values unchanged, with only status updated.
                if (status_server==1){

                    String expired_date = jobj.getString("expiry_date");
                    System.out.println(" Expired date  " + expired_date);

                    /**  sever param   */
                    String s_ip = jobj.getString("tunnel_ip");
                    String s_id = jobj.getString("server_id");

                  /**  Country information   */
                    String country_name = jobj.getString("country");
                    String country_code = jobj.getString("country_code");
                    String country_number = jobj.getString("server_number");

                    System.out.println("Tunnel Ip  "+s_ip);

                    String isp_name =jobj.getString("tunnel_name");
                    System.out.println("Tunnel Name  "+isp_name);

                    int protocol = jobj.getInt("protocol");
                    System.out.println("Tunnel protocol  "+protocol);

                    int s_port = jobj.getInt("tunnel_port");
                    System.out.println("Tunnel port  "+s_port);

                    String http_hosts = jobj.getString("http_host");
                    System.out.println(" Http host  "+http_hosts);

                    System.out.println("Json Value of  tunnel_ip " + s_ip + "Port " + s_port+ "  Protocol " + protocol +" " + expired_date );

                    // Each setter commits on its own, so storing one reply makes ten separate
                    // synchronous writes.
                    settunnel_ip(s_ip);
                    setServer_id(s_id);
                    setCountry_name(country_name);
                    setCountry_code(country_code);
                    setCountry_server_number(country_number);
                    setName(isp_name);
                    settunnel_port(s_port);
                    setProtocol(protocol);
                    setHttp_host(http_hosts);
                    setExpired_date(expired_date);

                    return 1;
                }else if(status_server==2){
                    return 2;
                }else if(status_server==3){
                    return 3;
                }else if(status_server==4){
                    return 4;
                }else if(status_server==5){
                    return 5;
                }else if(status_server==6){
                    return 6;
                }
                // Unknown status
                return 0;

            } catch (Exception exception) {
                // Reached for malformed JSON text, a missing or mistyped key, or any exception
                // thrown by the setters.
                System.out.println("Error from the tunnel_ip " + exception);
                return 8;
            }
        }
        // No response
        return 7;
    }

    /**
     * Returns 0 when jsonString is null, 2 when parsing or a key fails, and 1 after ip, port and
     * path are stored. These codes differ from those of parseFromJson, so the two results must not
     * be compared with each other. All three keys are read before the first setter, so a reply
     * that lacks "path" returns 2 and changes nothing.
     */
    public int parseFromMainTunnel(String jsonString){
        if(jsonString != null){
            try{

                JSONObject jobj = new JSONObject(jsonString);
                /**  Main Tunnel param   */
                String ip = jobj.getString("ip");
                int port = jobj.getInt("port");
                String path = jobj.getString("path");

                System.out.println(" Json response from server  >>>>>  "+ip+ " "+port+"  "+path);

                setMain_tunnel_ip(ip);
                setMain_tunnel_port(port);
                setMain_path(path);
                return  1;


            }catch (Exception e){
                System.out.println(" Error from the Main tunnel  " + e.getMessage());
                return 2;
            }

        }
        // No response
        return 0;
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, and that case counts as
     * offline. The Toast is shown from inside this method, so it must run on a thread with a
     * Looper, normally the main thread.
     */
    public boolean CheckedOnline(){
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwInfo = connManager.getActiveNetworkInfo();

        if(nwInfo!= null && nwInfo.isConnected() && nwInfo.isAvailable()){
                return true;
        }else {
            Toast.makeText(mContext, " No Internet connection! Please Check Connection", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Removes only status, credentials, tunnel ip, port and http host; pin, expiry, server,
     * country and main tunnel keys are kept. The removed fields go back to the defaults that a new
     * instance would load.
     */
    public boolean Clear(){
        // Each key is removed in its own synchronous commit. The fields are re-read only after all
        // six removals, so they pick up the defaults. The method returns true whatever the commits
        // report.
        preferences.edit().remove("status").commit();
        preferences.edit().remove("user").commit();
        preferences.edit().remove("pass").commit();

        preferences.edit().remove("tunnel_ip").commit();
       preferences.edit().remove("tunnel_port").commit();

        preferences.edit().remove("http_host").commit();
        status = preferences.getInt("status", 1);
        userName = preferences.getString("user", "");
        password = preferences.getString("pass", "");
        tunnel_ip = preferences.getString("tunnel_ip", "203.0.113.10");
        tunnel_port = preferences.getInt("tunnel_port", 80);
        http_host = preferences.getString("http_host", "");

        System.out.println("Call from Main Activity  ");
        return true;
    }
}
