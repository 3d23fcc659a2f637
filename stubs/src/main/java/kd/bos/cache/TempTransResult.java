// 平台替身：临时文件转存到文件服务的结果：文件项的路径与存入后得到的路径（或标识）。
package kd.bos.cache;

public class TempTransResult {

    private final String path;
    private final String url;

    public TempTransResult(String path, String url) {
        this.path = path;
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }
}
