package com.jaltemex.common;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that sign-in and discovery rest on: parseFromJson's and parseFromMainTunnel's codes. */
@RunWith(RobolectricTestRunner.class)
public class SettingPreferencesTest {
    /**
     * A full status-1 answer. Dropping any one key, as missingKeyLeavesTunnelSettingsAsTheyWere
     * does, makes parsing give 8.
     */
    private static final String GOOD = "{\"status\":1,\"expiry_date\":\"2031-01-02\",\"tunnel_ip\":\"10.1.2.3\",\"tunnel_port\":5000,"
            + "\"protocol\":0,\"http_host\":\"h.example\",\"server_id\":\"7\",\"country\":\"Japan\",\"country_code\":\"JP\","
            + "\"server_number\":\"3\",\"tunnel_name\":\"t1\"}";
    private SettingPreferences preferences;

    @Before
    public void setUp() {
        // Reset first, or getInstance could return the instance bound to an earlier test's
        // application.
        AppState.reset();
        preferences = SettingPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void statusOneSavesEveryTunnelSetting() {
        assertEquals(1, preferences.parseFromJson(GOOD));
        // A new instance rather than the singleton, so values are checked as read back from
        // storage, not memory.
        SettingPreferences reloaded = new SettingPreferences(RuntimeEnvironment.getApplication());
        assertEquals("10.1.2.3", reloaded.gettunnel_ip());
        assertEquals(5000, reloaded.gettunnel_port());
        assertEquals(0, reloaded.getProtocol());
        assertEquals("h.example", reloaded.getHttp_host());
        assertEquals("7", reloaded.getServer_id());
        assertEquals("Japan", reloaded.getCountry_name());
        assertEquals("JP", reloaded.getCountry_code());
        assertEquals("3", reloaded.getCountry_server_number());
        assertEquals("t1", reloaded.getName());
        assertEquals("2031-01-02", reloaded.getExpired_date());
    }

    @Test
    public void otherStatusesAndBadInputGiveTheirCodes() {
        // Statuses 2 to 6 come back as themselves. Unknown status 9 gives 0, null input gives 7
        // and unparseable text gives 8.
        for (int status = 2; status <= 6; status++) {
            assertEquals(status, preferences.parseFromJson("{\"status\":" + status + "}"));
        }
        assertEquals(0, preferences.parseFromJson("{\"status\":9}"));
        assertEquals(7, preferences.parseFromJson(null));
        assertEquals(8, preferences.parseFromJson("not json"));
    }

    @Test
    public void missingKeyLeavesTunnelSettingsAsTheyWere() {
        preferences.parseFromJson(GOOD);
        assertEquals(8, preferences.parseFromJson(GOOD.replace("\"tunnel_port\":5000,", "").replace("10.1.2.3", "10.9.9.9")));
        assertEquals("10.1.2.3", preferences.gettunnel_ip());
        assertEquals(5000, preferences.gettunnel_port());
    }

    @Test
    public void countryListComesBackAfterRestart() {
        preferences.setCountry_json_list("{\"country_list\":[]}");
        assertEquals("{\"country_list\":[]}", new SettingPreferences(RuntimeEnvironment.getApplication()).getCountry_json_list());
    }

    @Test
    public void clearForgetsTheSignInAtOnce() {
        preferences.setUserName("alice");
        preferences.setPassword("alice123");
        preferences.parseFromJson(GOOD);
        // Clear empties the credentials, resets the port to 80 and the host to empty, and leaves
        // server_id as it was.
        assertTrue(preferences.Clear());
        assertEquals("", preferences.getUserName());
        assertEquals("", preferences.getPassword());
        assertEquals(80, preferences.gettunnel_port());
        assertEquals("", preferences.getHttp_host());
        assertEquals("7", preferences.getServer_id()); // kept
    }

    @Test
    public void mainTunnelAnswerIsSavedOnlyWhenWhole() {
        // Code 1 only when ip, port and path are all present. A partial answer gives 2 and keeps
        // the earlier values; null gives 0.
        assertEquals(1, preferences.parseFromMainTunnel("{\"ip\":\"127.0.0.1\",\"port\":8080,\"path\":\"/p\"}"));
        assertEquals("127.0.0.1", preferences.getMain_tunnel_ip());
        assertEquals(8080, preferences.getMain_tunnel_port());
        assertEquals("/p", preferences.getMain_path());
        assertEquals(2, preferences.parseFromMainTunnel("{\"ip\":\"10.0.0.1\"}"));
        assertEquals("127.0.0.1", preferences.getMain_tunnel_ip());
        assertEquals(0, preferences.parseFromMainTunnel(null));
    }
}
