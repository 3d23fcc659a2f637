/*
 * Tells mobile from desktop requests by a case-insensitive substring match of the User-Agent
 * header against a fixed list of markers; a null request or a missing header counts as desktop.
 */
package kd.bos.web.actions.utils;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求客户端的判断。
 */
public class FileClientUtil {

    /**
     * 移动设备浏览器、移动应用的 User-Agent 标记
     */
    private static final String[] MOBILE_AGENTS = {"android", "iphone", "ipad", "ipod", "mobile", "harmonyos",
            "windows phone"};

    private FileClientUtil() {
    }

    /**
     * 请求是否来自移动端（按 User-Agent 判断）
     *
     * @param request 请求
     * @return 移动端为 true
     */
    public static boolean checkAgentIsMobile(HttpServletRequest request) {
        String userAgent = request == null ? null : request.getHeader("User-Agent");
        if (userAgent == null) {
            return false;
        }
        // Locale.ENGLISH keeps lowercasing independent of the default locale, for example a
        // Turkish one.
        String agent = userAgent.toLowerCase(Locale.ENGLISH);
        for (String mobile : MOBILE_AGENTS) {
            if (agent.contains(mobile)) {
                return true;
            }
        }
        return false;
    }
}
