package kd.bos.mservice.svc.watermark;

/**
 * 水印服务（服务名 IWaterMarkProxy）。
 */
public interface IWaterMarkProxy {

    /**
     * 取表单的附件水印设置
     *
     * @param formId 表单标识
     * @return 水印设置：addpreviewwatermark、visible、text、fontSize、color、globalAlpha；未设置时为空Map
     */
    Object getAttachmentWaterMark(String formId);
}
