/*
 * Records attachment downloads made through request URLs: the single shared instance filters out
 * some requests and then builds one AttachmentInfo record. It resolves the download path, entity
 * number and app id from request parameters, and falls back to JSON entries in the shared
 * distributed cache when no app id arrives. The record is handed to the attachment manager service
 * as a DownloadFromUrl operation. The two createAppLog overloads instead write generic application
 * log entries through the ILogService that the constructor obtains once.
 */
package kd.bos.web.actions.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.attachment.util.AttachmentOpLogUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 创建附件操作日志，目前只记录下载。
 */

public class FileOperationLog {
    private static final String PAGE_ID = "pageId";
	private static final String APP_ID = "appId";
	/**
	 * Eagerly created singleton, so the log service lookup in the constructor runs only once per
	 * class load.
	 */
	private static FileOperationLog fileOperationLog = new FileOperationLog();
    private ILogService service;
    private static final String ATTATCHMENT_CHECKID = "TempFileCheckId:";
    private static final String REPORT_CHECKID = "ReportTempFileCheckId:";
    private static final String ID_MAP_KEY = "id";
    private static final String I_ATTACHMENT_MANAGER_SERVICE = "IAttachmentManagerService";

    private FileOperationLog() {
        service = ServiceFactory.getService(ILogService.class);
    }

    public static FileOperationLog getInstance() {
        return fileOperationLog;
    }

    /**
     * Shared distributed cache queried by createAttachLog for the entity number and app id bound
     * to a temporary file id.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    public enum FileOperationEnum {
        /**
         * Each constant carries a numeric type, a localized operation name and a description
         * format whose %s receives the file name.
         */
        DOWNLOAD_SUCCESS(1, new MultiLangEnumBridge("文件下载", "FileOperationLog_0", "bos-attachment"), new MultiLangEnumBridge("下载文件%s成功", "FileOperationLog_1", "bos-attachment")),
        DOWNLOAD_FAIL(2, new MultiLangEnumBridge("文件下载", "FileOperationLog_0", "bos-attachment"), new MultiLangEnumBridge("下载文件%s失败", "FileOperationLog_2", "bos-attachment")),
        ;

        private int type;

        FileOperationEnum(int type, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescFormatBridge) {
            this.type = type;
            this.opNameBridge = opNameBridge;
            this.opDescFormatBridge = opDescFormatBridge;
        }

        private MultiLangEnumBridge opNameBridge = null;
        private MultiLangEnumBridge opDescFormatBridge = null;

        public String getOpName() {
            return opNameBridge.loadKDString();
        }

        public String getOpDescFormat() {
            return opDescFormatBridge.loadKDString();
        }

        public MultiLangEnumBridge getOpNameBridge() {
            return opNameBridge;
        }

        public MultiLangEnumBridge getOpDescFormatBridge() {
            return opDescFormatBridge;
        }
    }

    @Deprecated
    public void createAppLog(String bizObjID, String opName, String opDesc) {
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(bizObjID));
        appLogInfo.setBizObjID(bizObjID);
        appLogInfo.setOpName(opName);
        appLogInfo.setOpDescription(opDesc);
        this.service.addLog(appLogInfo);
    }

    /**
     * @param bizObjID       对象编码
     * @param opNameBridge   操作名称
     * @param opDescBridge   描述模板
     * @param opDescArgument 描述参数
     */
    public void createAppLog(String bizObjID, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, String... opDescArgument) {
        // Unlike the deprecated overload, passes the bridges and arguments themselves to
        // OpLogAppInfo rather than resolved text; the name is registered under the key "attachOp".
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(bizObjID));
        appLogInfo.setBizObjID(bizObjID);
        appLogInfo.setOpName("attachOp", opNameBridge);
        appLogInfo.setOpDesc(opDescBridge, opDescArgument);
        this.service.addLog(appLogInfo);
    }

    public void createAttachLog(HttpServletRequest request, String fileName) {
        // The client type decides both which filter rule below applies and the "web"/"mobile"
        // value stored on the record.
        boolean isWeb = !FileClientUtil.checkAgentIsMobile(request);
        // web端带pageId的请求不记录
        if (isWeb && StringUtils.isNotEmpty(request.getParameter(PAGE_ID))) {
            return;
        }
        // 移动端同时带pageId和Referer的请求不记录
		if (!isWeb && StringUtils.isNotEmpty(request.getParameter(PAGE_ID)) && StringUtils.isNotEmpty(request.getHeader("Referer"))) {
			return;
		}

        String path = request.getParameter("path");
        if (StringUtils.isEmpty(path) || path.length()<1) {
            // 没有path参数时按请求地址拼接
            path = dealPathWithOutPath(request);
        } else {
            // 去掉多余的前导/
            while (path.startsWith("//")) {
                path = path.substring(1);
            }
        }

        RequestContext rc = RequestContext.get();

        AttachmentInfo attachmentInfo = new AttachmentInfo();
        // 附件来源
        attachmentInfo.setAttSourceType(AttachmentType.attachmenturl);
        // The entity number comes from "fId", or from "formid" when that is empty.
        String fid = request.getParameter("fId");
        if (StringUtils.isEmpty(fid)) {
            fid = request.getParameter("formid");
        }
        String appId = request.getParameter(APP_ID);
		if (StringUtils.isEmpty(appId)) {
			appId = request.getParameter("routeappid");
		}
		// 仍然没有appId时从缓存中补充实体编码和应用ID
		if (StringUtils.isEmpty(appId)) {
            // Looks up the "id" parameter under the attachment prefix first, then under the report
            // prefix; the value is expected to be a JSON map.
            String id = request.getParameter(ID_MAP_KEY);
            String value = (String) cache.get(ATTATCHMENT_CHECKID + id);
            if (StringUtils.isBlank(value)) {
                value = (String) cache.get(REPORT_CHECKID + id);
            }
            Map<String, Object> refEntitiyMap = null;
            if (StringUtils.isNotBlank(value)) {
                refEntitiyMap = SerializationUtils.fromJsonString(value, Map.class);
            }
            if (!CollectionUtils.isEmpty(refEntitiyMap)) {
                if (refEntitiyMap.containsKey("entityNum")) {
                    // The cached entity number replaces any form id taken from the request
                    // parameters.
                    fid = refEntitiyMap.get("entityNum").toString();
                }
                if (refEntitiyMap.containsKey(APP_ID)) {
                    appId = refEntitiyMap.get(APP_ID).toString();
                }
            }
		}
		if (!StringUtils.isEmpty(fid)) {
			attachmentInfo.setEntityNum(fid);
		}
		if (!StringUtils.isEmpty(appId)) {
			attachmentInfo.setAppId(appId);
		} else {
			// 使用默认名称
            attachmentInfo.setAppId(ResManager.loadKDString("空应用", "AttachmentAction_30", "bos-attachment"));
        }

        // 前端传入的单据编号参数
        String billNo = request.getParameter("billNo");
        attachmentInfo.setBillno(billNo);//单据编号

        attachmentInfo.setExt(AttachmentOpLogUtil.getExtFromFileName(fileName));
        attachmentInfo.setFileName(fileName);
        attachmentInfo.setFilelocation(AttachmentOpLogUtil.getLocationTypeByUrlV1(path));
        attachmentInfo.setDownloadUrl(path);
        // The preview URL is the download URL with "download.do" replaced by "preview.do"; other
        // paths are copied unchanged.
        attachmentInfo.setPreviewUrl(attachmentInfo.getDownloadUrl().replace("download.do", "preview.do"));
        attachmentInfo.setMark("");
        attachmentInfo.setFieldKey("");
        attachmentInfo.setFieldType(FieldType.Single);
        attachmentInfo.setBillPkId("");
        Date now = new Date();
        attachmentInfo.setCreateTime(now);
        attachmentInfo.setCreateUserId(rc.getUserId());
        attachmentInfo.setModifyTime(now);
        // Creation and modification times share one Date so they are equal on the new record.
        attachmentInfo.setClient(isWeb ? "web" : "mobile");

        List<AttachmentInfo> resultList = new ArrayList(16);
        resultList.add(attachmentInfo);
        // The manager service is looked up by name on every call, and the single-element list is
        // processed as a URL download operation.
        IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
        managerService.afterDoOperation(resultList, AttachmentOpType.DownloadFromUrl);
    }

    /**
     * Rebuilds a path from the request itself; with both configKey and id present only those two
     * are kept, e.g. "<request URL>?configKey=k&id=5", otherwise the whole query string is
     * appended.
     */
    private static String dealPathWithOutPath(HttpServletRequest request) {
        String path;
        if (StringUtils.isNotEmpty(request.getParameter("configKey")) && StringUtils.isNotEmpty(request.getParameter(ID_MAP_KEY))) {
            path = request.getRequestURL().append("?configKey=").append(request.getParameter("configKey")).append("&id=").append(request.getParameter(ID_MAP_KEY)).toString();
        } else {
            path = request.getRequestURL().append("?").append(request.getQueryString()).toString();
        }
        return path;
    }
}
