/*
 * Queues text reports and sends each one to a single configured TCP endpoint from one background
 * thread. Send adds an item under mWaitSendLock and calls CheckSendReportThread, which starts a
 * SendReportThread only when mThreadIsRunning was false. The thread first waits until sending is
 * enabled and an address and port are set, then runs a fixed number of rounds, each moving the
 * waiting list into mNewSendList and writing every item over its own connection. When the rounds
 * end it clears the flag and calls IsRunning, which starts a new thread if anything is still
 * queued. Init, SetAccountInfo and SetLoggable set static values the thread reads while sending.
 */
package com.privotix.common.report;

import android.util.Log;

import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class ReportManager
{
    private static final String TAG = "SDKReportManager";

    private ReportManager() {}

    /**
     * Gates only the debug and warning logs; Log.e calls are written regardless.
     */
    private static boolean mLoggable = false;

    public static void SetLoggable(boolean loggable) {
        mLoggable = loggable;
    }

    private static String mIP = "";
    private static int mPort = 0;
    /**
     * Nothing is delivered until this sets a non-empty address and non-zero port; it may come
     * before or after Send, since a started thread polls for these every 10 ms and queued items
     * wait.
     */
    public static void Init(String ip, int port) {
        mIP = ip;
        mPort = port;

        if (mLoggable) {
            Log.d(TAG, "Init, ip: " + mIP + ", port: " + mPort);
        }
    }

    private static long mCustomZoneId = 0;
    private static long mCustomAccountId = 0;
    /**
     * Values above zero replace each item's own zone and account ids when WrapBuffer frames it;
     * zero keeps the item's values.
     */
    public static void SetAccountInfo(long zoneId, long accountId) {
        mCustomZoneId = zoneId;
        mCustomAccountId = accountId;

        if (mLoggable) {
            Log.d(TAG, "SetAccountInfo, zoneId: " + mCustomZoneId + ", accountId: " + mCustomAccountId);
        }
    }

    private static AtomicBoolean mReportAvailable = new AtomicBoolean(true);
    /**
     * Read only in the thread's opening wait loop, so turning it off holds back a thread that has
     * not yet started its rounds but does not stop one already sending.
     */
    public static void SetReportAvailable(boolean available) {
        mReportAvailable.set(available);
    }

    /**
     * When QueryIndex finds this many prefixes stored it clears the whole map, so every prefix's
     * counter restarts at 1.
     */
    private static final int MAX_PREFIX_INDEX_MAP_SIZE = 1000;

    private static AtomicBoolean mThreadIsRunning = new AtomicBoolean(false);
    private static SendReportThread mSendReportThread = null;

    /**
     * Two-stage queue: producers touch only mWaitSendList, and the sender drains it into
     * mNewSendList so sockets are written while holding only mNewSendLock and Send can keep
     * adding. mAddCount and mSendCount feed only the "sent/added" figures in error logs.
     */
    private static List<ReportItem> mWaitSendList = new ArrayList<ReportItem>();
    private static ReentrantLock mWaitSendLock = new ReentrantLock();
    private static AtomicLong mAddCount = new AtomicLong(0);
    private static List<ReportItem> mNewSendList = new ArrayList<ReportItem>();
    private static ReentrantLock mNewSendLock = new ReentrantLock();
    private static AtomicLong mSendCount = new AtomicLong(0);
    private static Map<String, String> mPrefixIndexMap = new HashMap<>();
    private static ReentrantLock mIndexLock = new ReentrantLock();

    public static void Send(long zoneId, long accountId, long index, long startupTime, String prefix, String content) {
        mWaitSendLock.lock();
        try {
            ReportItem item = new ReportItem();
            item.mZoneId = zoneId;
            item.mAccountId = accountId;
            // An index of zero or less asks for the next per-prefix counter; QueryIndex runs while
            // mWaitSendLock is held, so auto-assigned indexes follow queue order.
            item.mIndex = index > 0 ? index : QueryIndex(prefix);
            item.mStartupTime = startupTime;
            item.mPrefix = prefix;
            item.mContent = content;

            mWaitSendList.add(item);
            mAddCount.addAndGet(1);
        } catch (Throwable e) {
            Log.e(TAG, "Send, Throwable: " + e.toString());
        } finally {
            mWaitSendLock.unlock();
        }

        // Called after unlocking, so thread start-up happens outside the queue lock.
        CheckSendReportThread();
    }

    /**
     * Returns false only when the flag is clear and both lists are empty, or on an exception; if
     * the flag is clear but items remain it starts a thread and returns true, so polling this also
     * recovers stranded items.
     */
    public static boolean IsRunning() {
        try {
            if (mThreadIsRunning.get()) {
                return true;
            }

            boolean waitEmpty = true;
            mWaitSendLock.lock();
            try {
                // The two lists are checked one at a time under their own locks, never nested, so
                // this cannot conflict with the lock order in run.
                waitEmpty = mWaitSendList.size() > 0 ? false : true;
            } finally {
                mWaitSendLock.unlock();
            }
            if (!waitEmpty) {
                CheckSendReportThread();
                return true;
            }

            boolean sendEmpty = true;
            mNewSendLock.lock();
            try {
                sendEmpty = mNewSendList.size() > 0 ? false : true;
            } finally {
                mNewSendLock.unlock();
            }
            if (!sendEmpty) {
                CheckSendReportThread();
                return true;
            }

            return false;
        } catch (Throwable e) {
            Log.e(TAG, "IsRunning, Throwable: " + e.toString());
        }

        return false;
    }

    /**
     * Per-prefix counter stored as a decimal string: the first call for "a" returns 1 and stores
     * "1", the next returns 2. A null prefix shares the "null" key. Returns 0 if anything throws,
     * and Send stores that as the index.
     */
    private static long QueryIndex(String prefix) {
        try {
            long index = 0;

            mIndexLock.lock();
            try {
                if (prefix == null) {
                    prefix = "null";
                }

                if (mPrefixIndexMap.size() >= MAX_PREFIX_INDEX_MAP_SIZE) {
                    mPrefixIndexMap.clear();
                }

                String indexValue = mPrefixIndexMap.get(prefix);
                if (indexValue == null || indexValue.isEmpty()) {
                    index = 1;
                    mPrefixIndexMap.put(prefix, "1");
                } else {
                    index = Long.parseLong(indexValue);
                    index ++;
                    mPrefixIndexMap.put(prefix, "" + index);
                }

                return index;
            } finally {
                mIndexLock.unlock();
            }
        } catch (Throwable e) {
            Log.e(TAG, "QueryIndex, Throwable: " + e.toString());
        }

        return 0;
    }

    /**
     * The flag is taken before start(), so only one caller starts a thread, and given back if
     * start() fails; the thread clears it near its end, then starts the next thread for reports
     * queued meanwhile.
     */
    private static void CheckSendReportThread() {
        if (mThreadIsRunning.compareAndSet(false, true)) {
            try {
                mSendReportThread = new SendReportThread();
                mSendReportThread.setPriority(Thread.MAX_PRIORITY - 1);
                mSendReportThread.start();
            } catch (Throwable e) {
                mThreadIsRunning.set(false);
                Log.e(TAG, "CheckSendReportThread, Throwable: " + e.toString());
            }
        }
    }

    public static class ReportItem {
        public long mZoneId = 0;
        public long mAccountId = 0;
        public long mIndex = 0;
        public long mStartupTime = 0;
        public String mPrefix = "";
        public String mContent = "";
    }

    private static class SendReportThread extends Thread {
        @Override
        public void run() {
            try {
                // Sleeps 10 ms between checks until reports are enabled and an address and port
                // are set; while waiting here the running flag stays set, so no second thread
                // starts.
                while (true) {
                    if (!mReportAvailable.get()) {
                        if (mLoggable) {
                            Log.w(TAG, "SendReportThread, run, not available...");
                        }

                        try {
                            Thread.sleep(10L);
                        } catch (Throwable e) {
                        }

                        continue;
                    }

                    if (mIP == null || mIP.isEmpty() || mPort == 0) {
                        if (mLoggable) {
                            Log.w(TAG, "SendReportThread, run, ip or port is empty...");
                        }

                        try {
                            Thread.sleep(10L);
                        } catch (Throwable e) {
                        }

                        continue;
                    }

                    break;
                }
            } catch (Throwable e) {
                Log.e(TAG, "SendReportThread, run, Throwable: " + e.toString());
            }

            // leadMs is 50 × 11 = 550 ms, which gives the connect wait below 550 / 50 = 11 sleeps
            // of 50 ms.
            int sleepMs = 50;
            int leadMs = sleepMs * 11;
            // quit is tested before each round and incremented after it, so rounds run for quit 0
            // through 40, 41 in all, each followed by at least a 50 ms sleep, giving roughly two
            // seconds of idle life.
            int quit = 0;
            try {
                while (true) {
                    // the thread exits after a fixed number of rounds
                    if (quit > 40) {
                        break;
                    }

                    // Lock order is mWaitSendLock then mNewSendLock; any code that nests them must
                    // keep this order to avoid deadlock.
                    mWaitSendLock.lock();
                    try {
                        mNewSendLock.lock();
                        try {
                            mNewSendList.addAll(mWaitSendList);
                            mWaitSendList.clear();
                        } finally {
                            mNewSendLock.unlock();
                        }
                    } finally {
                        mWaitSendLock.unlock();
                    }

                    mNewSendLock.lock();
                    try {
                        // Each item gets its own fresh connection, and a failed item is only
                        // logged, because the list is cleared after the loop whatever the outcome.
                        int size = mNewSendList.size();

                        for (int i = 0; i < size; i ++) {
                            long localIndex = mSendCount.addAndGet(1);
                            long addCount = mAddCount.get();
                            Socket socket = null;

                            // Up to three attempts; a constructor exception is logged and uses up
                            // one attempt, and socket stays null if all three fail.
                            int retry = 3;
                            while (retry -- > 0) {
                                try {
                                    socket = new Socket(mIP, mPort);
                                    try {
                                        socket.setReuseAddress(true);
                                    } catch (Throwable e) {
                                    }
                                    try {
                                        socket.setKeepAlive(true);
                                    } catch (Throwable e) {
                                    }
                                    try {
                                        socket.setTcpNoDelay(true);
                                    } catch (Throwable e) {
                                    }
                                    try {
                                        socket.setSoTimeout(1000);
                                    } catch (Throwable e) {
                                    }

                                    int leadTry = leadMs / sleepMs;
                                    // Waits up to 11 × 50 ms for a connection; a socket still
                                    // unconnected after that is closed and nulled so the next
                                    // attempt starts fresh.
                                    while (!socket.isConnected() && leadTry-- > 0) {
                                        try {
                                            Thread.sleep(sleepMs);
                                        } catch (Throwable e) {
                                        }
                                    }

                                    if (socket.isConnected()) {
                                        break;
                                    }

                                    // not connected: drop this socket and retry
                                    try {
                                        if (!socket.isClosed()) {
                                            socket.close();
                                        }
                                    } catch (Throwable e) {
                                    }
                                    socket = null;
                                } catch (Throwable e) {
                                    Log.e(TAG, "SendReportThread, run: " + localIndex + "/" + addCount + ", create report socket Throwable: " + e.toString());
                                }
                            }

                            OutputStream io = null;
                            try {
                                if (socket != null) {
                                    byte[] buffer = WrapBuffer(mNewSendList.get(i));
                                    if (buffer != null) {
                                        // Closing this stream in the finally block also closes the
                                        // socket, which is why the socket close there first checks
                                        // isClosed.
                                        io = socket.getOutputStream();
                                        io.write(buffer);
                                        io.flush();
                                    } else {
                                        Log.e(TAG, "SendReportThread, run: " + localIndex + "/" + addCount + ", buffer is null");
                                    }
                                } else {
                                    Log.e(TAG, "SendReportThread, run: " + localIndex + "/" + addCount + ", create report socket failed");
                                }
                            } catch (Throwable e) {
                                Log.e(TAG, "SendReportThread, run: " + localIndex + "/" + addCount + ", report socket write Throwable: " + e.toString());
                            } finally {
                                try {
                                    if (io != null) {
                                        io.close();
                                    }
                                } catch (Throwable e) {
                                }
                                try {
                                    if (socket != null && !socket.isClosed()) {
                                        socket.close();
                                    }
                                } catch (Throwable e) {
                                }
                            }
                        }

                        // Every item is dropped here, delivered or not, so the list does not grow
                        // across rounds; unsent items are not requeued.
                        mNewSendList.clear();

                    } finally {
                        mNewSendLock.unlock();
                    }

                    try {
                        Thread.sleep(sleepMs);
                    } catch (Throwable e) {
                    }

                    quit ++;
                }
            } catch (Throwable e) {
                Log.e(TAG, "SendReportThread, run, Throwable: " + e.toString());
            }

            // Clearing the flag first lets the CheckSendReportThread call inside IsRunning win
            // compareAndSet and start the successor thread before this one finishes.
            mThreadIsRunning.set(false);
            // a report queued during the last round or sleep found the flag still set
            IsRunning();
        }

        /**
         * Returns null, and the caller logs and skips the item, when the item, its prefix or its
         * content is null or empty.
         */
        private byte[] WrapBuffer(ReportItem item) {
            try {
                if (item == null) {
                    Log.e(TAG, "SendReportThread, WrapBuffer, item is null");
                    return null;
                } else if (item.mPrefix == null || item.mPrefix.isEmpty()) {
                    Log.e(TAG, "SendReportThread, WrapBuffer, prefix is null or empty");
                    return null;
                } else if (item.mContent == null || item.mContent.isEmpty()) {
                    Log.e(TAG, "SendReportThread, WrapBuffer, content is null or empty");
                    return null;
                }

                // The payload is six fields joined by "|"; CR and LF in the content become the
                // two-character sequences \r and \n, so the payload carries no raw line breaks.
                String content = (mCustomZoneId > 0 ? mCustomZoneId : item.mZoneId) + "|"
                        + (mCustomAccountId > 0 ? mCustomAccountId : item.mAccountId) + "|"
                        + item.mIndex + "|"
                        + item.mStartupTime + "|"
                        + item.mPrefix + "|"
                        + item.mContent.replace("\r", "\\r").replace("\n", "\\n");

                if (mLoggable) {
                    Log.d(TAG, content);
                }

                // Frame layout: byte 0x02, the payload's byte length in decimal plus a comma, the
                // payload, then 10 zero bytes. Example: payload "1|2|3|4|p|x" is 11 bytes, head is
                // "11," (3 bytes), so the buffer holds 1 + 3 + 11 + 10 = 25 bytes. getBytes uses
                // the platform default charset, so the length counts encoded bytes, not
                // characters.
                byte[] send = content.getBytes();
                byte[] head = (send.length + ",").getBytes();
                byte[] buffer = new byte[1 + head.length + send.length + 10];
                buffer[0] = 0x02;
                System.arraycopy(head, 0, buffer, 1, head.length);
                System.arraycopy(send, 0, buffer, 1 + head.length, send.length);

                return buffer;
            } catch (Throwable e) {
                Log.e(TAG, "SendReportThread, WrapBuffer, Throwable: " + e.toString());
            }

            return null;
        }
    }
}
