// 平台替身：web 动作分发：/<前缀>/<方法>.do 调用动作类同名公有方法 (request, response)。
package kd.bos.host;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ActionDispatcherServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(ActionDispatcherServlet.class);

    private final String actionClass;

    public ActionDispatcherServlet(String actionClass) {
        this.actionClass = actionClass;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String uri = request.getRequestURI();
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        if (name.endsWith(".do")) {
            name = name.substring(0, name.length() - 3);
        }
        Object action = TypesContainer.getOrRegisterSingletonInstance(actionClass);
        Method method;
        try {
            method = action.getClass().getMethod(name, HttpServletRequest.class, HttpServletResponse.class);
        } catch (NoSuchMethodException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "no action " + name);
            return;
        }
        try {
            method.invoke(action, request, response);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            log.error("action " + uri + " failed", t);
            if (!response.isCommitted()) {
                response.reset();
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response.setContentType("application/json;charset=UTF-8");
                JSONObject err = new JSONObject();
                err.put("status", "error");
                err.put("description", t.getMessage());
                response.getOutputStream().write(err.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 每个请求开始时重建请求上下文 */
    static void beginRequest(HttpServletRequest request) {
        String ua = request.getHeader("User-Agent");
        String client = ua != null && ua.toLowerCase().contains("mobile") ? "mobile" : "web";
        RequestContext.reset(client, request.getRemoteAddr());
    }
}
