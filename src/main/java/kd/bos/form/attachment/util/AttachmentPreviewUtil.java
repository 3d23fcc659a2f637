/*
 * Builds and rewrites the web addresses handed to external preview services, mainly OnlyOffice.
 * setOnlyOfficeDownloadUrl turns a relative address into a full one using the client context path.
 * It then has addFileIdParam append fId and the fromOnlyOffice marker, and hands the result to
 * getReplaceUrl. getReplaceUrl asks ParamUtil for a configured address and swaps the scheme and
 * host through replaceHost. fromOnlyOfficeDownLoad reads the same marker back from an incoming
 * download request. Nothing is kept between calls except the logger; every configuration value is
 * read through ParamUtil on each call.
 */
package kd.bos.form.attachment.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 附件预览工具：OnlyOffice 预览的判断与其下载地址，交给外部预览/编辑服务的地址替换。
 */
public class AttachmentPreviewUtil {

    private static final Log log = LogFactory.getLog(AttachmentPreviewUtil.class);

    /**
     * OnlyOffice 下载请求的标记参数（下载时据此识别来自 OnlyOffice，不加下载水印）
     */
    private static final String FROM_ONLY_OFFICE = "fromOnlyOffice";

    private AttachmentPreviewUtil() {
    }

    /**
     * 当前预览方式是否 OnlyOffice
     *
     * @return 是否 OnlyOffice 预览
     */
    public static boolean isOnlyOfficePreView() {
        // ParamUtil.getPreviewType yields "3" only when the preview button group is "3"; the WPS
        // types come back as "21" or "22" and so never match.
        return "3".equals(ParamUtil.getPreviewType());
    }

    /**
     * 下载请求是否来自 OnlyOffice
     *
     * @param request 下载请求
     * @return 带有 fromOnlyOffice 标记时为 true
     */
    public static boolean fromOnlyOfficeDownLoad(HttpServletRequest request) {
        // Any non-blank value of the marker counts, not only the "1" that addFileIdParam writes.
        return request != null && StringUtils.isNotBlank(request.getParameter(FROM_ONLY_OFFICE));
    }

    /**
     * 给交给 OnlyOffice 的下载地址加上表单标识 fId（下载时按它校验权限）和 OnlyOffice 标记
     *
     * @param url 下载地址
     * @param fid 表单标识
     * @return 加了参数的地址
     */
    public static String addFileIdParam(String url, String fid) {
        if (StringUtils.isBlank(url)) {
            return url;
        }
        StringBuilder result = new StringBuilder(url);
        // Picks the separator from whether a query already exists: "a/b?x=1" with fid "f" becomes
        // "a/b?x=1&fId=f&fromOnlyOffice=1", and "a/b" with a blank fid becomes
        // "a/b?fromOnlyOffice=1".
        result.append(url.contains("?") ? '&' : '?');
        if (StringUtils.isNotBlank(fid)) {
            // The trailing '&' lets the marker follow directly; a blank fid skips the pair so no
            // empty fId is sent.
            result.append("fId=").append(encode(fid)).append('&');
        }
        result.append(FROM_ONLY_OFFICE).append("=1");
        return result.toString();
    }

    /**
     * OnlyOffice 用的下载地址：完整地址，带表单标识和 OnlyOffice 标记，并按配置替换为 OnlyOffice 可访问的域名
     *
     * @param url      文件地址（相对地址时补上当前的访问地址）
     * @param entityNum 表单标识
     * @return OnlyOffice 下载地址
     */
    public static String setOnlyOfficeDownloadUrl(String url, String entityNum) {
        if (StringUtils.isBlank(url)) {
            return url;
        }
        String fullUrl = url;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            String address = RequestContext.get().getClientFullContextPath();
            if (!address.endsWith("/")) {
                address = address + "/";
            }
            fullUrl = address + (url.startsWith("/") ? url.substring(1) : url);
        }
        // Kind "0" with preview true makes ParamUtil look up onlyofficedowndomain only while the
        // preview type is "3"; otherwise it returns an empty address and the URL comes back
        // unchanged.
        return getReplaceUrl(addFileIdParam(fullUrl, entityNum), "0", true);
    }

    /**
     * 地址替换：把地址的协议与主机部分换成文件服务器配置里为当前预览（编辑）方式所配的地址，
     * 用于外部服务与浏览器访问地址不同的部署（如内网地址）
     *
     * @param url       地址
     * @param kind      0 发给外部服务的本系统下载地址，1 外部服务返回给浏览器的地址
     * @param isPreview 预览为 true，编辑为 false
     * @return 替换后的地址；未配置时原样返回
     */
    public static String getReplaceUrl(String url, String kind, boolean isPreview) {
        if (StringUtils.isBlank(url)) {
            return url;
        }
        String address = ParamUtil.getReplaceAddress(kind, isPreview);
        if (StringUtils.isBlank(address)) {
            return url;
        }
        String replaced = replaceHost(url, address);
        log.debug("getReplaceUrl " + kind + ": " + url + " -> " + replaced);
        return replaced;
    }

    /**
     * 把地址的协议与主机部分（scheme://host:port）换成给定地址的协议与主机部分；给定地址的路径不取，
     * 不带协议时沿用原协议
     *
     * @param url     地址
     * @param address 新的地址，如 http://docserver:8080（或 http://docserver:8080/onlyoffice，只取 http://docserver:8080）
     * @return 替换后的地址；两者有空或地址不是绝对地址时原样返回
     */
    public static String replaceHost(String url, String address) {
        if (StringUtils.isBlank(url) || StringUtils.isBlank(address)) {
            return url;
        }
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) {
            return url;
        }
        // Everything from the first '/' after "://" is the path that survives; with no such slash
        // the path is empty.
        int hostEnd = url.indexOf('/', schemeEnd + 3);
        String rest = hostEnd < 0 ? "" : url.substring(hostEnd);
        int addressHostStart = address.contains("://") ? address.indexOf("://") + 3 : 0;
        int addressHostEnd = address.indexOf('/', addressHostStart);
        String host = addressHostEnd < 0 ? address : address.substring(0, addressHostEnd);
        String prefix = host.contains("://") ? host : url.substring(0, schemeEnd + 3) + host;
        return prefix + rest;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback is reached
            // only if that guarantee fails.
            return value;
        }
    }
}
