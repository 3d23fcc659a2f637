/*
 * Web API plugin that passes the whole request parameter map to
 * AttachmentServiceHelper.bindingAttachment and turns the outcome into an ApiResult.
 */
package kd.bos.service.webapi.attachment;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * @ClassName: BatSyncAttachmentWebApiPlugin
 * @Des: 批量绑定附件webapi接口
 */
public class BatSyncAttachmentWebApiPlugin implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        try{
            AttachmentServiceHelper.bindingAttachment(params);
        }catch(Exception e){
            // Any exception becomes a failure result carrying only its message, and the localized
            // success text below is returned only when binding returns normally.
            return ApiResult.fail(e.getMessage());
        }
        return ApiResult.success(ResManager.loadKDString("请求成功","REQUEST_SUCCESS","bos-attachment",new Object[0]));
    }
}
