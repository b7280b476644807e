/*
 * Hosts three tabs, each running its own activity: traffic data (Traffic), network monitoring
 * (NetworkMonitor) and monitor settings (MonitorSettings). The tabs appear in the order the addTab
 * calls run.
 */
package com.android.monitor;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

public class MainActivity extends TabActivity {
    private TabHost mTabHost;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTabHost = getTabHost();
        createTabs();
    }
    

	/**
	 * Each tab gets a tag string, a label from string resources and an Intent that starts its
	 * activity inside the tab.
	 */
	private void createTabs() {
		mTabHost = getTabHost();
		mTabHost.addTab(mTabHost
				.newTabSpec("traffic_data")
				.setIndicator(getText(R.string.traffic_data))
				.setContent(
						new Intent(this, Traffic.class)));
		mTabHost.addTab(mTabHost.newTabSpec("network_monitor")
				.setIndicator(getText(R.string.network_monitor))
				.setContent(new Intent(this, NetworkMonitor.class)));

		mTabHost.addTab(mTabHost.newTabSpec("monitor_settings")
				.setIndicator(getText(R.string.monitor_settings))
				.setContent(new Intent(this, MonitorSettings.class)));
	}
}
