/*
 * Robolectric tests for MyActivity: each test launches it from its package's launcher intent, then
 * drives getDefaultGateway and connectToWiFi against shadowed WifiManager and ConnectivityManager
 * state. The tests check that a call returns 0 while it starts a join, and a nonzero gateway once
 * connected. A join adds or enables a saved "Konfiguracja" network and turns WiFi on, and a guard
 * stops a second add while a join is under way. The guard clears on disconnect, on another SSID,
 * or when an add fails.
 */
package xx.xxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest
{
    private MyActivity activity;
    private WifiManager wifi;

    @Before
    public void launch()
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("xx.xxx.StatConfig");
        assertEquals(MyActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so each test starts from a
        // visible activity.
        activity = Robolectric.buildActivity(MyActivity.class, intent).setup().get();
        // Tests read and change this manager's shadow to see what the activity saved and enabled.
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Sets the WiFi NetworkInfo to the given state, reported connected only for CONNECTED, and
     * sets the SSID of the connection info. For example, CONNECTED with "Other" gives a connected
     * network named Other, unquoted.
     */
    private void wifiState(DetailedState state, String ssid)
    {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                        state, ConnectivityManager.TYPE_WIFI, 0, true, state == DetailedState.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private List<WifiConfiguration> saved()
    {
        return wifi.getConfiguredNetworks();
    }

    @Test
    public void startsFromTheLauncherAndJoinsUntilTheGatewayIsKnown()
    {
        // Robolectric's WiFi starts on and disconnected, and joins a network as soon as it is
        // enabled, handing out its gateway by DHCP.
        assertEquals(0, activity.getDefaultGateway());
        // The first call only started the join, so the gateway appears on this second call.
        int gateway = activity.getDefaultGateway();
        assertNotEquals(0, gateway);
        assertEquals(wifi.getDhcpInfo().gateway, gateway);
    }

    @Test
    public void droppingOffKonfiguracjaStartsANewJoin()
    {
        assertEquals(0, activity.getDefaultGateway());
        assertNotEquals(0, activity.getDefaultGateway());
        // Forgetting the network and reporting a disconnect should clear the join guard, so the
        // next call adds the network again instead of counting it as joining.
        wifi.removeNetwork(saved().get(0).networkId);
        wifiState(DetailedState.DISCONNECTED, WifiManager.UNKNOWN_SSID);
        assertEquals(0, activity.getDefaultGateway());
        assertEquals(1, saved().size());
    }

    @Test
    public void wifiOffIsTurnedOn()
    {
        wifi.setWifiEnabled(false);
        assertEquals(0, activity.getDefaultGateway());
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void disconnectedAddsKonfiguracjaOnce()
    {
        assertEquals(0, activity.getDefaultGateway());
        assertEquals(1, saved().size());
        WifiConfiguration added = saved().get(0);
        assertEquals("\"Konfiguracja\"", added.SSID);
        assertEquals("\"<wifi-password>\"", added.preSharedKey);
        // The boolean in the pair is the flag passed to enableNetwork with the new network id.
        assertEquals(4000, added.priority);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals(Pair.create(added.networkId, true), shadowOf(wifi).getLastEnabledNetwork());
        // The join is under way: a further call adds nothing, even with the network gone.
        wifi.removeNetwork(added.networkId);
        activity.connectToWiFi();
        assertTrue(saved().isEmpty());
    }

    @Test
    public void connectingStartsAJoin()
    {
        // A network still connecting counts as not joined, so the call returns 0 and saves the
        // network.
        wifiState(DetailedState.CONNECTING, "Konfiguracja");
        assertEquals(0, activity.getDefaultGateway());
        assertEquals(1, saved().size());
    }

    @Test
    public void anotherNetworkClearsTheGuard()
    {
        activity.connectToWiFi();
        // With the first join's network gone, only a cleared guard lets the network be added back.
        wifi.removeNetwork(saved().get(0).networkId);
        wifiState(DetailedState.CONNECTED, "Other");
        assertEquals(0, activity.getDefaultGateway());
        assertEquals("\"Konfiguracja\"", saved().get(0).SSID);
    }

    @Test
    public void savedBareNetworkIsEnabledNotAdded()
    {
        // The SSID is saved unquoted, so a match must accept this form as well as the quoted one.
        WifiConfiguration bare = new WifiConfiguration();
        bare.SSID = "Konfiguracja";
        int id = wifi.addNetwork(bare);
        activity.connectToWiFi();
        assertEquals(1, saved().size());
        assertEquals(Pair.create(id, true), shadowOf(wifi).getLastEnabledNetwork());
    }

    @Test
    public void failedAddEnablesNothingAndIsTriedAgain()
    {
        // Each addNetwork now returns -1, which is the id the activity logs below.
        shadowOf(wifi).setAddNetworkFailure();
        activity.connectToWiFi();
        activity.connectToWiFi();
        assertNull(shadowOf(wifi).getLastEnabledNetwork());
        // Two log lines, one per call, show that a failed add leaves the guard unset, so the
        // second call tries again.
        long tries = ShadowLog.getLogsForTag("StatConfig").stream()
                .filter(log -> log.msg.equals("not found, added -1")).count();
        assertEquals(2, tries);
    }
}
