/*
 * Servlet filter that answers third-party preview and edit callbacks: it matches the request URI
 * against fixed path fragments and hands request and response to the matching AttachmentAction or
 * WpsAttachAction handler, or to the service from ThirdPreviewAndEditServiceFactory when none
 * match. It never calls the filter chain, so the chosen handler alone produces the response.
 * Handler exceptions are caught, logged and reported as HTTP 500.
 */
package kd.bos.svc.attachment.filter;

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
import kd.bos.svc.attachment.service.ThirdPreviewAndEditServiceFactory;
import kd.bos.svc.attachment.wps.action.WpsAttachAction;
import kd.bos.web.actions.AttachmentAction;

import org.apache.commons.lang.StringUtils;

public class ThirdPreviewAndEditCommonFilter implements Filter {

    private static final Log log = LogFactory.getLog(ThirdPreviewAndEditCommonFilter.class);
    /**
     * Fragments are matched with contains, so a context path before them or further segments after
     * them still match.
     */
    private static final String FILE_INFO = "/attachment/v1/3rd/file/info";
    private static final String NOTIFY = "/attachment/v1/3rd/onnotify";
    private static final String ONLY_OFFICE = "/attachment/v1/3rd/file/onlyoffice";
    private static final String NEW = "/attachment/v1/3rd/file/new";
    private static final String USER = "/attachment/v1/3rd/user/info";
    private static final String HISTORY = "/attachment/v1/3rd/file/history";
    private static final String ONLINE = "/attachment/v1/3rd/file/online";
    private static final String RENAME = "/attachment/v1/3rd/file/rename";
    private static final String SAVE = "/attachment/v1/3rd/file/save";
    private static final String VERSION = "/attachment/v1/3rd/file/version";

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // The casts assume an HTTP request; any other request type throws ClassCastException here,
        // outside the try block.
        HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;
        String requestUri = httpRequest.getRequestURI();

        try {
            if (StringUtils.isNotEmpty(requestUri)) {
                // Checks run in this order and the first matching fragment wins; no fragment
                // contains another, so order matters only for a URI holding two fragments.
                if (requestUri.contains(FILE_INFO)) {
                    // 文件预览或编辑前，WPS向开放平台请求获取文件信息
                    AttachmentAction.fileInfoForWps(httpRequest, httpResponse);
                } else if (requestUri.contains(NOTIFY)) {
                    // 当WPS向开放平台请求的某些请求发生时，WPS会主动向开放平台推送消息通知
                    AttachmentAction.onNotifyForWps(httpRequest, httpResponse);
                } else if (requestUri.contains(ONLY_OFFICE)) {
                    //保存第三方服务器的文件
                    new AttachmentAction().onlyOfficeEditCallback(httpRequest, httpResponse);
                } else if (requestUri.contains(NEW)) {
                    //新建空白的文件接口
                    WpsAttachAction.createNewFileForWps(httpRequest, httpResponse);
                } else if (requestUri.contains(USER)) {
                    //第三方批量返回用户列表信息。用于获取协作用户的昵称和头像数据
                    WpsAttachAction.getUserInfoForWps(httpRequest, httpResponse);
                } else if (requestUri.contains(HISTORY)) {
                    //返回文档的历史版本列表
                    WpsAttachAction.history(httpRequest,httpResponse);
                } else if (requestUri.contains(ONLINE)) {
                    //返回具体的某个历史版本的信息
                    WpsAttachAction.online(httpRequest,httpResponse);
                } else if (requestUri.contains(RENAME)) {
                    //重命名文件
                    WpsAttachAction.renameForWps(httpRequest,httpResponse);
                } else if (requestUri.contains(SAVE)) {
                    //保存文件
                    WpsAttachAction.saveFileForWps(httpRequest,httpResponse);
                } else if (requestUri.contains(VERSION)) {
                    //返回具体的某个历史版本的信息
                    WpsAttachAction.version(httpRequest,httpResponse);
                } else {
                    // Any URI reaching this filter that matches no fragment goes to whichever
                    // service the factory supplies.
                    ThirdPreviewAndEditServiceFactory.getService().execute(httpRequest, httpResponse);
                }
            } else {
                // A null or empty URI is only logged; nothing is written and the response keeps
                // its default status.
                log.error("get request uri is empty");
            }
        } catch (Exception e) {
            log.error("ThirdPreviewCommonFilter callback failed", e);
            // Only the status is set and no body is written; if the handler already committed the
            // response, the servlet container ignores this status change.
            httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * No configuration is read; the filter holds no state beyond its static constants.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void destroy() {

    }
}
