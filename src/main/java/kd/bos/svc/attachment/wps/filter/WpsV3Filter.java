/*
 * Servlet filter that dispatches WPS V3 callback requests to WpsV3Action by matching keywords in
 * the request URI, and it never passes the request on down the filter chain. The keywords are
 * checked in a fixed order: download, permission, upload, users and watermark. Any other non-empty
 * URI is treated as a file-info request. Exceptions from a handler are logged and turned into a
 * 500 status.
 */
package kd.bos.svc.attachment.wps.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.svc.attachment.wps.action.WpsV3Action;

import org.apache.commons.lang.StringUtils;

public class WpsV3Filter  implements Filter {
    private static final Log log = LogFactory.getLog(WpsV3Filter.class);
    /**
     * Matching uses contains, so a URI holding several keywords goes to the first in the check
     * order; a path containing both upload and download reaches the download handler.
     */
    private final static String DOWNLOAD = "download";
    private final static String PERMISSION = "permission";
    private final static String UPLOAD = "upload";
    private final static String USERS = "users";
    private final static String WATERMARK = "watermark";
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;
        String requestUri = httpRequest.getRequestURI();
        try {
            if (StringUtils.isNotEmpty(requestUri)) {
                if (requestUri.contains(DOWNLOAD)) {
                    WpsV3Action.downloadCallBack(httpRequest, httpResponse);
                } else if (requestUri.contains(PERMISSION)) {
                    WpsV3Action.permissionCallBack(httpRequest, httpResponse);
                } else if (requestUri.contains(UPLOAD)) {
                    WpsV3Action.uploadCallBack(httpRequest, httpResponse);
                } else if (requestUri.contains(USERS)) {
                    WpsV3Action.userCallBack(httpRequest, httpResponse);
                } else if (requestUri.contains(WATERMARK)) {
                    WpsV3Action.watermarkCallBack(httpRequest, httpResponse);
                } else {
                    // Fallback: any non-empty URI without a known keyword is answered as a
                    // file-info request.
                    WpsV3Action.fileInfoCallBack(httpRequest, httpResponse);
                }
            } else {
                // An empty URI gets no handler call and no status change, so the response keeps
                // its default state.
                log.error("get request uri is empty");
            }
        } catch (Exception e) {
            log.error("wps v3 callback failed", e);
            httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }

    @Override
    public void init(FilterConfig filterConfig) {

    }

    @Override
    public void destroy() {

    }
}
