package com.evravan.pilotagepwa;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evravan.pilotagepwa.Debugger.Debugger;
import com.evravan.pilotagepwa.PingTask.PingCallback;
import com.evravan.pilotagepwa.PingTask.PingTask;
import com.evravan.pilotagepwa.Receivers.NetworkBroadcastReceiver;
import com.evravan.pilotagepwa.databinding.ActivityMainBinding;

public class MainActivity extends AppCompatActivity implements PingCallback, NetworkBroadcastReceiver.NetworkBroadcastListener {
    private static final String TAG = "MainActivity";
    private static final int PERMISSION_REQUEST_CODE = 100;
    private ActivityMainBinding binding;
    private WebViewManager webViewManager;
    private ServerManager serverManager;
    private NetworkManager networkManager;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ################# CONFIG INITIALISATION #################
        Env.setUp();

        Debugger.getInstance();
        // ##########################################################
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        binding.versionName.setText(this.getVersionName());

        serverManager = new ServerManager(this);
        webViewManager = new WebViewManager(this, binding);
        networkManager = new NetworkManager(this, this);

        testInternet();
    }

    // ############################## PHASE -- START ##############################

    /**
     * Appelé quand le téléphone revient sur l'app (de la veille ou d'un autre onglet de l'app)
     */
    @Override
    public void onResume() {
        super.onResume();
        NetworkManager.registerAllReceivers();
    }

    /**
     * Appelé quand le téléphone a la veille sur l'app
     */
    @Override
    protected void onStop() {
        super.onStop();
        serverManager.stopServers();
        NetworkManager.unregisterAllReceivers();
        Log.d(TAG, "[MAIN ACTIVITY] App stopped");
    }

    /**
     * Appelé quand l'activité est détruite (rotation...) : ses managers quittent la liste, pour que
     * l'activité recréée n'enregistre que les siens
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        NetworkManager.instances.remove(networkManager);
        NetworkManager.instances.remove(serverManager.networkManager);
    }

    public void testInternet() {
        new PingTask(this).execute("google.com");
    }

    // ############################ NETWORK MANAGER ###############################

    /**
     * Résultat du test de la connexion internet
     *
     * @param hasInternet Etat de la connexion internet
     */
    @Override
    public void onPingResult(boolean hasInternet) {
        webViewManager.setHasInternet(hasInternet);
        requestPermissions();
    }

    /**
     * À chaque changement de réseau
     */
    @Override
    public void onNetworkIntent(String action, String connectionName) {
        testInternet();
    }

    // ############################ PERMISSION AREA ##############################

    private void requestPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSION_REQUEST_CODE);
        } else {
            webViewManager.load();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                webViewManager.load();
            } else if (grantResults.length > 0
                    && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                // asked again only after a plain refusal: empty results are a cancelled request, as
                // while another one is still shown, and with no rationale to show the refusal is for
                // good, so a new request would be refused at once, endlessly
                requestPermissions();
            }
        }
    }

    /**
     * Récupérer la version de l'application
     */
    private String getVersionName() {
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);

            int versionCode;
            String version = pInfo.versionName;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = (int) pInfo.getLongVersionCode();
            } else {
                versionCode = pInfo.versionCode;
            }

            return version + " (" + versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "Pas de version";
        }
    }

}
