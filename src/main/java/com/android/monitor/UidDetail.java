/*
 * Shows the UidInfo that NetworkMonitor left in its static mClickedUidInfo, and finishes at once
 * when there is none. The label, icon, packages, running state and the figures at index 3 of the
 * byte arrays are set while the activity is created. Only the size arrives later, from the worker
 * thread.
 */
package com.android.monitor;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Details of the app row tapped in NetworkMonitor: label, icon, packages, size, running state and
 * traffic. The size is computed on a worker thread, since getSize blocks on the package manager.
 */
public class UidDetail extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final NetworkMonitor.UidInfo info = NetworkMonitor.mClickedUidInfo;
        // Nothing was tapped, so the activity closes before inflating its layout.
        if (info == null) {
            finish();
            return;
        }
        setContentView(R.layout.uid_detail);

        ((ImageView) findViewById(android.R.id.icon)).setImageDrawable(info.getIcon());
        ((TextView) findViewById(R.id.label)).setText(info.getLabel());
        StringBuilder packages = new StringBuilder();
        // Packages are listed one per line, with a newline only between entries. A uid shared by
        // several packages, such as the test's mail and mailsync, lists all of them.
        for (ApplicationInfo app : info.mApplications) {
            if (packages.length() > 0)
                packages.append('\n');
            packages.append(app.packageName);
        }
        ((TextView) findViewById(R.id.packages)).setText(packages);
        ((TextView) findViewById(R.id.running)).setText(info.mIsRunning ? R.string.uid_running
                : R.string.uid_not_running);
        ((TextView) findViewById(R.id.traffic)).setText(getString(R.string.upload_bytes,
                Traffic.formatBytes(this, info.mTxBytes[3])) + ", "
                + getString(R.string.download_bytes, Traffic.formatBytes(this, info.mRxBytes[3])));
        ((TextView) findViewById(R.id.mobile_traffic)).setText(getString(R.string.uid_mobile,
                getString(R.string.upload_bytes, Traffic.formatBytes(this, info.mMobileTxBytes[3])),
                getString(R.string.download_bytes,
                        Traffic.formatBytes(this, info.mMobileRxBytes[3]))));

        // The view is looked up and held in a final local so the worker's Runnable can reach it.
        final TextView size = (TextView) findViewById(R.id.size);
        new Thread() {
            public void run() {
                // getSize runs on the worker thread. Its result goes back through runOnUiThread,
                // because the TextView may only be changed on the main thread.
                final long bytes = info.getSize();
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A negative size is shown as unknown. The test gets this case by removing
                        // a package's stats.
                        size.setText(bytes < 0 ? getString(R.string.uid_size_unknown)
                                : getString(R.string.uid_size,
                                        Traffic.formatBytes(UidDetail.this, bytes)));
                    }
                });
            }
        }.start();
    }
}
