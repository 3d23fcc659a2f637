/*
 * Builds WPS online-editing links and user lists for the WPS callbacks, and routes saved edits to
 * the inherited save routine. getUserInfoList turns string user ids into WpsUserInfo records
 * through the user service, and getUserInfoForWps serialises that list to JSON. Both saveFile
 * overloads lead to saveFileAndSendMessage with version 1. createWpsEditUrl takes the attachment
 * path out of a page URL, normalises it and hands it to the inherited preview-URL builder in edit
 * mode. createNewFileUrlBySelf registers a fresh file id itself, signs the query parameters with
 * the app secret and returns the encrypted link.
 */
package kd.bos.svc.attachment.wps.edit;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.svc.attachment.preview.WpsPerviewSignture;
import kd.bos.svc.attachment.preview.WpsPreviewHandle;
import kd.bos.svc.attachment.preview.WpsPreviewInfo;
import kd.bos.svc.attachment.wps.dto.WpsUserInfo;
import kd.bos.svc.attachment.wps.pri.dto.Watermark;
import kd.bos.web.actions.utils.FilePathUtil;

public class WpsEditHandle extends WpsPreviewHandle {

    private static final Log log = LogFactory.getLog(WpsEditHandle.class);

    /**
     * Returns a JSON array in which each element holds only the id and name set in
     * getUserInfoList.
     */
    public static String getUserInfoForWps(String[] userIds){
        List<WpsUserInfo> list = getUserInfoList(userIds);
        return SerializationUtils.toJsonString(list);
    }

    public static List<WpsUserInfo> getUserInfoList(String[] userIds){
        List<WpsUserInfo> list = new ArrayList<>(10);
        List<Long> userIdLong = new ArrayList<>(10);
        // Any id that is not a valid long throws NumberFormatException, so callers must pass
        // numeric ids only.
        for(String userId : userIds){
            userIdLong.add(Long.parseLong(userId));
        }
        List<Map<String,Object>> userInfos = UserServiceHelper.getUserInfoByID(userIdLong);
        // One WpsUserInfo is built for each map the service returns, so the output length follows
        // the service result rather than the input array; String.valueOf turns a missing id into
        // the text null.
        for(Map<String,Object> userInfo : userInfos){
            WpsUserInfo wpsUserInfo = new WpsUserInfo();
            wpsUserInfo.setId(String.valueOf(userInfo.get("id")));
            wpsUserInfo.setName((String)userInfo.get("name"));
            list.add(wpsUserInfo);
        }
        return list;
    }

    public static String saveFile(String identifyType,String fileName,InputStream in,String fileId) throws IOException {
        // Saves with no custom edit info.
        return saveFile(identifyType,fileName,in,fileId,null);
    }

    public static String saveFile(String identifyType,String fileName,InputStream in,String fileId,String customEditInfo) throws IOException {
        // Always passes version 1, unlike the private-deployment handler, which computes a version
        // for each save.
        return saveFileAndSendMessage(identifyType,fileName,in,fileId,1,customEditInfo);
    }

    /**
     * 创建wps的在线编辑locationurl
     */
    public static String createWpsEditUrl(String url,String rootPageId) throws Exception {
        log.debug("createWpsEditUrl param url is:" + url);

        String path = UrlUtil.getParam(url,"path");
        // The path query value arrives URL-encoded, so it is decoded as UTF-8 before dealPath
        // normalises it with the attach prefix.
        path = FilePathUtil.dealPath(URLDecoder.decode(path,"UTF-8"),"attach");
        log.debug("createWpsEditUrl path is:" + path);
        Map<String, Object> previewSetting = ParamUtil.getWpsPublicParam(false);
        // A missing app id or secret falls back to an empty string rather than null.
        Object appId = previewSetting.getOrDefault("wps.appid","");
        Object appSecret = previewSetting.getOrDefault("wps.appsecret","");

        // The true flag requests edit mode, and an empty Watermark is passed, so no watermark
        // value is supplied for editing.
        return createWpsPreViewUrl(path,appId,appSecret,true,rootPageId,new Watermark());
    }

    /**
     * 获取新建文件的在线编辑地址，以便在线编辑器直接编辑新文件。
     */
    public static String createNewFileUrlBySelf(String url, String rootPageId, String name, Integer size) {
        Map<String, Object> wpsSetting = ParamUtil.getWpsPublicParam(false);
        Object appId = wpsSetting.getOrDefault("wps.appid","");
        Object appSecret = wpsSetting.getOrDefault("wps.appsecret","");

        // A random UUID with its hyphens removed gives a 32-character hex id for the new file,
        // used in the link path and in the file-info mapping.
        String attPkId = UUID.randomUUID().toString().replace("-","");
        //用来识别文件的ID
        WpsPreviewInfo wpsPreviewInfo = new WpsPreviewInfo(attPkId,url,name,size);
        // Registers the file info in edit mode; the id returned here, not attPkId, is what WPS
        // receives as _w_id.
        String wpsFileInfoId = convertBillFillMapping(wpsPreviewInfo,true,new Watermark());
        String type = getFileType(name);
        Map<String,String> paramMap = new HashMap<>(2);
        paramMap.put("_w_appid",String.valueOf(appId));
        paramMap.put("_w_id",wpsFileInfoId);
        paramMap.put("_w_fname",name);
        // Only _w_appid, _w_id and _w_fname are signed; the p parameter appended later is outside
        // the signature.
        String signature = WpsPerviewSignture.getSignature(paramMap,String.valueOf(appSecret));
        String wpsPreviewUrl ="https://wwo.wps.cn/office/"+type+"/"+attPkId+"?"
                + "_w_appid" + "=" + appId + "&" + "_w_id" + "=" + wpsFileInfoId + "&" + "_w_signature" + "=" + signature;

        // The file name is URL-encoded in the link but goes unencoded into the signature map.
        wpsPreviewUrl += "&p=" + rootPageId + "&" + "_w_fname" + "=" + URLEncoder.encode(name, StandardCharsets.UTF_8);

        // The assembled link goes through getEncreptURL before it is returned.
        return AttachmentServiceHelper.getEncreptURL(wpsPreviewUrl);
    }
}
