/*
 * Reports the Wi-Fi gateway address once the device has joined the network named by CONFIG_NAME,
 * and steers it there otherwise. getDefaultGateway checks the Wi-Fi state, returns 0 in every case
 * but a completed join, and calls connectToWiFi whenever the device is off the target network.
 * connectToWiFi posts its work to the UI thread, where it reuses a saved matching configuration or
 * adds a WPA/WPA2-PSK one, then switches to it. The connecting flag, set by connectToWiFi and
 * cleared by both methods, keeps repeated calls from restarting an attempt. onCreate must assign
 * wifi before either method runs.
 */
package xx.xxx;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import org.qtproject.qt5.android.bindings.QtActivity;

public class MyActivity extends QtActivity
{
    private static String TAG = "StatConfig";
    /**
     * Bare SSID, compared against the unquoted connection SSID and wrapped in quotes when building
     * the configuration.
     */
    private static String CONFIG_NAME = "Konfiguracja";
    /**
     * Passphrase, wrapped in quotes into preSharedKey.
     */
    private static String CONFIG_PASS = "<wifi-password>";
    private WifiManager wifi = null;
    /**
     * True from a started attempt until a failure or getDefaultGateway sees the outcome; written
     * by both methods.
     */
    private boolean connecting = false;

    public int getDefaultGateway()
    {
        int gw = 0;

        // Enabling Wi-Fi returns 0 without connecting; a later call reaches the connect branches.
        if (!wifi.isWifiEnabled())              // if not, turn it on
        {
            Log.e(TAG, "WiFi is not enabled");
            wifi.setWifiEnabled(true);
        }
        else
        {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo.getDetailedState() == DetailedState.DISCONNECTED || networkInfo.getDetailedState() == DetailedState.IDLE)
            {
                Log.e(TAG, "DISCONNECTED or IDLE; " + networkInfo.getDetailedState());
                connectToWiFi();
            }
            else if (networkInfo.getDetailedState() != DetailedState.CONNECTED)
            {
                // Transitional states such as CONNECTING also land here, but connectToWiFi does
                // nothing while an attempt is already marked active.
                Log.e(TAG, "WiFi is not connected");
                connectToWiFi();
            }
            else
            {
                // For example "\"Konfiguracja\"" becomes Konfiguracja before the comparison below.
                String ssid = wifi.getConnectionInfo().getSSID();
                // Android returns ssid in quotes, need to strip them off
                if (ssid.charAt(0) == '"')
                    ssid = ssid.substring(1, ssid.length() - 1);

                if (ssid.equals(CONFIG_NAME))
                {
                    gw = wifi.getDhcpInfo().gateway;
                    // The join is done; cleared so a later drop-off starts a new one.
                    connecting = false;
                }
                else
                {
                    Log.e(TAG, "Not our network: " + ssid );
                    // Cleared first, otherwise the earlier attempt's flag would make connectToWiFi
                    // skip the switch back.
                    connecting = false;
                    connectToWiFi();
                }
            }
        }
        return gw;
    }

    public void connectToWiFi()
    {
        // Returns at once; the outcome only shows up through later getDefaultGateway calls.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Only one attempt runs until connecting is cleared by a failure or by
                // getDefaultGateway seeing our network joined or another network, so repeated
                // polling does not keep re-adding or reconnecting.
                if (!connecting)
                {
                    try
                    {
                        WifiConfiguration wfc = new WifiConfiguration();
                        // WifiConfiguration expects an ASCII SSID and passphrase wrapped in double
                        // quotes.
                        wfc.SSID = "\"" + CONFIG_NAME + "\"";
                        wfc.preSharedKey = "\"" + CONFIG_PASS + "\"";
                        wfc.priority = 4000;
                        wfc.status = WifiConfiguration.Status.ENABLED;
                        // Allows both WPA and WPA2 with CCMP or TKIP, so either access-point mode
                        // is accepted.
                        wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                        wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

                        // A saved entry is reused rather than duplicated; it may match in quoted
                        // or bare form.
                        List<WifiConfiguration> list = wifi.getConfiguredNetworks();
                        boolean found = false;
                        for( WifiConfiguration network : list )
                        {
                            if (network.SSID != null && (network.SSID.equals(wfc.SSID) || network.SSID.equals(CONFIG_NAME)))
                            {
                                wifi.disconnect();
                                // Passing true disables all other saved networks, so reconnect
                                // joins this one.
                                wifi.enableNetwork(network.networkId, true);
                                wifi.reconnect();
                                connecting = true;
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                        {
                            // addNetwork returns -1 when the system refuses the configuration.
                            int netId = wifi.addNetwork(wfc);
                            Log.d(TAG, "not found, added " + netId);
                            if (netId != -1)
                            {
                                wifi.disconnect();
                                wifi.enableNetwork(netId, true);
                                wifi.reconnect();
                                connecting = true;
                            }
                            else
                            {
                                Log.d(TAG, "err, networkId = -1");
                                // Left false so the next getDefaultGateway call retries.
                                connecting = false;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        connecting = false;
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fetched before super.onCreate; both methods dereference wifi without a null check.
        wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        super.onCreate(savedInstanceState);
    }
}
