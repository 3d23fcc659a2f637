/*
 * Writes one info log line per file record, with its type, user id, creation time to the second
 * and URL. A null list does nothing, and a null creation time prints as empty text.
 */
package kd.bos.servicehelper.util;

import java.text.SimpleDateFormat;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.FileRecord;

/**
 * 文件记录日志：把上传等文件操作的记录写入日志。
 */
public class FileRecordUtil {

    private static final Log log = LogFactory.getLog(FileRecordUtil.class);

    private FileRecordUtil() {
    }

    /**
     * 记录文件操作，每条一行日志
     *
     * @param records 文件记录
     */
    public static void doLog(List<FileRecord> records) {
        if (records == null) {
            return;
        }
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // this static method can run on many threads at once.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (FileRecord record : records) {
            log.info("file record: type=" + record.getType() + ", user=" + record.getUserId() + ", time="
                    + (record.getCreateTime() == null ? "" : format.format(record.getCreateTime())) + ", url="
                    + record.getUrl());
        }
    }
}
