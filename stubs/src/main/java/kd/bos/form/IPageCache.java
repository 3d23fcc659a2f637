// 平台替身：页面缓存：按页面保存的字符串键值，插件在同一页面的多次请求之间共享状态。
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
