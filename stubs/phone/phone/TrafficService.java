/*
 * Stand-in for the phone's "traffic" system service. The phone records calls, SMS and network
 * bytes with their time; what it records since the last refresh() is counted after it. Counters:
 * 0 today, 1 this period (from first_traffic_day), 2 last period, 3 total.
 */
package phone;

import android.content.Context;
import android.provider.Settings;
import android.util.SparseArray;

import com.android.internal.app.ITraffic;
import com.android.internal.os.TrafficData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TrafficService extends ITraffic.Stub {
    private static final int NET = 0, CALL_OUT = 1, CALL_IN = 2, SMS = 3;

    private static class Record {
        int kind, uid;
        boolean mobile;
        long tx, rx, when;
    }

    private final Context mContext;
    private final List<Record> mPending = new ArrayList<Record>();
    private final List<Record> mCounted = new ArrayList<Record>();
    private long mMobileFix;
    private int mSmsFix;

    public TrafficService(Context context) {
        mContext = context;
    }

    private synchronized void record(int kind, int uid, boolean mobile, long tx, long rx, long when) {
        Record r = new Record();
        r.kind = kind;
        r.uid = uid;
        r.mobile = mobile;
        r.tx = tx;
        r.rx = rx;
        r.when = when;
        mPending.add(r);
    }

    public void recordTraffic(int uid, boolean mobile, long tx, long rx, long when) {
        record(NET, uid, mobile, tx, rx, when);
    }

    public void recordCall(boolean outgoing, long seconds, long when) {
        record(outgoing ? CALL_OUT : CALL_IN, 0, false, seconds, 0, when);
    }

    public void recordSms(int amount, long when) {
        record(SMS, 0, false, amount, 0, when);
    }

    public synchronized void refresh() {
        mCounted.addAll(mPending);
        mPending.clear();
    }

    /** The counters a record at this time belongs to: today, this period, last period, total. */
    private boolean[] counters(long when) {
        Calendar now = Calendar.getInstance();
        int firstDay = Settings.Secure.getInt(mContext.getContentResolver(), "first_traffic_day", 1);
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), firstDay);
        if (now.get(Calendar.DAY_OF_MONTH) < firstDay)
            start.add(Calendar.MONTH, -1);
        Calendar lastStart = (Calendar) start.clone();
        lastStart.add(Calendar.MONTH, -1);
        Calendar today = Calendar.getInstance();
        today.clear();
        today.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        return new boolean[] { when >= today.getTimeInMillis(), when >= start.getTimeInMillis(),
                when >= lastStart.getTimeInMillis() && when < start.getTimeInMillis(), true };
    }

    private static void add(long[] counters, boolean[] in, long value) {
        for (int i = 0; i < 4; i++) {
            if (in[i])
                counters[i] += value;
        }
    }

    public synchronized TrafficData getTrafficData() {
        long[] mobileTx = new long[4], mobileRx = new long[4], wifiTx = new long[4], wifiRx = new long[4];
        long[] outCall = new long[4], inCall = new long[4], sms = new long[4];
        SparseArray<long[][]> uids = new SparseArray<long[][]>();
        for (Record r : mCounted) {
            boolean[] in = counters(r.when);
            if (r.kind == CALL_OUT) {
                add(outCall, in, r.tx);
            } else if (r.kind == CALL_IN) {
                add(inCall, in, r.tx);
            } else if (r.kind == SMS) {
                add(sms, in, r.tx);
            } else {
                add(r.mobile ? mobileTx : wifiTx, in, r.tx);
                add(r.mobile ? mobileRx : wifiRx, in, r.rx);
                long[][] u = uids.get(r.uid);
                if (u == null) {
                    u = new long[4][4];
                    uids.put(r.uid, u);
                }
                add(u[0], in, r.tx);
                add(u[1], in, r.rx);
                if (r.mobile) {
                    add(u[2], in, r.tx);
                    add(u[3], in, r.rx);
                }
            }
        }
        mobileRx[1] += mMobileFix;
        SparseArray<TrafficData.Uid> uidStats = new SparseArray<TrafficData.Uid>();
        for (int i = 0; i < uids.size(); i++) {
            long[][] u = uids.valueAt(i);
            uidStats.put(uids.keyAt(i), new TrafficData.Uid(u[0], u[1], u[2], u[3]));
        }
        return new TrafficData(new TrafficData.Call(outCall[1], inCall[1]),
                new TrafficData.SMS((int) sms[1] + mSmsFix), mobileTx, mobileRx, wifiTx, wifiRx,
                uidStats);
    }

    /** Sets this period's mobile figure (upload plus download) to the given bytes. */
    public synchronized void fixMobileTraffic(long bytes) {
        mMobileFix = 0;
        TrafficData data = getTrafficData();
        mMobileFix = bytes - data.getMobileTxBytes()[1] - data.getMobileRxBytes()[1];
    }

    /** Sets this period's count of sent SMS. */
    public synchronized void fixSmsTraffic(int amount) {
        mSmsFix = 0;
        mSmsFix = amount - getTrafficData().getSMS().getOutboxSMS();
    }

    public synchronized void clearTraffic() {
        mPending.clear();
        mCounted.clear();
        mMobileFix = 0;
        mSmsFix = 0;
    }
}
