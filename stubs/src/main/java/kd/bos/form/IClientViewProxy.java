// 平台替身：前端视图代理：把控件属性的改动作为指令发给前端。
package kd.bos.form;

public interface IClientViewProxy {

    /** 设置字段控件的属性，如图片列表的值 v */
    void setFieldProperty(String key, String property, Object value);

    /** 设置分录类控件的属性，如附件面板的数据 data */
    void setEntryProperty(String key, String property, Object value);
}
