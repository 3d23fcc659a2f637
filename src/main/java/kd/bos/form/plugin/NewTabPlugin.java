/*
 * Opens the attachment preview in a new tab from the parameters the caller passed: the attachment
 * list, the tab to show first and the download right. When OnlyOffice preview is on, each
 * attachment with a non-blank string url also gets an onlyOfficeDownloadUrl built from that url
 * and its entityNum. The collected values go to previewAttachment as one map flagged with
 * previewByNewTab.
 */
package kd.bos.form.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.attachment.util.AttachmentPreviewUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class NewTabPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(NewTabPlugin.class);

    public void afterCreateNewData(EventObject e) {
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 1、获取附件信息
        JSONArray attachmentDatas = (JSONArray) formShowParameter.getCustomParam("attachmentData");
        // 2、OnlyOffice集成
        if (AttachmentPreviewUtil.isOnlyOfficePreView()) {
            // attachmentData must be present when OnlyOffice preview is on, since size() is called
            // on it directly.
            for (int i = 0; i < attachmentDatas.size(); i++) {
                JSONObject attachmentData = attachmentDatas.getJSONObject(i);
                // The key loop only looks for the url key, so each attachment is handled once; the
                // break also stops iterating the key set right after put has added a key to the
                // same object.
                for (String key: attachmentData.keySet()) {
                    Object urlObj = attachmentData.get("url");
                    if (StringUtils.equals(key, "url") && StringUtils.isNotBlank(urlObj) && urlObj instanceof String) {
                        String entityNum = attachmentData.getString("entityNum");
                        attachmentData.put("onlyOfficeDownloadUrl", AttachmentPreviewUtil.setOnlyOfficeDownloadUrl(urlObj.toString(), entityNum));
                        break;
                    }
                }
            }
        }

        // 3、获取默认预览的页签
        int activedIndex = (Integer)formShowParameter.getCustomParam("activedIndex");
        // 3、获取下载权限
        boolean hasPermission = (boolean)formShowParameter.getCustomParam("download");

        // 4、form两端，通信用的参数
        Map<String, Object> map = new HashMap<>();
        map.put("attachmentData", attachmentDatas);
        map.put("activedIndex", activedIndex);
        map.put("previewByNewTab", true);
        map.put("download", hasPermission);
        log.debug("kd.bos.form.plugin.NewTabPlugin.afterCreateNewData = " + map);

        // 5、后端方法，前端界面中预览
        this.getView().previewAttachment(map);
    }
}
