// 平台替身：表单视图：页面的控件、数据模型、页面缓存，以及发给前端的指令（提示、确认框、显隐、打开子表单、关闭、下载等）。
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    /** 表单所用实体的编码 */
    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    /** 页面服务：IPageCache、IClientViewProxy */
    <T> T getService(Class<T> serviceClass);

    IPageCache getPageCache();

    /** 按标识取控件，没有为 null */
    <T extends Control> T getControl(String key);

    /** 把数据模型的值整体刷新到前端 */
    void updateView();

    void showSuccessNotification(String msg);

    void showErrorNotification(String msg);

    void showTipNotification(String msg);

    void showConfirm(String msg, MessageBoxOptions options);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customParam);

    /** 关闭时交给父页面关闭回调的数据 */
    void returnDataToParent(Object data);

    void close();

    void showForm(FormShowParameter parameter);

    void updateControlMetadata(String key, Map<String, Object> meta);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void previewAttachment(Map<String, Object> previewData);

    void openUrl(String url);

    void download(String url);
}
