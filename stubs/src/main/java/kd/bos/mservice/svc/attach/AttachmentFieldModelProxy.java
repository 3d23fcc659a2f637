// 平台替身：表单引擎的附件字段模型服务（IAttachmentFieldModelProxy 的实现）。
package kd.bos.mservice.svc.attach;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 附件字段模型服务的实现：页面上传到附件字段的文件先存在临时文件缓存中，
 * 附件记录（bd_attachment）以页面标识（pageid）标明所属页面，缓存过期后即为超时的临时附件。
 */
public class AttachmentFieldModelProxy implements IAttachmentFieldModelProxy {

    private static final Log log = LogFactory.getLog(AttachmentFieldModelProxy.class);

    private static final String ENTITY_ATTACHMENT = "bd_attachment";

    /**
     * 临时文件缓存地址的标志
     */
    private static final String TEMP_FILE_MARK = "configKey";

    @Override
    public List<DynamicObject> getTimeOutAttList(String pageId) {
        List<DynamicObject> timeOutAttList = new ArrayList<>();
        if (StringUtils.isBlank(pageId)) {
            return timeOutAttList;
        }
        QFilter pageFilter = new QFilter("pageid", "=", pageId);
        DynamicObject[] attachments = BusinessDataServiceHelper.load(ENTITY_ATTACHMENT, "id,name,url,pageid",
                new QFilter[] { pageFilter });
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        for (DynamicObject attachment : attachments) {
            String url = attachment.getString("url");
            if (StringUtils.isNotBlank(url) && url.contains(TEMP_FILE_MARK) && !cache.exists(url)) {
                timeOutAttList.add(attachment);
            }
        }
        log.info("页面" + pageId + "的临时附件" + attachments.length + "个，已超时" + timeOutAttList.size() + "个");
        return timeOutAttList;
    }
}
