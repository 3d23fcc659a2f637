// 平台替身：启动类：内嵌 Jetty，按平台的方式挂上本模块的 web 动作、过滤器与服务。
package kd.bos.host;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import kd.bos.dataentity.TypesContainer;
import kd.bos.host.outside.KKFileViewServer;
import kd.bos.host.outside.OnlyOfficeServer;
import kd.bos.host.outside.WpsPrivateServer;
import kd.bos.host.outside.YozoServer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class HostMain {

    private static final Log log = LogFactory.getLog(HostMain.class);

    private HostMain() {
    }

    public static void main(String[] args) throws Exception {
        Server server = start(HostSettings.port());
        server.join();
    }

    /** 端口为 0 时由系统挑选空闲端口，启动后写回设置 host.port */
    public static Server start(int port) throws Exception {
        Server server = new Server();
        server.addConnector(HostTls.connector(server, port));
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        ctx.setContextPath("/");
        ctx.addFilter(new FilterHolder(new HostFilter() {
            public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
                    throws IOException, ServletException {
                ActionDispatcherServlet.beginRequest((HttpServletRequest) req);
                chain.doFilter(req, resp);
            }
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        addFilter(ctx, "kd.bos.svc.attachment.filter.ThirdPreviewAndEditCommonFilter", "/attachment/v1/3rd/*");
        addFilter(ctx, "kd.bos.svc.attachment.wps.filter.WpsV3Filter", "/v3/3rd/*");
        addAction(ctx, "/attachment/*", "kd.bos.web.actions.AttachmentAction");
        addAction(ctx, "/tempfile/*", "kd.bos.cache.tempfile.TempFileWebAction");
        addAction(ctx, "/print/*", "kd.bos.web.actions.PrintAction");
        ctx.addServlet(new ServletHolder(new WpsPrivateServer()), "/wpspri/*");
        ctx.addServlet(new ServletHolder(new YozoServer()), "/yozo/*");
        ctx.addServlet(new ServletHolder(new KKFileViewServer()), "/kkfileview/*");
        ctx.addServlet(new ServletHolder(new OnlyOfficeServer()), "/onlyoffice/*");
        ctx.addServlet(new ServletHolder(new kd.bos.host.form.FormServlet()), "/form.do");
        ctx.addServlet(new ServletHolder(new kd.bos.host.webapi.WebApiServlet()), "/webapi/*");
        server.setHandler(ctx);
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        System.setProperty("host.port", String.valueOf(port));
        log.info("attachment host started on port " + port + ", data folder " + HostSettings.dataDir().getAbsolutePath());
        return server;
    }

    private static void addAction(ServletContextHandler ctx, String path, String actionClass) {
        ctx.addServlet(new ServletHolder(new ActionDispatcherServlet(actionClass)), path);
    }

    /** 过滤器按类名在首次请求时创建 */
    private static void addFilter(ServletContextHandler ctx, String filterClass, String path) {
        ctx.addFilter(new FilterHolder(new HostFilter() {
            public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
                    throws IOException, ServletException {
                ((Filter) TypesContainer.getOrRegisterSingletonInstance(filterClass)).doFilter(req, resp, chain);
            }
        }), path, EnumSet.of(DispatcherType.REQUEST));
    }

    private abstract static class HostFilter implements Filter {
        public void init(FilterConfig filterConfig) {
        }

        public void destroy() {
        }
    }
}
