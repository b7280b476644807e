/*
 * Stand-in for the phone maker's platform snapshot of the "traffic" service: calls, SMS, mobile
 * and Wi-Fi bytes and per-uid bytes, each counter array indexed 0 today, 1 this period, 2 last
 * period, 3 total.
 */
package com.android.internal.os;

import android.util.SparseArray;

public class TrafficData {

    public static class Call {
        private final long mOutCallTime;
        private final long mInCallTime;

        public Call(long outCallTime, long inCallTime) {
            mOutCallTime = outCallTime;
            mInCallTime = inCallTime;
        }

        public long getOutCallTime() {
            return mOutCallTime;
        }

        public long getInCallTime() {
            return mInCallTime;
        }
    }

    public static class SMS {
        private final int mOutboxSMS;

        public SMS(int outboxSMS) {
            mOutboxSMS = outboxSMS;
        }

        public int getOutboxSMS() {
            return mOutboxSMS;
        }
    }

    public static class Uid {
        private final long[] mTxBytes;
        private final long[] mRxBytes;
        private final long[] mMobileTxBytes;
        private final long[] mMobileRxBytes;

        public Uid(long[] txBytes, long[] rxBytes, long[] mobileTxBytes, long[] mobileRxBytes) {
            mTxBytes = txBytes;
            mRxBytes = rxBytes;
            mMobileTxBytes = mobileTxBytes;
            mMobileRxBytes = mobileRxBytes;
        }

        public long[] getTxBytes() {
            return mTxBytes;
        }

        public long[] getRxBytes() {
            return mRxBytes;
        }

        public long[] getMobileTxBytes() {
            return mMobileTxBytes;
        }

        public long[] getMobileRxBytes() {
            return mMobileRxBytes;
        }
    }

    private final Call mCall;
    private final SMS mSMS;
    private final long[] mMobileTxBytes;
    private final long[] mMobileRxBytes;
    private final long[] mWifiTxBytes;
    private final long[] mWifiRxBytes;
    private final SparseArray<Uid> mUidStats;

    public TrafficData(Call call, SMS sms, long[] mobileTxBytes, long[] mobileRxBytes,
            long[] wifiTxBytes, long[] wifiRxBytes, SparseArray<Uid> uidStats) {
        mCall = call;
        mSMS = sms;
        mMobileTxBytes = mobileTxBytes;
        mMobileRxBytes = mobileRxBytes;
        mWifiTxBytes = wifiTxBytes;
        mWifiRxBytes = wifiRxBytes;
        mUidStats = uidStats;
    }

    public Call getCall() {
        return mCall;
    }

    public SMS getSMS() {
        return mSMS;
    }

    public long[] getMobileTxBytes() {
        return mMobileTxBytes;
    }

    public long[] getMobileRxBytes() {
        return mMobileRxBytes;
    }

    public long[] getWifiTxBytes() {
        return mWifiTxBytes;
    }

    public long[] getWifiRxBytes() {
        return mWifiRxBytes;
    }

    public SparseArray<Uid> getUidStats() {
        return mUidStats;
    }

    public boolean supportUidNetworkStats() {
        return true;
    }
}
