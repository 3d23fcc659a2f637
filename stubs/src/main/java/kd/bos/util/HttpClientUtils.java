// 平台替身：HTTP 调用（httpclient 4.5），GET 带头，POST 表单。
package kd.bos.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public final class HttpClientUtils {

    private HttpClientUtils() {
    }

    public static String get(String url, Map<String, String> headers, Map<String, Object> params) {
        try {
            return execute(new HttpGet(url), headers);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String post(String url, Map<String, String> headers, Map<String, Object> params) throws IOException {
        HttpPost post = new HttpPost(url);
        if (params != null) {
            List<NameValuePair> pairs = new ArrayList<>();
            params.forEach((k, v) -> pairs.add(new BasicNameValuePair(k, v == null ? null : String.valueOf(v))));
            post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        }
        return execute(post, headers);
    }

    private static String execute(HttpRequestBase request, Map<String, String> headers) throws IOException {
        if (headers != null) {
            headers.forEach(request::setHeader);
        }
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            return client.execute(request, r -> r.getEntity() == null ? null
                    : EntityUtils.toString(r.getEntity(), StandardCharsets.UTF_8));
        }
    }
}
