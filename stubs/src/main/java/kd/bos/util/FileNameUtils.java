// 平台替身：附件存储路径命名：租户/账套/日期/uuid/文件名。
package kd.bos.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public final class FileNameUtils {

    private FileNameUtils() {
    }

    public static String getAttachmentFileName(String tenantCode, String accountId, String uuid, String fileName) {
        String day = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        return "/" + tenantCode + "/" + accountId + "/" + day + "/" + uuid + "/" + fileName;
    }
}
