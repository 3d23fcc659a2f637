/*
 * Builds random URL paths for uploaded images and attachments and exposes the fileUpload.withUrl
 * configuration switch. Both kinds of path put a yyyyMM month folder and a 32-hex-digit id before
 * the file name; attachment paths are also prefixed with the current request's tenant and account.
 */
package kd.bos.web.actions.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

public class FileUploadUrlUtil {

    /**
     * Starts as true; the listener registered below assigns new values of fileUpload.withUrl here.
     */
    private static boolean FILEUPLOAD_WITHURL = true;

    private static String IMAGE_FORMAT = "/%s/api/image/%s/%s";
    private static String ATTACHMENT_FORMAT = "/%s/%s/%s/api/attachment/%s/%s";

    private static String DEFAULT_TENANTID = "tenantapi";
    private static String DEFAULT_ACCOUNTID = "accountapi";

    static {
        ConfigurationUtil.observeBoolean("fileUpload.withUrl", FILEUPLOAD_WITHURL,
                value -> FILEUPLOAD_WITHURL = (Boolean) value);
    }

    public static boolean isFileUploadWithUrl() {
        return FILEUPLOAD_WITHURL;
    }

    public static String getImageRandomUrl(String fileName) {
        String monthStr = getMonthStr();
        return String.format(IMAGE_FORMAT, monthStr, createRandomId(), fileName);
    }

    /**
     * Falls back to tenantapi and accountapi when there is no request context or an id is empty,
     * e.g. /tenantapi/accountapi/<yyyyMM>/api/attachment/<id>/a.pdf.
     */
    public static String getAttachmentRandomUrl(String fileName) {
        String tenantId = null;
        String accountId = null;
        RequestContext rc = RequestContext.get();
        if (rc != null) {
            tenantId = rc.getTenantId();
            accountId = rc.getAccountId();
        }
        if (StringUtils.isEmpty(tenantId)) {
            tenantId = DEFAULT_TENANTID;
        }
        if (StringUtils.isEmpty(accountId)) {
            accountId = DEFAULT_ACCOUNTID;
        }
        String monthStr = getMonthStr();
        return String.format(ATTACHMENT_FORMAT, tenantId, accountId, monthStr, createRandomId(), fileName);
    }

    private static String getMonthStr() {
        Calendar cale = Calendar.getInstance();
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMM");
        return sf.format(cale.getTime());
    }

    private static String createRandomId() {
        // Strips the dashes from the UUID, leaving 32 hex digits.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

}
