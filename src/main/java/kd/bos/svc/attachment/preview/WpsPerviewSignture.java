/*
 * Builds the signature for WPS preview and edit addresses. Every parameter except _w_signature is
 * sorted by name and joined as key=value with no separator, and the secret-key pair is appended.
 * The HmacSHA1 of that text, keyed by the same secret, is then Base64 encoded and URL encoded.
 * Crypto, encoding and bad-key errors are all rethrown as a KDException with code
 * WPS_SIGNATURE_ERROR.
 */
package kd.bos.svc.attachment.preview;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * WPS开放平台预览/编辑地址的签名：参数按名称升序拼接为 key=value，末尾加 _w_secretkey=应用密钥，
 * 以应用密钥做 HmacSHA1，Base64 后再做 URL 编码
 */
public class WpsPerviewSignture {

    private WpsPerviewSignture() {
    }

    public static String getSignature(Map<String, String> params, String appSecret) {
        StringBuilder content = new StringBuilder();
        // Copying into a TreeMap orders the keys as Strings, so {b=2, a=1} becomes a=1b=2 before
        // the secret suffix, whatever the order of the map passed in.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            // Skipping _w_signature lets a map that already carries a signature be signed again to
            // the same value.
            if (!"_w_signature".equals(entry.getKey())) {
                content.append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        content.append("_w_secretkey=").append(appSecret);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] sign = mac.doFinal(content.toString().getBytes(StandardCharsets.UTF_8));
            // Base64 text can contain +, / and =, which URL encoding turns into %2B, %2F and %3D
            // so the value fits in a query string.
            return URLEncoder.encode(Base64.encodeBase64String(sign), "UTF-8");
        } catch (GeneralSecurityException | UnsupportedEncodingException | IllegalArgumentException e) {
            throw new KDException(e, new ErrorCode("WPS_SIGNATURE_ERROR", e.getMessage()));
        }
    }
}
