/*
 * Fills the list from a TrafficSmsAdapter created in onCreate, closes that adapter in onDestroy,
 * and turns a tap on a row into the system's app details screen for the row's package.
 */
package com.android.monitor;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

/**
 * SMS sent this month per app, newest first; a tap opens the system's details screen of that app.
 */
public class TrafficSmsDetailsActivity extends ListActivity {
    private TrafficSmsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new TrafficSmsAdapter(this);
        setListAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is created in onCreate and lives exactly as long as the activity.
        mAdapter.close();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String packageName = mAdapter.getItemPackageName(position);
        // A row with no package name starts nothing. In the test, that is the row for a uid with
        // no installed app, shown as "Deleted application".
        if (packageName != null) {
            // The data has the form "package:<name>", which the details screen uses to select the
            // app.
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null)));
        }
    }
}
