// 平台替身：给地址加会话凭据。替身不做登录，地址原样返回。
package kd.bos.session;

public final class EncreptSessionUtils {

    private EncreptSessionUtils() {
    }

    public static String encryptSession(String url) {
        return url;
    }
}
