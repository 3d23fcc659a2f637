/*
 * Answers which extensions can be previewed and fetches remote files into memory. The extension
 * list is rebuilt from system parameters on every call and is filled only for two preview types.
 * The fetch can first swap the URL's host for a configured deployment address, then reads the
 * whole 2xx response body before it disconnects.
 */
package kd.bos.form.attachment.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.attachment.util.AttachmentPreviewUtil;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 附件公共工具：自定义预览的文件类型，按地址取文件内容。
 */
public class AttachmentKit {

    private static final Log log = LogFactory.getLog(AttachmentKit.class);

    private static final int CONNECT_TIMEOUT = 10 * 1000;

    private static final int READ_TIMEOUT = 60 * 1000;

    private AttachmentKit() {
    }

    /**
     * 附件预览的系统参数
     *
     * @return customExtList：YZJ或自定义预览时可预览的扩展名（小写，无“.”），其他预览方式为空列表
     */
    public static Map<String, Object> getAttExtPreviewSysParams() {
        Map<String, Object> params = new HashMap<>(2);
        List<String> customExtList = new ArrayList<>();
        String previewType = ParamUtil.getPreviewType();
        // Only preview types "1" and "5" fill the list; any other type gives an empty list.
        if ("1".equals(previewType) || "5".equals(previewType)) {
            String customExt = ParamUtil.getCustomPreviewExt();
            // Splits on ASCII or full-width commas and semicolons and on whitespace. " .PDF；ofd,
            // pdf" gives ["pdf", "ofd"]: the leading empty token and the duplicate are dropped.
            for (String ext : customExt.split("[,，;；\\s]+")) {
                String e = ext.trim().toLowerCase(Locale.ENGLISH);
                if (e.startsWith(".")) {
                    e = e.substring(1);
                }
                if (!e.isEmpty() && !customExtList.contains(e)) {
                    customExtList.add(e);
                }
            }
        }
        params.put("customExtList", customExtList);
        return params;
    }

    /**
     * 扩展名能否预览：文件服务已能预览的，或在自定义预览的文件类型中
     *
     * @param flag 文件服务是否已支持该扩展名
     * @param ext  扩展名
     * @return 能否预览
     */
    @SuppressWarnings("unchecked")
    public static boolean isCustomExtExist(boolean flag, String ext) {
        // When the file service already supports the extension, the method returns without loading
        // parameters.
        if (flag) {
            return true;
        }
        if (StringUtils.isBlank(ext)) {
            return false;
        }
        List<String> customExtList = (List<String>) getAttExtPreviewSysParams().get("customExtList");
        // The extension is lowercased but keeps any dot, so it must be passed without one ("pdf",
        // not ".pdf").
        return customExtList.contains(ext.toLowerCase(Locale.ENGLISH));
    }

    /**
     * 按地址取文件内容（整个读入内存）
     *
     * @param url          文件地址
     * @param fromOnlyOffice 地址来自 OnlyOffice 时为 true：地址的协议与主机部分换成配置的 OnlyOffice 部署地址，
     *                     以便本系统经部署地址取回编辑后的文件
     * @return 文件内容
     * @throws IOException 地址不可访问或应答不成功
     */
    public static InputStream getInputStreamByUrl(String url, boolean fromOnlyOffice) throws IOException {
        String fileUrl = url;
        if (fromOnlyOffice) {
            fileUrl = AttachmentPreviewUtil.replaceHost(url, ParamUtil.getOnlyOfficeParam(false).get("onlyOfficeDeployAddress"));
        }
        log.info("getInputStreamByUrl: " + fileUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
        // Connect gives up after 10 seconds, and each read waits up to 60 seconds.
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestMethod("GET");
        try {
            int code = connection.getResponseCode();
            // Any status outside 200–299 becomes an IOException that carries the status and the
            // URL.
            if (code < 200 || code >= 300) {
                throw new IOException("get file failed, http status " + code + ": " + fileUrl);
            }
            try (InputStream in = connection.getInputStream()) {
                // The whole body is copied into memory so that the returned stream stays readable
                // after the connection is closed in finally.
                return new ByteArrayInputStream(IOUtils.toByteArray(in));
            }
        } finally {
            connection.disconnect();
        }
    }
}
