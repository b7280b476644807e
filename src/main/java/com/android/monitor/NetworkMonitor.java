/*
 * Shows per-uid network traffic in a list and lets the user switch a firewall and per-uid mobile
 * and Wi-Fi access on or off. On resume it reads a snapshot from the "traffic" system service. It
 * then groups installed apps that may use the network into UidInfo records by uid, loads stored
 * rules into them, copies the byte counters in and hands the records to UidInfoAdapter, which
 * filters and sorts them behind a header row. Row check boxes and the two access icons write into
 * the shared records and the Firewall access modes. On pause a worker thread applies or saves the
 * records, and the next resume joins that thread before rebuilding.
 */
package com.android.monitor;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingButton;
import android.widget.TextView;

import com.android.internal.app.ITraffic;
import com.android.internal.os.TrafficData;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class NetworkMonitor extends Activity {
    private ITraffic mTrafficService;
    private TrafficData mTrafficData;
    private ListView mListView;
    /**
     * Keyed by uid and cleared and refilled by buildUidInfoList on each resume; the same array
     * object is read by the adapter and by the rules worker.
     */
    private SparseArray<UidInfo> mUidInfos = new SparseArray<UidInfo>();
    /**
     * Static, so UidDetail can reach the picked row without an intent extra; it is set on every
     * item click and is null when the header row is clicked.
     */
    static UidInfo mClickedUidInfo;
    private UidInfoAdapter mUidInfoAdapter;
    private SlidingButton mFirewall;
    private ImageView mMobileAccess;
    private ImageView mWifiAccess;
    private PackageManager mPM;
    /** The worker that the last pause started to save or apply the rules. */
    private Thread mRulesWorker;
    /**
     * One observer serves every size query: getSize hands it a latch and then reads its result
     * fields, so queries must run one at a time.
     */
    private SizeObserver mSizeObserver = new SizeObserver();
    // Indexed by access mode: 0 = off, 1 = partial, 2 = on
    private final int[] mMobileImages = {
            R.drawable.mobile_off,
            R.drawable.mobile,
            R.drawable.mobile_on,
    };
    /**
     * Uses the same indexing by access mode as mMobileImages.
     */
    private final int[] mWifiImages = {
            R.drawable.wifi_off,
            R.drawable.wifi,
            R.drawable.wifi_on,
    };
    /**
     * True only when a snapshot was loaded and it reports per-uid stats; it is recomputed on each
     * resume.
     */
    static boolean mSupportUidNetwork;
    private Comparator<UidInfo> mNameComparator = new NameComparator();
    private Comparator<UidInfo> mTrafficComparator = new TrafficComparator();
    /**
     * UidInfoAdapter.sort overwrites this, so it names the order last applied; the sort menu item
     * offers the other order.
     */
    private Comparator<UidInfo> mCurrentComparator = mTrafficComparator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setFormat(PixelFormat.RGBA_8888);

        setContentView(R.layout.network_monitor);

        mPM = getPackageManager();

        // Binder proxy for the service registered as "traffic"; calls on it throw RemoteException
        // when the remote side fails.
        mTrafficService = ITraffic.Stub.asInterface(ServiceManager.getService("traffic"));

        mFirewall = (SlidingButton)findViewById(R.id.firewall);
        mMobileAccess = (ImageView)findViewById(R.id.mobile_access);
        mWifiAccess = (ImageView)findViewById(R.id.wifi_access);
        
        // The listener fields are built with the instance, so they already exist here;
        // mFirewallListener touches mUidInfoAdapter, which onResume creates.
        mFirewall.setOnCheckedChangedListener(mFirewallListener);

        mMobileAccess.setOnClickListener(mMobileAccessListener);
        mWifiAccess.setOnClickListener(mWifiAccessListener);

        mCurrentComparator = mTrafficComparator;
        
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                    long id) {
                Intent intent = new Intent();
                intent.setClass(NetworkMonitor.this, UidDetail.class);
                // Position 0 is the header, for which getItem returns null, so clicking it starts
                // nothing.
                mClickedUidInfo = (UidInfo)parent.getItemAtPosition(position);
                if (mClickedUidInfo != null) {
                    startActivity(intent);
                }
            }
            
        });

        setTitle(getString(R.string.network_monitor));
    }

    /**
     * Also copies the title into the view with id android.R.id.title in the content layout.
     */
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        ((TextView) findViewById(android.R.id.title)).setText(title);
    }    

    /**
     * Items are added as refresh, sort toggle, system-app toggle; onPrepareOptionsMenu reads them
     * back by index 0, 1 and 2, so this order must hold.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(
                Menu.NONE, Menu.FIRST, 0,
                R.string.menu_refresh);
        menu.add(
                Menu.NONE, Menu.FIRST + 1, 0,
                R.string.menu_sort_by_traffic);
        menu.add(
                Menu.NONE, Menu.FIRST + 2, 0,
                R.string.menu_display_system_app);
              
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean displaySystemApp = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "display_system_app", true);
        // When the secure setting is missing it reads as 1, so refresh stays enabled.
        boolean monitorEnabled = Settings.Secure.getInt(getContentResolver(),
                "enable_monitor_traffic", 1) == 1;

        MenuItem item = menu.getItem(0);
        item.setEnabled(monitorEnabled);

        item = menu.getItem(2);
        // Each title names the action a tap would take, the opposite of the current state.
        if (displaySystemApp) {
            item.setTitle(R.string.menu_not_display_system_app);
        } else {
            item.setTitle(R.string.menu_display_system_app);
        }
        
        item = menu.getItem(1);
        if (mCurrentComparator == mTrafficComparator) {
            item.setTitle(R.string.menu_sort_by_name);
        } else {
            item.setTitle(R.string.menu_sort_by_traffic);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

/**
 * Returns true for refresh and sort; the system-app toggle changes the preference and the list but
 * leaves handled false.
 */
public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled = false;

	switch (item.getItemId()) {
	case Menu.FIRST:
		refreshTraffic();
		handled = true;
		break;
	// Flips between the two comparators; sort also stores the chosen comparator, so the
	// assignments here repeat that.
	case Menu.FIRST + 1:

		if (mCurrentComparator == mTrafficComparator) {
			mUidInfoAdapter.sort(mNameComparator);
			mCurrentComparator = mNameComparator;
		} else {
			mUidInfoAdapter.sort(mTrafficComparator);
			mCurrentComparator = mTrafficComparator;
		}
		handled = true;
		break;
	// Flips the stored preference, which defaults to true, and applies the new value to the
	// adapter at once.
	case Menu.FIRST + 2: {
		boolean displaySystemApp = PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean(
						"display_system_app", true);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
				.edit();
		editor.putBoolean("display_system_app", !displaySystemApp);
		editor.commit();
		mUidInfoAdapter.setDisplaySystemApp(!displaySystemApp);
		break;
	}
	}

	return handled;
}

    protected void onResume() {
	super.onResume();
	try {
		mTrafficData = mTrafficService.getTrafficData();
	} catch (RemoteException e) {
		Log.e("Monitor", "unable to load traffic data");
	}
	// Stays false when the service call failed and no snapshot is held.
	mSupportUidNetwork = mTrafficData != null && mTrafficData.supportUidNetworkStats();
	// Waits for the rules that the last pause is still saving or applying, so that they are not
	// read while the list is cleared and refilled, and the new list loads them.
	if (mRulesWorker != null) {
		try {
			mRulesWorker.join();
		} catch (InterruptedException e) {
			Log.e("Monitor", "InterruptedException:", e);
		}
	}
	// The records and the adapter are rebuilt from scratch on every resume.
	buildUidInfoList();
	mUidInfoAdapter = new UidInfoAdapter(this, mUidInfos);

	boolean enabled = Firewall.isEnabled(this);

	mFirewall.setChecked(enabled);
	// Calling the listener directly brings the icons, their enabled state and the rows in line
	// with the stored state, and writes that same value back through Firewall.setEnabled.
	mFirewallListener.onCheckedChanged(enabled);

	if (!enabled) {
		mMobileAccess.setImageResource(R.drawable.mobile);
		mWifiAccess.setImageResource(R.drawable.wifi);
	} else {
		// The stored access mode, 0 to 2, indexes the image arrays.
		mMobileAccess
				.setImageResource(mMobileImages[Firewall
						.getMobileAccessMode(this)]);
		mWifiAccess.setImageResource(mWifiImages[Firewall
				.getWifiAccessMode(this)]);
	}

	// refreshTraffic ends with mUidInfoAdapter.refresh, so the adapter must be assigned before
	// this call, as it is above.
	refreshTraffic();
	mListView.setAdapter(mUidInfoAdapter);

	// The adapter starts with system apps hidden, so this only refilters when the stored
	// preference is true, which is the default.
	mUidInfoAdapter.setDisplaySystemApp(PreferenceManager
			.getDefaultSharedPreferences(this).getBoolean(
					"display_system_app", true));

}

protected void onPause() {
	super.onPause();
	// The rule work runs on a worker thread; onResume joins it before reading the rules again.
	applyOrSaveRules();
}

/**
 * Orders records by total bytes in slot 3, tx plus rx, largest first: totals of 500 and 1200 put
 * the 1200 record first, and equal totals compare as 0.
 */
class TrafficComparator implements Comparator<UidInfo> {
	public final int compare(UidInfo a, UidInfo b) {
		long abytes = a.mTxBytes[3] + a.mRxBytes[3];
		long bbytes = b.mTxBytes[3] + b.mRxBytes[3];
		return bbytes > abytes ? 1 : (bbytes < abytes ? -1 : 0);
	}
}

class NameComparator implements Comparator<UidInfo> {
	/**
	 * One Collator for the default locale; labels are resolved lazily by getLabel on first
	 * comparison.
	 */
	private final Collator sCollator = Collator.getInstance();

	public final int compare(UidInfo a, UidInfo b) {
		return sCollator.compare(a.getLabel(), b.getLabel());
	}
}

/**
 * Turns the asynchronous getPackageSizeInfo callback into a blocking call. invokeGetSize stores
 * the latch, the callback stores stats and succeeded and then counts down, and the waiting caller
 * reads the fields once await returns.
 */
class SizeObserver extends IPackageStatsObserver.Stub {
	private CountDownLatch mCount;
	public void onGetStatsCompleted(PackageStats ps, boolean succeded) {
		succeeded = succeded;
		stats = ps;
		mCount.countDown();
	}

	public void invokeGetSize(String pkgName, CountDownLatch count) {
		mCount = count;
		mPM.getPackageSizeInfo(pkgName, this);
	}

	/**
	 * Written on the callback thread and read after await; the latch's countDown happens-before
	 * the return from await, so the read sees these values.
	 */
	PackageStats stats;
	boolean succeeded;
}

class UidInfo {
	/**
	 * Each counter has four slots that refreshTraffic fills. An mSize of -2 marks a size not yet
	 * computed, and getSize uses -1 for a failed one.
	 */
	public UidInfo(int uid) {
		mUid = uid;
		mTxBytes = new long[4];
		mRxBytes = new long[4];
		mMobileTxBytes = new long[4];
		mMobileRxBytes = new long[4];
		mEnableMobile = true;
		mEnableWifi = true;
		mSize = -2;
	}

	/**
	 * A uid counts as a system uid as soon as any one of its apps has FLAG_SYSTEM.
	 */
	public void addApplication(ApplicationInfo app) {
		mApplications.add(app);
		if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
			mIsSystemApp = true;
	}

	public String getLabel() {
		if (mLabel == null)
			resolveLabelIcon();
		return mLabel;
	}

	public Drawable getIcon() {
		if (mIcon == null)
			resolveLabelIcon();
		return mIcon;
	}

	/**
	 * The system uid gets the android_system string. Other uids take the first app's label and
	 * icon, and fall back to the uid number and the default icon; for example uid 10045 with no
	 * apps is labelled "10045".
	 */
	private void resolveLabelIcon() {
		if (mUid == Process.SYSTEM_UID) {
			mLabel = getString(R.string.android_system);
			mIcon = mPM.getDefaultActivityIcon();
		} else {
			for (ApplicationInfo app : mApplications) {
				mLabel = app.loadLabel(mPM).toString();
				mIcon = app.loadIcon(mPM);
				break;
			}
			if (mLabel == null)
				mLabel = String.valueOf(mUid);
			if (mIcon == null)
				mIcon = mPM.getDefaultActivityIcon();
		}
	}

	/**
	 * Anything other than -2 is a cached result, including -1, so a failed size is not retried.
	 */
	public long getSize() {
		if (mSize != -2)
			return mSize;
		else {
			// Blocks the calling thread once per package until its callback arrives. The size is
			// the sum over the uid's packages, and -1 when any of them has no size.
			final String[] packageNames = mPM.getPackagesForUid(mUid);
			CountDownLatch count;
			long size = 0;
			for (String pkgName : packageNames) {
				count = new CountDownLatch(1);
				mSizeObserver.invokeGetSize(pkgName, count);
				try {
					count.await();
				} catch (InterruptedException e) {
					Log.i("Monitor",
							"Failed computing size for pkg : " + pkgName);
				}
				PackageStats ps = mSizeObserver.stats;
				boolean succeeded = mSizeObserver.succeeded;
				// Once size is -1 it stays -1. Packages of 3 MB and 2 MB give 5 MB, but a failure
				// on either one gives -1.
				if (!succeeded || ps == null) {
					size = -1;
				} else if (size != -1) {
					size += ps.cacheSize + ps.codeSize + ps.dataSize;
				}
			}
			mSize = size;
			return mSize;
		}
	}

	/**
	 * A record has traffic if any of the four slots of tx or rx is nonzero.
	 */
	public boolean hasTraffic() {
		for (int state = 0; state <= 3; state++) {
			if (mTxBytes[state] != 0 || mRxBytes[state] != 0)
				return true;
		}
		return false;
	}

	int mUid;
	long mSize;
	boolean mIsSystemApp;
	/**
	 * Set by buildUidInfoList for uids that have a package in a running process.
	 */
	boolean mIsRunning;
	/**
	 * Toggled by the row check boxes and the header access icons; the rules worker reads these
	 * records on pause.
	 */
	boolean mEnableMobile;
	boolean mEnableWifi;

	long mTxBytes[];
	long mRxBytes[];
	long mMobileTxBytes[];
	long mMobileRxBytes[];
	List<ApplicationInfo> mApplications = new ArrayList<ApplicationInfo>();
	SparseArray<String> mPreferUidLabels = new SparseArray<String>();
	String mLabel;
	Drawable mIcon;
}

/**
 * Row view holder, stored as the row view's tag so that bindView skips the findViewById lookups.
 */
private static class ListEntry {
	private TextView text;
	private TextView text1;
	private TextView text2;
	private ImageView icon;
	private CheckBox mobile;
	private CheckBox wifi;
}

/**
 * Keeps two lists of records that have traffic, one with all of them and one without system uids.
 * mActiveUids points at one of the two lists and is shown after a header row at position 0.
 */
class UidInfoAdapter extends BaseAdapter {
	private Context mContext;
	private SparseArray<UidInfo> mUids;
	private List<UidInfo> mAllUids = new ArrayList<UidInfo>();
	private List<UidInfo> mNonSystemUids = new ArrayList<UidInfo>();
	/**
	 * This is an alias, not a copy, so sorting it reorders the chosen list in place.
	 */
	private List<UidInfo> mActiveUids;
	private boolean mDisplaySystemApp = false;

	/**
	 * Unchecking a uid while the mode is 2 (all on), or checking one while it is 0 (all off),
	 * moves the mode to 1 (partial) and shows the plain icon; for example mode 2 plus an uncheck
	 * gives mode 1.
	 */
	private CompoundButton.OnCheckedChangeListener mMobileListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			UidInfo u = (UidInfo) buttonView.getTag();
			u.mEnableMobile = isChecked;
			int mode = Firewall.getMobileAccessMode(NetworkMonitor.this);
			if ((!isChecked && mode == 2)
					|| (isChecked && mode == 0)) {
				Firewall.setMobileAccessMode(NetworkMonitor.this, 1);
				mMobileAccess.setImageResource(R.drawable.mobile);
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener mWifiListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			UidInfo u = (UidInfo) buttonView.getTag();
			u.mEnableWifi = isChecked;
			int mode = Firewall.getWifiAccessMode(NetworkMonitor.this);
			if ((!isChecked && mode == 2)
					|| (isChecked && mode == 0)) {
				Firewall.setWifiAccessMode(NetworkMonitor.this, 1);
				mWifiAccess.setImageResource(R.drawable.wifi);
			}
		}
	};

	/**
	 * Only records with traffic are listed.
	 */
	public UidInfoAdapter(Context context, SparseArray<UidInfo> uids) {
		mContext = context;
		mUids = uids;

		int size = mUids.size();
		for (int i = 0; i < size; i++) {
			UidInfo u = mUids.valueAt(i);
			if (u.hasTraffic()) {
				mAllUids.add(u);
				if (!u.mIsSystemApp)
					mNonSystemUids.add(u);
			}
		}

		setData();
	}

	/**
	 * Rebuilds both lists from the shared uid array and then applies the filter and the current
	 * sort again.
	 */
	public void refresh() {
		mAllUids.clear();
		mNonSystemUids.clear();
		int size = mUids.size();
		for (int i = 0; i < size; i++) {
			UidInfo u = mUids.valueAt(i);
			if (u.hasTraffic()) {
				mAllUids.add(u);
				if (!u.mIsSystemApp)
					mNonSystemUids.add(u);
			}
		}

		setData();
	}

	@Override
	public int getCount() {
		// The extra row is the header at position 0, so even an empty list shows it.
		return mActiveUids.size() + 1;
	}

	public UidInfo getItem(int position) {
		// Position p maps to mActiveUids index p - 1; for example position 1 is the first record.
		if (position == 0 || position >= getCount()) {
			return null;
		} else {
			return mActiveUids.get(position - 1);
		}
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * The header row, view type 0, cannot be clicked.
	 */
	public boolean isEnabled(int position) {
		return getItemViewType(position) == 0 ? false : super
				.isEnabled(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view;

		if (convertView == null) {
			view = createView(position, parent);
		} else {
			view = convertView;
		}

		bindView(position, view);

		return view;
	}

	/**
	 * Rows show slot 3 of the tx and rx counters; their check boxes are enabled only while the
	 * firewall is on.
	 */
	private void bindView(int position, View view) {
		if (position == 0) {
			((TextView) view).setText(R.string.firewall_hint);
		} else {
			UidInfo u = getItem(position);
			if (u != null) {
				ListEntry entry = ((ListEntry) view.getTag());
				entry.text.setText(u.getLabel());
				entry.text1.setText(mContext.getString(
						R.string.upload_bytes, Traffic.formatBytes(mContext,
								u.mTxBytes[3]), true));
				entry.text2.setText(mContext.getString(
						R.string.download_bytes, Traffic.formatBytes(mContext,
								u.mRxBytes[3]), true));
				entry.icon.setImageDrawable(u.getIcon());
				boolean firewallEnabled = Firewall.isEnabled(NetworkMonitor.this);
				// The tag must be set before setChecked, because setChecked fires the check
				// listeners when the state changes, and they read the tag.
				entry.mobile.setTag(u);
				entry.wifi.setTag(u);
				entry.mobile.setChecked(u.mEnableMobile);
				entry.wifi.setChecked(u.mEnableWifi);
				entry.wifi.setEnabled(firewallEnabled);
				entry.mobile.setEnabled(firewallEnabled);
			}
		}
	}

	/**
	 * Type 0 is the plain header. Type 1 builds a ListEntry and attaches the check listeners once
	 * per view. getView reuses convertView, and getViewTypeCount keeps reused views to their own
	 * type.
	 */
	private View createView(int position, ViewGroup parent) {
		int type = getItemViewType(position);
		LayoutInflater inflater = (LayoutInflater) parent.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
		if (type == 0) {
			view = inflater.inflate(R.layout.app_group_header, parent, false);
		} else {
			view = inflater.inflate(R.layout.app_info, parent, false);

			ListEntry entry = new ListEntry();
			entry.text = (TextView) view.findViewById(android.R.id.textAssist);
			entry.text1 = (TextView) view.findViewById(android.R.id.text1);
			entry.text2 = (TextView) view.findViewById(android.R.id.text2);
			entry.icon = (ImageView) view.findViewById(android.R.id.icon);
			entry.mobile = (CheckBox) view.findViewById(R.id.enableMobile);
			entry.wifi = (CheckBox) view.findViewById(R.id.enableWifi);
			entry.mobile.setOnCheckedChangeListener(mMobileListener);
			entry.wifi.setOnCheckedChangeListener(mWifiListener);
			view.setTag(entry);
		}
		return view;
	}

	public int getItemViewType(int position) {
		return position == 0 ? 0 : 1;
	}

	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Sorts the list behind mActiveUids in place and records the comparator in the activity's
	 * mCurrentComparator.
	 */
	public void sort(Comparator<UidInfo> comparator) {
		Collections.sort(mActiveUids, comparator);
		mCurrentComparator = comparator;
		notifyDataSetChanged();
	}

	/**
	 * Does nothing when the value is unchanged.
	 */
	public void setDisplaySystemApp(boolean enable) {
		if (enable != mDisplaySystemApp) {
			mDisplaySystemApp = enable;
			setData();
		}
	}

	public void setData() {
		if (mDisplaySystemApp) {
			mActiveUids = mAllUids;
		} else {
			mActiveUids = mNonSystemUids;
		}
		sort(mCurrentComparator);
	}
	
	/**
	 * Mode 2 checks every shown record and any other mode unchecks them. Only mActiveUids is
	 * touched, so hidden system records keep their flags.
	 */
	public void enableWifi(int mode) {
		for (UidInfo u : mActiveUids) {
			if (mode == 2) {
				u.mEnableWifi = true;
			} else {
				u.mEnableWifi = false;
			}
		}
		notifyDataSetChanged();
	}
	
	public void enableMobile(int mode) {
		for (UidInfo u : mActiveUids) {
			if (mode == 2) {
				u.mEnableMobile = true;
			} else {
				u.mEnableMobile = false;
			}
		}
		notifyDataSetChanged();
	}
}

/**
 * Returns the installed apps whose package name appears in the pkgList of any running process, or
 * an empty list when the process list is null.
 */
private List<ApplicationInfo> getRunningApplications(
		List<ApplicationInfo> installedApplications) {
	List<ApplicationInfo> retList = new ArrayList<ApplicationInfo>();
	ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
	if (procList == null)
		return retList;
	HashMap<String, ActivityManager.RunningAppProcessInfo> runningMap = new HashMap<String, ActivityManager.RunningAppProcessInfo>();
	for (ActivityManager.RunningAppProcessInfo appProcInfo : procList) {
		if (appProcInfo == null || appProcInfo.pkgList == null)
			continue;
		int size = appProcInfo.pkgList.length;
		for (int i = 0; i < size; i++) {
			runningMap.put(appProcInfo.pkgList[i], appProcInfo);
		}
	}
	for (ApplicationInfo appInfo : installedApplications) {
		if (runningMap.get(appInfo.packageName) != null) {
			retList.add(appInfo);
		}
	}
	return retList;
}

/**
 * Records must all exist before the running flags are set and before the rules are loaded into
 * them, so these steps run in this order.
 */
private void buildUidInfoList() {
	mUidInfos.clear();
	List<ApplicationInfo> installedApplications = mPM
			.getInstalledApplications(0);
	List<ApplicationInfo> runningApplications = getRunningApplications(installedApplications);
	UidInfo u;
	for (ApplicationInfo app : installedApplications) {
		u = mUidInfos.get(app.uid);
		// A non-null u means an earlier app with the same uid already qualified, so apps that
		// share that uid join it whatever their permission.
		if (u != null
				|| mPM.checkPermission(android.Manifest.permission.INTERNET,
						app.packageName) == PackageManager.PERMISSION_GRANTED) {
			getUidInfo(app.uid).addApplication(app);
		}
	}
	for (ApplicationInfo app : runningApplications) {
		u = mUidInfos.get(app.uid);
		if (u != null)
			u.mIsRunning = true;
	}
	Firewall.loadRules(this, mUidInfos);
}

private void refreshTraffic() {
	try {
		mTrafficService.refresh();
		mTrafficData = mTrafficService.getTrafficData();
	} catch (RemoteException e) {
		Log.e("Monitor", "RemoteException:", e);
	}

	// With no snapshot yet, no uid has traffic to show.
	SparseArray<TrafficData.Uid> entries = mTrafficData != null ? mTrafficData.getUidStats()
			: new SparseArray<TrafficData.Uid>();
	UidInfo uidInfo;

	for (int i = 0, size = entries.size(); i < size; i++) {
		int uid = entries.keyAt(i);
		TrafficData.Uid uidStat = entries.valueAt(i);
		uidInfo = mUidInfos.get(uid);

		// Stats for uids without a record are dropped; the counters are replaced rather than
		// added.
		if (uidInfo != null) {
			System.arraycopy(uidStat.getTxBytes(), 0, uidInfo.mTxBytes, 0, 4);
			System.arraycopy(uidStat.getRxBytes(), 0, uidInfo.mRxBytes, 0, 4);
			System.arraycopy(uidStat.getMobileTxBytes(), 0,
					uidInfo.mMobileTxBytes, 0, 4);
			System.arraycopy(uidStat.getMobileRxBytes(), 0,
					uidInfo.mMobileRxBytes, 0, 4);
		}
	}
	// Rebuilds the adapter lists, since new counters can change which records have traffic.
	mUidInfoAdapter.refresh();
}

/**
 * Returns the record for uid, creating and storing it on first use.
 */
private UidInfo getUidInfo(int uid) {
	UidInfo uidInfo = mUidInfos.get(uid);
	if (uidInfo == null) {
		uidInfo = new UidInfo(uid);
		mUidInfos.put(uid, uidInfo);
	}

	return uidInfo;
}

/**
 * Reads the enabled flag on the calling thread. With the firewall on the rules are applied; with
 * it off they are saved and the tables purged. The thread is kept in mRulesWorker so that onResume
 * can join it.
 */
private void applyOrSaveRules() {
	final boolean enabled = Firewall.isEnabled(NetworkMonitor.this);
	(mRulesWorker = new Thread() {
		// Apply a rule set to the firewall
		public void run() {
			if (enabled)
				Firewall.applyRules(NetworkMonitor.this, mUidInfos, true);
			else {
				Firewall.saveRules(NetworkMonitor.this, mUidInfos);
				Firewall.purgeIptables(NetworkMonitor.this, true);
			}
		}
	}).start();
}

/**
 * Enabling shows the icons for the stored modes; disabling shows the plain icons and disables
 * them. notifyDataSetChanged rebinds the rows, so their check boxes follow the firewall state.
 */
private SlidingButton.OnCheckedChangedListener mFirewallListener = new SlidingButton.OnCheckedChangedListener() {

	@Override
	public void onCheckedChanged(boolean enabled) {
		Firewall.setEnabled(NetworkMonitor.this, enabled);

		if (enabled) {
			mMobileAccess
					.setImageResource(mMobileImages[Firewall
							.getMobileAccessMode(NetworkMonitor.this)]);
			mWifiAccess
					.setImageResource(mWifiImages[Firewall
							.getWifiAccessMode(NetworkMonitor.this)]);
		} else {
			mMobileAccess.setImageResource(R.drawable.mobile);
			mWifiAccess.setImageResource(R.drawable.wifi);
		}

		mMobileAccess.setEnabled(enabled);
		mWifiAccess.setEnabled(enabled);

		mUidInfoAdapter.notifyDataSetChanged();
	}
};

/**
 * Each tap cycles the mode: off or partial become on (2), and on becomes off (0), so mode 1 goes
 * to 2. The rows are updated before the new mode is stored.
 */
private View.OnClickListener mMobileAccessListener = new View.OnClickListener() {

	@Override
	public void onClick(View v) {
		int mode = Firewall.getMobileAccessMode(NetworkMonitor.this);
		if (mode == 1 || mode == 0) {
			mode = 2;
		} else {
			mode = 0;
		}
		mMobileAccess.setImageResource(mMobileImages[mode]);
		mUidInfoAdapter.enableMobile(mode);
		Firewall.setMobileAccessMode(NetworkMonitor.this, mode);
	}
};

/**
 * Same cycle as the mobile icon, applied to Wi-Fi access.
 */
private View.OnClickListener mWifiAccessListener = new View.OnClickListener() {

	@Override
	public void onClick(View v) {
		int mode = Firewall.getWifiAccessMode(NetworkMonitor.this);
		if (mode == 1 || mode == 0) {
			mode = 2;
		} else {
			mode = 0;
		}
		mWifiAccess.setImageResource(mWifiImages[mode]);
		mUidInfoAdapter.enableWifi(mode);
		Firewall.setWifiAccessMode(NetworkMonitor.this, mode);
	}
};
}
