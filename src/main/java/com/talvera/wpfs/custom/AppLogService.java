/*
 * Background service that uploads and clears stored log files each time it is started.
 * onStartCommand starts a worker thread that first uploads every file in the common log directory,
 * deleting each one the upload reports as sent. It then loads each mobile or crash log from the
 * other log directory and hands it to its own task on the thread pool, and finally stops the
 * service. The service cannot be bound, so it is only used by starting it.
 */
package com.talvera.wpfs.custom;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.talvera.wpfs.kit.AppConstants;
import com.talvera.wpfs.kit.ConfigProvider;
import com.talvera.wpfs.kit.MyAsyncTask;
import com.talvera.wpfs.kit.UploadUtil;

import java.io.File;

public class AppLogService extends Service {
    public static final String ACTION = "com.talvera.service.LogService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uploads block, so the work runs on a new thread instead of the main thread that calls
        // onStartCommand.
        new Thread(new Runnable() {
            public void run() {
                // Gives this worker thread its own Looper for code that needs one on the current
                // thread; this may be called only once per thread.
                Looper.prepare();
                sendCommonLog();
                sendOtherLog();
                // Runs after both send methods return, but the tasks started by sendOtherLog may
                // still be running on the pool at that point.
                AppLogService.this.stopSelf();
            }
        }).start();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null so clients cannot bind; they start the service instead.
        return null;
    }

    // 发送常规日志信息
    private void sendCommonLog() {
        String logPath = AppConstants.COMMON_LOG_DIR;
        String apiUrl = ConfigProvider.getConfigUrl("applogupload");
        File file = new File(logPath);
        if (file.exists()) {
            File[] logs = file.listFiles();
            int length = logs.length;
            if (length > 0) {
                UploadUtil uploadUtil = UploadUtil.getInstance();
                for (int i = 0; i < length; i++) {
                    File logFile = logs[i];
                    String logName = logFile.getName();
                    // The path is built by string concatenation, so COMMON_LOG_DIR must end with a
                    // separator for it to point to the listed file.
                    String filePath = logPath + logName;
                    // The upload is synchronous and per file; only files it reports as sent are
                    // deleted, so failed ones are retried on the next start.
                    boolean result = uploadUtil.uploadLogFile(filePath,
                            "logfile", apiUrl, null, null);
                    if (result) {
                        logFile.delete();
                    }
                }
            }
        }
    }

    private void sendOtherLog() {
        String otherLogPath = AppConstants.OTHER_LOG_DIR;
        File otherLogDir = new File(otherLogPath);
        if (otherLogDir.exists()) {
            File[] otherLogs = otherLogDir.listFiles();
            int otherLength = otherLogs.length;
            if (otherLength > 0) {
                for (int i = 0; i < otherLength; i++) {
                    File logFile = otherLogs[i];
                    String logName = logFile.getName();
                    // The log type is chosen by a substring of the file name; files that match
                    // neither name are left in place.
                    if (logName.contains(AppConstants.LOG_NAME_MOBILE)) {
                        MobileLogBean mobileLogBean = MobileLogBean
                                .load(logName);
                        MobileLogTask mobileLogTask = new MobileLogTask(
                                mobileLogBean);
                        // Each log gets its own task on the thread pool, so several uploads can
                        // run at the same time.
                        mobileLogTask.executeOnExecutor(
                                MyAsyncTask.THREAD_POOL_EXECUTOR);
                    } else if (logName.contains(AppConstants.LOG_NAME_CRASH)) {
                        CrashLogBean crashLogBean = CrashLogBean.load(logName);
                        CrashLogTask crashLogTask = new CrashLogTask(
                                crashLogBean);
                        crashLogTask.executeOnExecutor(
                                MyAsyncTask.THREAD_POOL_EXECUTOR);
                    }

                }
            }
        }
    }

}
