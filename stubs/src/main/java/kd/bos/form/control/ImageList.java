// 平台替身：图片列表控件：上传、删除监听。
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;

public class ImageList extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public ImageList(String key) {
        super(key);
    }

    public void addUploadListener(UploadListener listener) {
        if (!uploadListeners.contains(listener)) {
            uploadListeners.add(listener);
        }
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }
}
