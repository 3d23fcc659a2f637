/*
 * Reports for data collection whether the current tenant uses a non-default file server.
 * collectData always tags the business scene and adds the tenant code only when the attachment or
 * the image storage class is not the default one; collectBatchData returns null.
 */
package kd.bos.service.attachment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.portal.datalog.service.IDataCollectService;

/**
 * 采集专属文件服务器租户
 */
public class FileServerExtDataCollectImpl implements IDataCollectService {

    public Map<String, Object> collectData() {
        Map<String, Object> collectedData = new HashMap<>(16);
        collectedData.put("business_scene", "get_ext_fileserver");
        boolean isExt = !FileServiceFactory.isDefaultAttachmentFileStorageClass() || !FileServiceFactory.isDefaultImageFileStorageClass();
        if (isExt) {
            collectedData.put("useExtFileServerTenant", RequestContext.get().getTenantCode());
        }
        return collectedData;
    }

    public List<Map<String, Object>> collectBatchData() {
        return null;
    }
}
