/*
 * Forwards an incoming servlet request to a tenant-specific backend and relays that backend's
 * answer to the caller. redirectHttpAction turns the "ctsynonce" parameter into a tenant code and
 * account id, looks up the tenant's base URL, and rebuilds the target URL from the request path
 * and parameters. It then copies most headers, adds an access token, sends the request and copies
 * status, headers and body back. isCtsyRequest runs only the first two parameter checks, without
 * forwarding, and each forward builds its own HTTP client.
 */
package kd.bos.web.actions.utils;

import java.io.InputStream;
import java.net.URI;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.list.CtsyListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctsy.CtsyApiDispatchServiceImpl;
import kd.bos.servicehelper.ctsy.CtsyApiDispatchServiceHelper;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * 多租户环境下,拦截!actions!///Url请求处理
 * 
 *
 */
public class CtsyActionDispatchServiceHelper {

	private static Log log = LogFactory.getLog(CtsyActionDispatchServiceHelper.class);

	/**
	 * 多租户环境下,拦截!actions!///Url请求处理
	 * @param request
	 * @param response
	 */
	public static void redirectHttpAction(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// A null URI makes the overload derive the target path from the request URI minus the
		// context path.
		redirectHttpAction(request, response, null);
	}

	/**
	 * 多租户环境下,拦截!actions!///Url请求处理
	 * @param request
	 * @param response
	 * @param requestURI
	 */
	public static void redirectHttpAction(HttpServletRequest request, HttpServletResponse response,String requestURI)
			throws Exception {

		// One client per call; it is closed together with the backend response by the
		// try-with-resources block at the end.
		CloseableHttpClient client = HttpClients.createDefault();

		HttpRequestBase httpRequest;
		String method = request.getMethod();
		// Any method other than POST, in any letter case, is forwarded as a GET, so a PUT arrives
		// at the backend as a bodiless GET.
		if ("Post".equalsIgnoreCase(method)) {
			httpRequest = new HttpPost();
		} else {
			httpRequest = new HttpGet();
		}

		String ctsynonce = request.getParameter("ctsynonce");
		if (StringUtils.isBlank(ctsynonce)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			ActionUtil.writeResponseResult(response, "illegal param.");
			return;
		}
		// The resolved value must contain a comma; for example "t1,a9" gives tenantCode "t1" and
		// accountId "a9", and any parts after the second are ignored.
		String ctsynonceVal = CtsyListShowParameter.getCtsynonceVal(ctsynonce);

		if (StringUtils.isBlank(ctsynonceVal) || ctsynonceVal.indexOf(",") == -1) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			ActionUtil.writeResponseResult(response, "illegal param,ctsynonce is not useable.");
			return;
		}

		String[] tenantArray = ctsynonceVal.split(",");
		String tenantCode = tenantArray[0];
		String accountId = tenantArray[1];

		String urlPrefix = CtsyApiDispatchServiceHelper.getUrl(tenantCode, accountId);
		if (StringUtils.isBlank(urlPrefix)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			ActionUtil.writeResponseResult(response, "getTenantUrl error.");
			return;
		}

		if (urlPrefix.endsWith("/")) {
			urlPrefix = urlPrefix.substring(0, urlPrefix.length() - 1);
		}

		if (requestURI == null) {
			requestURI = request.getRequestURI();
			String contextPath = request.getContextPath();
			// Strips the context path, e.g. "/ierp/form/a" with context "/ierp" becomes "/form/a".
			requestURI = requestURI.substring(contextPath.length());
		}
		if (!requestURI.startsWith("/")) {
			requestURI = "/" + requestURI;
		}

		String requestUrl = urlPrefix + requestURI;
		
		URIBuilder uriBuilder = new URIBuilder(requestUrl);

		Map<String, String[]> parameterMap = request.getParameterMap();
		// Every value of a multi-valued parameter is copied, except ctsynonce and kdcdc; kdcdc is
		// added again further down with the resolved account id, so the backend sees only that
		// value.
		for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
			String[] values = entry.getValue();
			for (String param : values) {
				if (!"ctsynonce".equals(entry.getKey()) && !"kdcdc".equals(entry.getKey())) {
					uriBuilder.addParameter(entry.getKey(), param);
				}
			}
		}

		Enumeration<String> headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String headerkey = headerNames.nextElement();
		
			// Host 由目标地址决定，不沿用原请求的
			if ("Cookie".equals(headerkey)||"Content-Length".equals(headerkey)||"Transfer-Encoding".equals(headerkey)||"Host".equalsIgnoreCase(headerkey)) {
				// Cookies are not forwarded, and HttpClient sets the length and transfer headers
				// itself from the body it sends.
				continue;
			}
			httpRequest.addHeader(headerkey,request.getHeader(headerkey));
		}
		
		httpRequest.setURI(new URI(request.getRequestURI()));
		// The token is fetched on each call and sent twice, as the "accessToken" header and as the
		// access_token query parameter.
		String accessToken = getAccessToken(tenantCode,accountId);

		httpRequest.addHeader("accessToken", accessToken);
		uriBuilder.addParameter("access_token", accessToken);
		uriBuilder.addParameter("kdcdc", accountId);
		httpRequest.addHeader("ctsy_request", "true");

		// This built URI, with all copied and added parameters, replaces the one set earlier.
		httpRequest.setURI(uriBuilder.build());

		if(httpRequest instanceof HttpPost){
			HttpPost httpPost = (HttpPost)httpRequest;
			// The POST body is streamed straight from the servlet input without buffering, so its
			// length is not known in advance.
			InputStreamEntity inputStreamEntity = new InputStreamEntity(request.getInputStream());
			httpPost.setEntity(inputStreamEntity);
		}
		
		// 用完关闭应答与客户端，释放连接
		try (client; CloseableHttpResponse httpResponse = client.execute(httpRequest)) {
			Header[] allHeaders = httpResponse.getAllHeaders();
			for(Header header:allHeaders){
				// 逐跳的传输头由本端容器按实际输出重写
				if ("Content-Length".equalsIgnoreCase(header.getName())||"Transfer-Encoding".equalsIgnoreCase(header.getName())) {
					continue;
				}
				response.setHeader(header.getName(),header.getValue());
			}

			// 目标应答可以没有内容或内容类型
			HttpEntity entity = httpResponse.getEntity();
			// setHeader replaces any Content-Type already copied in the loop above, so the
			// response carries one value.
			Header contentTypeHeader = entity == null ? null : entity.getContentType();
			if (contentTypeHeader != null) {
				String value = contentTypeHeader.getValue();
				String name = contentTypeHeader.getName();
				response.setHeader(name, value);
			}

			// Status is set before any body bytes are written, while the servlet response can
			// still take it.
			response.setStatus(httpResponse.getStatusLine().getStatusCode());

			if (entity != null) {
				InputStream content = entity.getContent();
				ServletOutputStream outputStream = response.getOutputStream();
				// Copies in 2048-byte chunks; the backend stream is released when the response
				// closes at the end of the try block.
				IOUtils.copy(content, outputStream, 2048);
			}
		}

	}

	/**
	 * 判断请求是否携带可用的ctsynonce参数
	 * @param request
	 * @return
	 */
	public static boolean isCtsyRequest(HttpServletRequest request) {
		// Returns true when the parameter and its resolved value are both non-blank; it does not
		// check for the comma, so a true result does not guarantee redirectHttpAction can forward.
		String ctsynonce = request.getParameter("ctsynonce");
		if (StringUtils.isBlank(ctsynonce))
			return false;
		String ctsynonceVal = CtsyListShowParameter.getCtsynonceVal(ctsynonce);
		if (StringUtils.isBlank(ctsynonceVal))
			return false;
		return true;
	}

	/**
	 * 获取accessToken
	 * @param tenantCode
	 * @param accountId
	 * @return
	 */
	private static String getAccessToken(String tenantCode, String accountId) {
		// A new service instance is created for each token lookup.
		CtsyApiDispatchServiceImpl dispatchService = new CtsyApiDispatchServiceImpl();
		return dispatchService.getAccessToken(tenantCode, accountId);
	}

}
