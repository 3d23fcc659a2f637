// 平台替身：延时删除本地临时文件（到时先关掉给出的流）。
package kd.bos.fileservice.utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FileTimeoutUtil {

    private static final Log log = LogFactory.getLog(FileTimeoutUtil.class);

    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "FileTimeoutUtil");
        t.setDaemon(true);
        return t;
    });

    private FileTimeoutUtil() {
    }

    public static void removeFile(String path, Closeable closeable, long delayMillis) {
        SCHEDULER.schedule(() -> {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    log.warn("close before removing " + path + " failed", e);
                }
            }
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                log.warn("cannot remove " + path);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}
