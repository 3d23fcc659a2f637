/*
 * Builds and checks HS256-signed JWT tokens by hand. Tokens are three Base64url segments: header,
 * claims and signature. The signature is HMAC-SHA256 over "header.claims" and is shared by
 * generation and verification through sign. The WPS token method reads its secret from parameters
 * and signs the current user with a 24-hour expiry. Verification rejects a token whose signature
 * does not match or whose exp has passed.
 */
package kd.bos.attachment.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 附件通用工具：第三方文档服务（OnlyOffice、WPS私有化）所用 JWT 令牌的生成与校验，签名算法 HS256。
 */
public class AttachmentCommonUtils {

    private static final Log log = LogFactory.getLog(AttachmentCommonUtils.class);

    private static final String HMAC_SHA256 = "HmacSHA256";

    /**
     * 令牌过期时间的声明名，单位秒
     */
    private static final String CLAIM_EXP = "exp";

    /**
     * WPS私有化令牌有效期：24小时
     */
    private static final long WPS_TOKEN_TIMEOUT = 1000L * 60 * 60 * 24;

    /**
     * The URL-safe alphabet without '=' padding is the form JWT segments use. The JDK URL decoder
     * accepts this unpadded text as well.
     */
    private static final Base64.Encoder URL_ENCODER = Base64.getUrlEncoder().withoutPadding();

    private static final Base64.Decoder URL_DECODER = Base64.getUrlDecoder();

    private AttachmentCommonUtils() {
    }

    /**
     * 以参数为声明生成 JWT 令牌
     *
     * @param params       声明
     * @param key          签名密钥
     * @param expireMillis 过期时间点（毫秒），写入声明 exp（秒）
     * @param base64Key    密钥是否为 Base64 文本，否则按 UTF-8 取字节
     * @return 令牌
     */
    public static String generateJWTByMapParameters(Map<String, Object> params, String key, long expireMillis,
            boolean base64Key) {
        // A LinkedHashMap keeps "alg" before "typ", so the serialized header text is stable.
        Map<String, Object> header = new LinkedHashMap<>(2);
        header.put("alg", "HS256");
        header.put("typ", "JWT");
        Map<String, Object> claims = new LinkedHashMap<>();
        if (params != null) {
            claims.putAll(params);
        }
        // Put after putAll, so any exp in params is overwritten. Integer division truncates
        // milliseconds: 1700000000999 becomes 1700000000 seconds.
        claims.put(CLAIM_EXP, expireMillis / 1000);
        String content = encode(JSON.toJSONString(header)) + "." + encode(JSON.toJSONString(claims));
        // Decoding with the standard Base64 decoder throws IllegalArgumentException if key is not
        // valid Base64 text.
        byte[] keyBytes = base64Key ? Base64.getDecoder().decode(key) : key.getBytes(StandardCharsets.UTF_8);
        // The signature covers the exact header.claims text built above.
        return content + "." + URL_ENCODER.encodeToString(sign(content, keyBytes));
    }

    /**
     * 生成 WPS 私有化预览或编辑的令牌，以 WPS 私有化参数中的密钥签名，声明当前用户
     *
     * @param preview 是否为预览，否则为编辑
     * @return 令牌；未配置密钥时为空串
     */
    public static String getWpsJwtToken(boolean preview) {
        Map<String, String> config = ParamUtil.getWpsPrivateParam(preview);
        // With no parameter map or no configured secret, no token is built and an empty string is
        // returned.
        String secret = config == null ? null : config.get("wpsPrivateSecret");
        if (StringUtils.isBlank(secret)) {
            log.warn("WPS私有化参数未配置密钥，不生成令牌");
            return "";
        }
        Map<String, Object> claims = new HashMap<>(2);
        RequestContext rc = RequestContext.get();
        // Without a request context the claims hold only exp.
        if (rc != null) {
            claims.put("userId", rc.getUserId());
            claims.put("tenantId", rc.getTenantId());
        }
        // The key is used as UTF-8 bytes, which matches the way jwtVerify derives its key.
        return generateJWTByMapParameters(claims, secret, System.currentTimeMillis() + WPS_TOKEN_TIMEOUT, false);
    }

    /**
     * 校验 JWT 令牌：签名须由密钥（UTF-8）生成，且未过期
     *
     * @param secret 密钥
     * @param token  令牌
     * @return 校验通过返回true
     */
    public static boolean jwtVerify(String secret, String token) {
        if (StringUtils.isBlank(secret) || StringUtils.isBlank(token)) {
            return false;
        }
        // Splits on a literal dot. The three parts must be header, claims and signature.
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return false;
        }
        try {
            String content = parts[0] + "." + parts[1];
            byte[] expected = sign(content, secret.getBytes(StandardCharsets.UTF_8));
            // MessageDigest.isEqual compares the recomputed and supplied signatures. Invalid
            // Base64 in the signature throws and is caught below.
            if (!MessageDigest.isEqual(expected, URL_DECODER.decode(parts[2]))) {
                return false;
            }
            JSONObject claims = JSON.parseObject(new String(URL_DECODER.decode(parts[1]), StandardCharsets.UTF_8));
            Long exp = claims.getLong(CLAIM_EXP);
            // exp is in seconds and is scaled to milliseconds before comparing with now; a token
            // without exp passes this check.
            return exp == null || exp * 1000 > System.currentTimeMillis();
        } catch (RuntimeException e) {
            log.error("JWT令牌校验失败", e);
            return false;
        }
    }

    private static String encode(String json) {
        return URL_ENCODER.encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] sign(String content, byte[] key) {
        try {
            // A new Mac is created on every call. Mac instances are not thread-safe, so they are
            // not shared across calls.
            Mac mac = Mac.getInstance(HMAC_SHA256);
            mac.init(new SecretKeySpec(key, HMAC_SHA256));
            return mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Checked exceptions (no such algorithm, invalid key) are wrapped unchecked so that
            // callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
