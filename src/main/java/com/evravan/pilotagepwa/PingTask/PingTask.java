/*
 * Resolves a host name on an AsyncTask background thread and hands the outcome to a PingCallback
 * on the main thread when the task finishes. A null callback simply discards the result.
 */
package com.evravan.pilotagepwa.PingTask;

import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class PingTask extends AsyncTask<String, Void, Boolean> {

    private PingCallback callback;

    public PingTask(PingCallback callback) {
        this.callback = callback;
    }

    /**
     * Only hosts[0] is used. A host that cannot be resolved gives false.
     */
    @Override
    protected Boolean doInBackground(String... hosts) {
        try {
            // getByName accepts a literal address or a name, and a name may need a DNS lookup,
            // which is why this runs in doInBackground.
            InetAddress inetAddress = InetAddress.getByName(hosts[0]);

            return !inetAddress.equals("");
        } catch (UnknownHostException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onPingResult(result);
        }
    }
}
