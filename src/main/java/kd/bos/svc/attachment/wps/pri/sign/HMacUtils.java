/*
 * Computes HmacSHA256 over UTF-8 data with a UTF-8 key and returns the 32-byte digest as 64
 * lowercase hex characters.
 */
package kd.bos.svc.attachment.wps.pri.sign;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * WPS私有化部署接口签名（WPS-4）所用的 HMAC 计算
 */
public class HMacUtils {

    private HMacUtils() {
    }

    /**
     * @param data 待签名内容
     * @param key  应用密钥
     * @return HmacSHA256 结果的小写十六进制串
     */
    public static String HMACSHA256(String data, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA256");
        // An empty key makes SecretKeySpec throw IllegalArgumentException. That is not one of the
        // declared checked exceptions, so it reaches the caller unwrapped.
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Hex.encodeHexString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
