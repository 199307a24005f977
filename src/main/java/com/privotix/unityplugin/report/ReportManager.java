/*
 * Queues report items and sends each one to the report host over its own TCP connection. Send()
 * fills in defaults and appends to a wait list under mWaitSendLock, then makes sure a send thread
 * exists. The thread moves the wait list into mNewSendList and writes each item framed as 0x02,
 * the decimal byte length, a comma, then the pipe-joined fields. It then sleeps and repeats, for
 * 41 passes in all. At the end it clears mThreadIsRunning and calls IsRunning(), which starts a
 * new thread if items are still queued. At most one send thread runs at a time, because
 * mThreadIsRunning is claimed with compareAndSet before any start.
 */
package com.privotix.unityplugin.report;

import android.os.SystemClock;
import android.util.Log;

import com.privotix.unityplugin.AppInfo;

import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

// 发送数据的管理器
// 缓存等待发送的数据，然后启动发送线程将数据发送出去
public class ReportManager {
    private final static String TAG = "ReportManager";

    /**
     * A single queued report. Its fields become the pipe-separated columns in this order: zone,
     * account, index, startup time, prefix, content.
     */
    public static class ReportItem {
        public long mZoneId = 0;
        public long mAccountId = 0;
        public long mIndex = 0;
        public long mStartupTime = 0;
        public String mPrefix = "";
        public String mContent = "";
    }

    private ReportManager() {}

    // 开启日志
    private static boolean mLoggable = false;
    public static void SetLoggable(boolean loggable) {
        mLoggable = loggable;
    }

    // 上报是否可用
    private static AtomicBoolean mReportAvailable = new AtomicBoolean(true);
    // 设置上报是否可用
    public static void SetReportAvailable(boolean reportAvailable) {
        mReportAvailable.set(reportAvailable);
    }

    /**
     * True from just before a thread start (false again if the start fails) until the send thread
     * ends. It keeps a second thread from being started.
     */
    private static AtomicBoolean mThreadIsRunning = new AtomicBoolean(false);
    /**
     * Kept only so the started thread is reachable; nothing else reads it.
     */
    private static SendReportThread mSendReportThread = null;

    // 等待发送的数据集合
    private static List<ReportItem> mWaitSendList = new ArrayList<ReportItem>();
    private static ReentrantLock mWaitSendLock = new ReentrantLock();
    /**
     * Counts queued items. It is only printed as the second number in the send-thread log lines.
     */
    private static AtomicLong mAddCount = new AtomicLong(0);

    // 新的发送集合
    private static List<ReportItem> mNewSendList = new ArrayList<ReportItem>();
    private static ReentrantLock mNewSendLock = new ReentrantLock();
    /**
     * Counts send attempts. It is only printed as the first number in the send-thread log lines,
     * as sendCount/receiveCount.
     */
    private static AtomicLong mSendCount = new AtomicLong(0);

    // 每个前缀当前的索引值
    private static Map<String, String> mPrefixIndexMap = new HashMap<String, String>();
    private static ReentrantLock mIndexLock = new ReentrantLock();

    // 增加要发送的数据
    public static void Send(long zoneId, long accountId, long index, long startupTime, String prefix, String content) {
        // 数值小于1时使用应用默认值
        // 索引如果小于1则使用累积的自增值

        mWaitSendLock.lock();
        try {
            ReportItem item = new ReportItem();
            // Any value of 0 or less falls back to the application default, so a caller cannot
            // send a zero or negative zone or account.
            item.mZoneId = (zoneId > 0) ? (zoneId) : (AppInfo.getCSharpZoneId());
            item.mAccountId = (accountId > 0) ? (accountId) : (AppInfo.getCSharpAccountId());
            // Called while mWaitSendLock is held, so locks are always taken in the order wait
            // list, then index map. Auto indexes for one prefix therefore follow the order in
            // which items join the list.
            item.mIndex = (index > 0) ? (index) : (QueryIndex(prefix));
            // The default is the time elapsed since the app began, measured on the elapsedRealtime
            // clock.
            item.mStartupTime = (startupTime > 0) ? (startupTime) : (SystemClock.elapsedRealtime() - AppInfo.getAppBeginTime());
            item.mPrefix = prefix;
            item.mContent = content;
            mWaitSendList.add(item);

            mAddCount.addAndGet(1);
        } catch (Throwable t) {
            Log.e(TAG, "Send, Throwable: " + t.toString());
        } finally {
            mWaitSendLock.unlock();
        }

        // Checked after the lock is released, so starting the thread never happens while holding
        // the wait-list lock.
        CheckSendReportThread();
    }

    public static boolean IsRunning() {
        try {
            // A running thread counts as busy even when both lists are empty, for example during
            // its trailing sleeps.
            if (mThreadIsRunning.get()) {
                return true;
            }

            // Pending items with no thread running start one here, so polling this method also
            // restarts delivery.
            boolean has = false;
            mWaitSendLock.lock();
            if(mWaitSendList.size() > 0){
                has = true;
            }
            mWaitSendLock.unlock();
            if(has){
                CheckSendReportThread();
                return  true;
            }

            // mNewSendLock is held by the send thread during all of its network work, so this
            // check can block until a pass ends.
            mNewSendLock.lock();
            if(mNewSendList.size() > 0){
                has = true;
            }
            mNewSendLock.unlock();
            if(has){
                CheckSendReportThread();
            }
            return has;
        } catch (Throwable t) {
            Log.e(TAG, "IsRunning, Throwable: " + t.toString());
        }
        return false;
    }

    private static long QueryIndex(String prefix){
        long ret = 0;

        try {
            mIndexLock.lock();

            // A null prefix shares its counter with the literal prefix "null".
            String key = (prefix != null) ? (prefix) : ("null");
            String value = mPrefixIndexMap.get(key);
            // The first item for a prefix gets index 1, and each later one gets one more: 1, 2, 3
            // and so on.
            if(value == null || value.isEmpty()){
                ret = 1;//第一次
                mPrefixIndexMap.put(key, "1");
            }else{
                // If the stored text fails to parse, ret stays 0 and the map is left unchanged, so
                // the item is sent with index 0.
                ret = Long.parseLong(value);
                ret += 1;
                mPrefixIndexMap.put(key, "" + ret);
            }
        } catch (Throwable t) {
            Log.e(TAG, "QueryIndex, Throwable: " + t.toString());
        } finally {
            mIndexLock.unlock();
        }

        return ret;
    }

    /**
     * The flag is taken before start(), so two callers cannot both start a thread. If start()
     * throws, the flag is given back and the next Send tries again. The priority is
     * MAX_PRIORITY - 1 = 9.
     */
    private static void CheckSendReportThread() {
        if (mThreadIsRunning.compareAndSet(false, true)) {
            try {
                mSendReportThread = new SendReportThread();
                mSendReportThread.setPriority(Thread.MAX_PRIORITY - 1);
                mSendReportThread.start();
            } catch (Throwable t) {
                mThreadIsRunning.set(false);
                Log.e(TAG, "CheckSendReportThread, Throwable: " + t.toString());
            }
        }
    }

    // 发送线程
    private static class SendReportThread extends Thread {
        /**
         * Returns null for a null item or an empty prefix or content. The caller then skips the
         * write but still opens and closes a socket for that item.
         */
        private byte[] WrapBuffer(ReportItem item) {
            try {
                if (item == null) {
                    Log.e(TAG, "SendReportThread, WrapBuffer, item is null");
                    return null;
                }
                if ((item.mPrefix == null) || (item.mPrefix.isEmpty())) {
                    Log.e(TAG, "SendReportThread, WrapBuffer, prefix is null or empty");
                    return null;
                }
                if ((item.mContent == null) || (item.mContent.isEmpty())) {
                    Log.e(TAG, "SendReportThread, WrapBuffer, content is null or empty");
                    return null;
                }

                // 替换\r\n为字符串，用|分割各字段
                String content = item.mZoneId + "|" + item.mAccountId + "|" + item.mIndex + "|" + item.mStartupTime + "|" + item.mPrefix + "|" + item.mContent.replace("\r", "\\r").replace("\n", "\\n");
                if (mLoggable) {
                    Log.d(TAG, content);
                }

                // Encoded with the platform default charset, and the length prefix counts bytes,
                // not characters.
                byte[] dataBuffer = content.getBytes();
                // 带有字节前缀的数据
                byte[] sendBuffer = new byte[(Long.toString(dataBuffer.length) + ",").getBytes().length + dataBuffer.length + 1 + 10];
                int totalOffset = 0;
                // 数据起始标识
                sendBuffer[0] = 0x02;
                ++totalOffset;
                // 数据长度，结尾添加 ","
                byte[] dataLengthByteArray = (Long.toString(dataBuffer.length) + ",").getBytes();
                System.arraycopy(dataLengthByteArray, 0, sendBuffer, totalOffset, dataLengthByteArray.length);
                totalOffset += dataLengthByteArray.length;
                // 数据
                System.arraycopy(dataBuffer, 0, sendBuffer, totalOffset, dataBuffer.length);

                return sendBuffer;
            } catch (Throwable t) {
                Log.e(TAG, "SendReportThread, WrapBuffer, Throwable: " + t.toString());
            }

            return null;
        }

        @Override
        public void run() {
            try {
                // While reporting is switched off, the thread polls every 10 ms and sends nothing.
                // The check happens once, before the passes begin.
                while (!mReportAvailable.get()) {
                    if (mLoggable) {
                        Log.d(TAG, "SendReportThread, run, not available...");
                    }
                    try {
                        Thread.sleep(10);
                    } catch (Throwable t) {
                        // 不处理
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, "SendReportThread, run, Throwable: " + t.toString());
            }

            // Runs 41 passes, from 0 through 40, with a 50 ms sleep after each one. An idle thread
            // therefore lingers for about 2 seconds, picking up items added in that time.
            for (int pass = 0; pass <= 40; ++ pass) {
                try {
                    // 从等待列表排列的数据归并到新的发送列表
                    mWaitSendLock.lock();
                    mNewSendLock.lock();
                    mNewSendList.addAll(mWaitSendList);
                    mNewSendLock.unlock();
                    mWaitSendList.clear();
                    mWaitSendLock.unlock();

                    // This lock stays held across every connect and write in the pass, so Send can
                    // keep queuing on the wait list meanwhile.
                    mNewSendLock.lock();
                    for (int i = 0; i < mNewSendList.size(); ++i) {
                        long sendCount = mSendCount.addAndGet(1);
                        long receiveCount = mAddCount.get();
                        Socket socket = null;
                        OutputStream os = null;
                        try{
                            // 尝试创建 Socket
                            for(int j = 3; j > 0; -- j){
                                try {
                                    // This Socket constructor connects or throws. A failure is
                                    // logged and the next try follows at once, with no delay.
                                    socket = new Socket(AppInfo.getReportIP(), AppInfo.getReportPort());
                                    try {
                                        socket.setReuseAddress(true);
                                    } catch (Throwable ign) {
                                    }
                                    try {
                                        socket.setKeepAlive(true);
                                    } catch (Throwable ign) {
                                    }
                                    try {
                                        socket.setTcpNoDelay(true);
                                    } catch (Throwable ign) {
                                    }
                                    try {
                                        // The 1000 ms timeout applies to reads only, and this loop
                                        // never reads from the socket.
                                        socket.setSoTimeout(1000);
                                    } catch (Throwable ign) {
                                    }

                                    // Polls at most 11 times at 50 ms each, about 550 ms in all.
                                    // The count check runs before each sleep, so there is no 12th
                                    // sleep.
                                    int count = 0;
                                    while(!socket.isConnected()){
                                        try {
                                            ++ count;
                                            if(count > 11){
                                                break;
                                            }
                                            Thread.sleep(50);
                                        } catch (Throwable ign) {
                                        }
                                    }
                                    if(socket.isConnected()){
                                        break;
                                    }

                                    try{
                                        socket.close();
                                    } catch (Throwable ign) {
                                    }
                                    socket = null;
                                } catch (Throwable t) {
                                    Log.e(TAG, "SendReportThread, run: " + sendCount + "/" + receiveCount + ", create report socket Throwable: " + t.toString());
                                }
                            }

                            // After three failed tries the item is only logged, and it is still
                            // removed when the pass clears the list.
                            if (socket != null) {
                                // 数据发送
                                boolean write = true;
                                byte[] sendByteArray = null;
                                try {
                                    sendByteArray = WrapBuffer(mNewSendList.get(i));
                                    if (sendByteArray == null) {
                                        Log.e(TAG, "SendReportThread, run: " + sendCount + "/" + receiveCount + ", buffer is null");
                                        write = false;
                                    }
                                } catch (Throwable t) {
                                    Log.e(TAG, "SendReportThread, run: " + sendCount + "/" + receiveCount + ", report socket write Throwable: " + t.toString());
                                    write = false;
                                }
                                if(write){
                                    try {
                                        os = socket.getOutputStream();
                                        os.write(sendByteArray);
                                        os.flush();
                                        sendByteArray = null;
                                    } catch (Throwable t) {
                                        Log.e(TAG, "SendReportThread, run: " + sendCount + "/" + receiveCount + ", report socket write Throwable: " + t.toString());
                                    }
                                }

                                // The connection is closed right after its single write, so every
                                // item costs one connect and one close.
                                try{
                                    if(os != null){
                                        try{
                                            os.close();
                                        }catch (Throwable ign){
                                        }
                                        os = null;
                                    }

                                    if(socket != null){
                                        if(!socket.isClosed()){
                                            try{
                                                socket.close();
                                            }catch (Throwable ign){
                                            }
                                        }
                                        socket = null;
                                    }
                                } catch (Throwable t) {
                                }
                            }else{
                                Log.e(TAG, "SendReportThread, run: " + sendCount + "/" + receiveCount + ", create report socket failed");
                            }
                        }catch (Throwable t){
                            Log.e(TAG, "SendReportThread, run, Throwable: " + t.toString());
                            mThreadIsRunning.set(false);
                            return;
                        }
                    }
                    // Every item of the pass is removed, whether or not it was written, so failed
                    // items are not sent again.
                    mNewSendList.clear();
                    mNewSendLock.unlock();
                } catch (Throwable t) {
                    Log.e(TAG, "SendReportThread, run, Throwable: " + t.toString());
                    mThreadIsRunning.set(false);
                    return;
                }

                try {
                    Thread.sleep(50);
                } catch (Throwable t) {
                    // 不处理
                }
            }

            // Items queued during the last pass or sleep found the flag still set: IsRunning
            // starts the next thread for them.
            mThreadIsRunning.set(false);
            // Its result is ignored. It is called only for its side effect of starting a new
            // thread when items arrived after the last pass.
            IsRunning();
        }
    }

}
