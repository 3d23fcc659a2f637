/*
 * Static helpers around attachments, with bindingAttachment as the main flow: genBindingParam
 * builds its input map, and each entry's path is normalized, temporary files are copied into the
 * file service by persistTempFile, missing names and sizes are filled, and then either a
 * bd_attachment record linked into the bill's attachment field or a bos_attachment panel record is
 * created. Field records are saved before the bill that references them, and panel records are
 * saved last. genCustomAttachUrl stores permission data for a download link with a two-hour
 * lifetime, in the distributed cache for temporary files or through PermissionParam otherwise.
 * Parameter helpers read public system parameters through SystemParamService and convert them with
 * getLong, so missing or invalid values count as zero.
 */
package kd.bos.servicehelper;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.orm.ORM;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.svc.util.PermissionParam;
import kd.bos.url.UrlService;

/**
 * 附件服务帮助类：文件名特殊字符校验，附件相关系统参数，把文件绑定到单据的附件字段或附件面板，
 * 附件面板附件信息，一次性下载链接。
 */
public class AttachmentServiceHelper {

    private static final Log log = LogFactory.getLog(AttachmentServiceHelper.class);

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String BOS_ATTACHMENT = "bos-attachment";

    /**
     * 文件名里总是不允许的字符（会破坏文件路径）
     */
    private static final String DEFAULT_SPE_SYMBOL = "\\/:*?\"<>|";

    /**
     * 临时文件地址的标记
     */
    private static final String TEMP_FILE_URL = "tempfile/download.do";

    /**
     * 下载链接、临时文件的有效时长（秒）
     */
    private static final int LINK_TIMEOUT = 2 * 60 * 60;

    /**
     * 附件批量下载大小限制的缺省值（MB），与批量下载一致
     */
    private static final long DEFAULT_DOWNLOAD_SIZE_MB = 1024L;

    /**
     * Map keys shared by genBindingParam, bindingAttachment and the permission map of
     * genCustomAttachUrl; they define the map format that bindingAttachment accepts from callers.
     */
    private static final String ENTITY_NUM = "entityNum";
    private static final String BILL_PK_ID = "billPkId";
    private static final String ATTACHMENTS = "attachments";
    private static final String ATT_KEY = "attKey";
    private static final String PATH = "path";
    private static final String SIZE = "size";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";

    /**
     * Process-wide counter for generateUid; incrementAndGet gives concurrent calls distinct
     * sequence numbers within one JVM.
     */
    private static final AtomicInteger UID_SEQ = new AtomicInteger();

    /**
     * Distributed cache with an empty region name; genCustomAttachUrl writes its temporary-file
     * link entries here.
     */
    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    /**
     * No instances; every member is static.
     */
    private AttachmentServiceHelper() {
    }

    /**
     * 文件名特殊字符校验：文件路径不允许的字符（\ / : * ? " &lt; &gt; |），以及公共参数 spesymbol 所列的字符
     *
     * @param fileName 文件名
     * @return 文件名里出现的特殊字符（去重，按出现在字符表里的顺序）；没有时为空串
     */
    public static String checkSpeSymbol(String fileName) {
        // Blank names, including null, return before the parameter service is ever called.
        if (StringUtils.isBlank(fileName)) {
            return "";
        }
        // spesymbol may be unset; a null value adds nothing, otherwise its text is appended to the
        // fixed set.
        Object configured = loadPublicParameter("spesymbol");
        String symbols = DEFAULT_SPE_SYMBOL + (configured == null ? "" : configured.toString());
        StringBuilder found = new StringBuilder();
        // Scans the symbol table rather than the name, so output follows table order: for "a|b:c"
        // with no configured symbols the result is ":|", because ':' comes before '|' in the
        // table.
        for (char c : symbols.toCharArray()) {
            // Whitespace in the configured list is ignored, and the check against found drops a
            // symbol listed twice, for example one that spesymbol repeats.
            if (!Character.isWhitespace(c) && fileName.indexOf(c) >= 0 && found.indexOf(String.valueOf(c)) < 0) {
                found.append(c);
            }
        }
        return found.toString();
    }

    /**
     * 全部下载所需的磁盘空闲空间：附件批量下载大小限制（公共参数 maxdownloadsize，MB，未设置时 1024）
     *
     * @return 字节数
     */
    public static long getDownloadNeedFreeSpace() {
        // getLong yields 0 for a missing or unparsable value, which the next check replaces with
        // the default.
        long sizeMb = getLongParameter("maxdownloadsize");
        if (sizeMb <= 0) {
            sizeMb = DEFAULT_DOWNLOAD_SIZE_MB;
        }
        // Example: maxdownloadsize 500 gives 500 * 1024 * 1024 = 524,288,000 bytes.
        return sizeMb * 1024L * 1024L;
    }

    /**
     * 图片压缩阈值：公共参数 compresspicsize（KB），超过的图片在暂存时压缩到此大小
     *
     * @return 字节数，未设置时为 0（不压缩）
     */
    public static long getCompressPicSize() {
        long sizeKb = getLongParameter("compresspicsize");
        // Zero or negative means no compression; for example 200 KB becomes 204,800 bytes.
        return sizeKb <= 0 ? 0L : sizeKb * 1024L;
    }

    /**
     * 给地址加上当前会话的凭据，供外部服务（WPS 等）回调本系统时使用
     *
     * @param url 地址
     * @return 加了会话凭据的地址
     */
    public static String getEncreptURL(String url) {
        return EncreptSessionUtils.encryptSession(url);
    }

    /**
     * 文件服务里文件的大小
     *
     * @param path 文件路径
     * @return 字节数
     */
    public static long getFileSizeByPath(String path) {
        return FileServiceFactory.getAttachmentFileService().getFileSize(path);
    }

    /**
     * 附件的 uid，与附件控件上传时生成的格式相同
     *
     * @return rc-upload-毫秒数-序号
     */
    public static String generateUid() {
        // The first call after the class loads gives rc-upload-<millis>-1; the counter keeps two
        // calls in the same millisecond distinct.
        return "rc-upload-" + System.currentTimeMillis() + "-" + UID_SEQ.incrementAndGet();
    }

    /**
     * 附件面板附件的信息
     *
     * @param pkId 附件面板附件（bos_attachment）的主键
     * @return 文件名、大小、文件路径
     * @throws KDException 附件不存在
     */
    public static AttachmentDto getAttachmentInfoByAttPk(String pkId) {
        // A blank key skips the load and takes the same not-found path as a missing record; only
        // the three columns copied below are loaded, through the cache-backed loader.
        DynamicObject attachment = StringUtils.isBlank(pkId) ? null
                : BusinessDataServiceHelper.loadSingleFromCache(pkId, "bos_attachment",
                        "fattachmentname,fattachmentsize,ffileid");
        if (attachment == null) {
            throw new KDException(new ErrorCode("Invalid Path!",
                    ResManager.loadKDString("附件不存在！", "AttachmentServiceHelper_0", BOS_ATTACHMENT)));
        }
        AttachmentDto dto = new AttachmentDto();
        dto.setFilename(attachment.getString("fattachmentname"));
        dto.setSize(attachment.getLong("fattachmentsize"));
        dto.setResourcePath(attachment.getString("ffileid"));
        return dto;
    }

    /**
     * 绑定附件的参数
     *
     * @param entityNum 单据的业务对象
     * @param billPkId  单据主键
     * @param attDtos   待绑定的附件
     * @return entityNum、billPkId、attachments（每项 attKey、path、size）
     */
    public static Map<String, Object> genBindingParam(String entityNum, String billPkId, List<AttDto> attDtos) {
        // Builds exactly the map shape that bindingAttachment reads; a null list yields an empty
        // attachments list, which bindingAttachment then rejects as incomplete.
        Map<String, Object> param = new HashMap<>(4);
        param.put(ENTITY_NUM, entityNum);
        param.put(BILL_PK_ID, billPkId);
        List<Map<String, Object>> attachments = new ArrayList<>();
        if (attDtos != null) {
            for (AttDto attDto : attDtos) {
                Map<String, Object> attachment = new HashMap<>(4);
                attachment.put(ATT_KEY, attDto.getAttKey());
                attachment.put(PATH, attDto.getPath());
                // Size is boxed to Long; bindingAttachment's getLong accepts any Number, and a
                // value of 0 makes it ask the file service for the real size.
                attachment.put(SIZE, attDto.getSize());
                attachments.add(attachment);
            }
        }
        param.put(ATTACHMENTS, attachments);
        return param;
    }

    /**
     * 把文件绑定到单据：附件字段（单据头的附件字段）新建附件数据并加到字段里，附件面板新建面板附件。
     * 临时文件先转存到文件服务。
     *
     * @param param entityNum 业务对象，billPkId 单据主键，attachments 附件列表（每项 attKey 附件字段或面板标识、
     *              path 文件路径或临时文件地址，可选 name 文件名、size 大小、description 备注）
     * @return success 为 true，message 为结果说明
     * @throws KDBizException 参数不全、单据或文件不存在、标识不是附件字段
     */
    public static Map<String, Object> bindingAttachment(Map<String, Object> param) {
        if (param == null) {
            throw new KDBizException(ResManager.loadKDString("绑定附件的参数为空。", "AttachmentServiceHelper_1", BOS_ATTACHMENT));
        }
        String entityNum = getString(param, ENTITY_NUM);
        String billPkId = getString(param, BILL_PK_ID);
        // Non-collection values and non-map items are dropped silently, so a list holding only
        // strings counts as empty and fails the next check.
        List<Map<String, Object>> attachments = getAttachments(param.get(ATTACHMENTS));
        if (StringUtils.isBlank(entityNum) || StringUtils.isBlank(billPkId) || attachments.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("绑定附件的参数不完整，须有业务对象 entityNum、单据主键 billPkId 和附件 attachments。",
                    "AttachmentServiceHelper_2", BOS_ATTACHMENT));
        }
        // The entity metadata decides for each attKey whether it names an attachment field or,
        // failing that, a panel.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
        // The bill is loaded once and is saved only if at least one field attachment was added to
        // it.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billPkId, entityNum);
        FileService fileService = FileServiceFactory.getAttachmentFileService();

        List<DynamicObject> fieldAttachments = new ArrayList<>();
        List<DynamicObject> panelAttachments = new ArrayList<>();
        // Any invalid item throws before anything is saved, because every save happens after this
        // loop.
        for (Map<String, Object> attachment : attachments) {
            String attKey = getString(attachment, ATT_KEY);
            // Normalizing first lets callers pass a download URL: its path parameter is taken and
            // URL-decoded, and leading slashes are collapsed.
            String path = normalizePath(getString(attachment, PATH));
            if (StringUtils.isBlank(attKey) || StringUtils.isBlank(path)) {
                throw new KDBizException(ResManager.loadKDString("附件须有附件标识 attKey 和文件路径 path。",
                        "AttachmentServiceHelper_3", BOS_ATTACHMENT));
            }
            // findProperty returning null means attKey is not a property of the entity, and the
            // item is treated as a panel key; a property of any non-attachment type is rejected.
            DynamicProperty property = entityType.findProperty(attKey);
            if (property != null && !(property instanceof AttachmentProp)) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s不是%2$s的附件字段。",
                        "AttachmentServiceHelper_4", BOS_ATTACHMENT), attKey, entityNum));
            }
            String name = getString(attachment, NAME);
            long size = getLong(attachment.get(SIZE));
            // Temporary files are copied into the file service; the cached filename replaces the
            // given name only when the given name was blank, and size is reset so the stored
            // file's real size is read below.
            if (path.contains(TEMP_FILE_URL)) {
                String[] saved = persistTempFile(path, name);
                path = saved[0];
                name = saved[1];
                size = 0L;
            } else if (!fileService.exists(path)) {
                throw new KDBizException(String.format(ResManager.loadKDString("文件不存在：%s",
                        "AttachmentServiceHelper_5", BOS_ATTACHMENT), path));
            }
            if (StringUtils.isBlank(name)) {
                // Falls back to the last path segment: a/b/report.pdf gives report.pdf, and a path
                // without '/' is used whole because lastIndexOf returns -1.
                name = path.substring(path.lastIndexOf('/') + 1);
            }
            if (size <= 0) {
                // A caller's size is kept when positive; a zero, negative or unparsable size
                // triggers a file-service lookup.
                size = fileService.getFileSize(path);
            }
            String description = getString(attachment, DESCRIPTION);
            if (property != null) {
                DynamicObject attField = newAttachmentFieldObject(name, size, path, description);
                fieldAttachments.add(attField);
                // Adds a row to the field's collection pointing at the new record's id, which
                // newAttachmentFieldObject already assigned, so the link exists before either
                // object is saved.
                bill.getDynamicObjectCollection(attKey).addNew().set("fbasedataid_id", attField.getPkValue());
            } else {
                panelAttachments.add(newAttachmentPanelObject(entityNum, billPkId, attKey, name, size, path, description));
            }
        }
        // The bill is saved once after its referenced records, however many field attachments were
        // added.
        if (!fieldAttachments.isEmpty()) {
            SaveServiceHelper.save(fieldAttachments.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
        if (!panelAttachments.isEmpty()) {
            SaveServiceHelper.save(panelAttachments.toArray(new DynamicObject[0]));
        }
        log.info("bindingAttachment " + entityNum + " " + billPkId + ": " + fieldAttachments.size() + " field, "
                + panelAttachments.size() + " panel");
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", Boolean.TRUE);
        // The count in the message covers field and panel attachments together.
        result.put("message", String.format(ResManager.loadKDString("已绑定%d个附件。", "AttachmentServiceHelper_6",
                BOS_ATTACHMENT), fieldAttachments.size() + panelAttachments.size()));
        return result;
    }

    /**
     * 生成一次性下载链接：链接用过一次即失效，下载时须有所给业务对象的权限项，两小时内有效
     * <p>
     * 临时文件返回其下载地址，一次性标记与权限数据记在临时文件 id 下，由临时文件下载处理；
     * 其他文件返回 attachment/download.do?customAttachId=链接标识，权限参数见 {@link PermissionParam}。
     * </p>
     *
     * @param param 文件地址、业务对象、数据主键、权限项
     * @return 完整的下载链接
     */
    public static String genCustomAttachUrl(DisposableUrlParam param) {
        String url = param.getUrl();
        if (StringUtils.isBlank(url)) {
            throw new KDBizException(ResManager.loadKDString("文件地址为空。", "AttachmentServiceHelper_7", BOS_ATTACHMENT));
        }
        Map<String, Object> permissionParam = new HashMap<>(4);
        permissionParam.put(ENTITY_NUM, param.getEntityNum());
        // Stored as its string form, or as null when no key is given.
        permissionParam.put(BILL_PK_ID, param.getPkId() == null ? null : param.getPkId().toString());
        permissionParam.put("permItem", param.getPermItem());
        // A temporary file keeps its own URL: the marker and the permission JSON are stored under
        // the temporary file's id, and both expire after LINK_TIMEOUT.
        if (url.contains(TEMP_FILE_URL)) {
            String tempFileId = UrlUtil.getParam(url, "id");
            if (StringUtils.isBlank(tempFileId)) {
                throw new KDBizException(String.format(ResManager.loadKDString("临时文件地址不正确：%s",
                        "AttachmentServiceHelper_8", BOS_ATTACHMENT), url));
            }
            redisCache.put("is_Lose_Efficacy" + tempFileId, "false", LINK_TIMEOUT);
            redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(permissionParam), LINK_TIMEOUT);
            // Relative temporary URLs are made absolute against the client context path.
            return toFullUrl(url);
        }
        // A URL with a path parameter contributes only that value; any other string is taken as
        // the path itself, and decoding then turns a%20b.txt into "a b.txt".
        String path = url.contains("path=") ? UrlUtil.getParam(url, PATH) : url;
        permissionParam.put(PATH, decode(path));
        // A random UUID with its dashes removed gives a 32-character hex id.
        String customAttachId = UUID.randomUUID().toString().replace("-", "");
        // The permission data, including the decoded path, is registered under this id for
        // LINK_TIMEOUT seconds; the returned link carries only the id.
        PermissionParam.putPermissionParam(customAttachId, permissionParam, LINK_TIMEOUT);
        return UrlService.getDomainContextUrl() + "/attachment/download.do?customAttachId=" + customAttachId;
    }

    /**
     * 把临时文件转存到文件服务
     *
     * @return 新的文件路径与文件名
     */
    private static String[] persistTempFile(String tempUrl, String name) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String fileName = name;
        // The cached filename is fetched only when the caller gave none and the cache supports
        // downloadable content; configKey and id are taken from the temporary URL's query.
        if (StringUtils.isBlank(fileName) && cache instanceof TempFileCacheDownloadable) {
            TempFileCacheDownloadable.Content content = ((TempFileCacheDownloadable) cache)
                    .get(UrlUtil.getParam(tempUrl, "configKey"), UrlUtil.getParam(tempUrl, "id"));
            if (content != null) {
                fileName = content.getFilename();
            }
        }
        // Fails when no name could be found or the temporary file has expired, before any storage
        // path is requested.
        if (StringUtils.isBlank(fileName) || !cache.exists(tempUrl)) {
            throw new KDBizException(String.format(ResManager.loadKDString("临时文件不存在或已过期：%s",
                    "AttachmentServiceHelper_9", BOS_ATTACHMENT), tempUrl));
        }
        // The new storage path is obtained by calling the attachment service's createAttFilePath
        // by name with the filename.
        String newPath = (String) DispatchServiceHelper.invokeBOSService(IAttachmentService.class.getSimpleName(),
                "createAttFilePath", fileName);
        // try-with-resources closes the cache stream even if the upload fails; an IOException
        // becomes a KDException with code BINDING_ATTACHMENT_ERROR.
        try (InputStream in = cache.getInputStream(tempUrl)) {
            FileItemExt fileItem = new FileItemExt(fileName, newPath, in);
            fileItem.setSource(FileSource.ATTACHMENT_FIELD);
            // The path recorded is the value returned by upload, not newPath.
            String path = FileServiceFactory.getAttachmentFileService().upload(fileItem);
            return new String[]{path, fileName};
        } catch (java.io.IOException e) {
            throw new KDException(e, new ErrorCode("BINDING_ATTACHMENT_ERROR", e.getMessage()));
        }
    }

    /**
     * 附件字段的附件数据（bd_attachment），url 为文件的下载地址
     */
    private static DynamicObject newAttachmentFieldObject(String name, long size, String path, String description) {
        Date now = new Date();
        DynamicObject attObj = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        // The id is generated up front so bindingAttachment can link the bill row to it before
        // either object is saved.
        attObj.set("id", ORM.create().genLongId("bd_attachment"));
        attObj.set("number", UUID.randomUUID().toString());
        attObj.set("name", name);
        attObj.set("size", size);
        // url holds a full download address built from the encoded path;
        // AttachmentFieldServiceHelper.getAttachmentInfoByAttPk parses the path back out of it.
        attObj.set("url", UrlService.getAttachmentFullUrl(encodePath(path)));
        // type is the extension without its dot, or empty when the name has none.
        attObj.set("type", getExt(name));
        attObj.set("description", description);
        attObj.set("tempfile", "0");
        attObj.set("pageid", "");
        attObj.set("status", "B");
        // uid uses the same format as uploads made through the control.
        attObj.set("uid", generateUid());
        attObj.set("createtime", now);
        attObj.set("modifytime", now);
        attObj.set("creator", RequestContext.get().getCurrUserId());
        return attObj;
    }

    /**
     * 附件面板的附件（bos_attachment），ffileid 为文件路径
     */
    private static DynamicObject newAttachmentPanelObject(String entityNum, String billPkId, String panelKey, String name,
            long size, String path, String description) {
        Date now = new Date();
        DynamicObject attObj = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        attObj.set("id", ORM.create().genLongId("bos_attachment"));
        // number is a UUID with its dashes removed, unlike the bd_attachment number, which keeps
        // them.
        attObj.set("fnumber", UUID.randomUUID().toString().replace("-", ""));
        attObj.set("fbilltype", entityNum);
        attObj.set("finterid", billPkId);
        attObj.set("fattachmentpanel", panelKey);
        // Unlike a field record, a panel record stores the raw file path rather than a URL.
        attObj.set("ffileid", path);
        attObj.set("fattachmentname", name);
        // The alias starts out equal to the real name.
        attObj.set("faliasfilename", name);
        attObj.set("fextname", getExt(name));
        attObj.set("fattachmentsize", size);
        attObj.set("fdescription", description);
        attObj.set("fcreatemen", RequestContext.get().getCurrUserId());
        attObj.set("fcreatetime", now);
        attObj.set("fmodifytime", now);
        return attObj;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> getAttachments(Object value) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object item : (Collection<Object>) value) {
                if (item instanceof Map) {
                    attachments.add((Map<String, Object>) item);
                }
            }
        }
        return attachments;
    }

    /**
     * 去掉下载地址前缀（…download.do?path=），URL 解码，把开头的多个“/”并为一个
     */
    private static String normalizePath(String path) {
        // Blank input, including null, is returned as is, so the caller's blank check still
        // rejects it.
        if (StringUtils.isBlank(path)) {
            return path;
        }
        String result = path.trim();
        // Temporary-file URLs are never rewritten, because persistTempFile later needs their id
        // and configKey parameters.
        if (!result.contains(TEMP_FILE_URL) && result.contains("path=")) {
            result = decode(UrlUtil.getParam(result, PATH));
        }
        // Collapses leading slashes to one: //a/b becomes /a/b, and ///a becomes /a.
        while (result.startsWith("//")) {
            result = result.substring(1);
        }
        return result;
    }

    /**
     * Absolute http or https URLs pass through; relative ones are joined to the client context
     * path with exactly one slash, so ctx and /tempfile/download.do?id=1 give
     * ctx/tempfile/download.do?id=1.
     */
    private static String toFullUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        String address = RequestContext.get().getClientFullContextPath();
        if (!address.endsWith("/")) {
            address = address + "/";
        }
        return address + (url.startsWith("/") ? url.substring(1) : url);
    }

    /**
     * 下载地址里的路径：去掉开头的“/”后 URL 编码
     */
    private static String encodePath(String path) {
        // The leading slash is dropped before encoding, so /a/b.txt becomes a%2Fb.txt.
        String value = path.startsWith("/") ? path.substring(1) : path;
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Null passes through; a malformed escape such as a lone % makes URLDecoder throw
     * IllegalArgumentException, and the raw value is returned instead.
     */
    private static String decode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    private static String getExt(String name) {
        // Null or dotless names give an empty string; report.tar.gz gives gz, and a trailing dot
        // also gives an empty string.
        int index = name == null ? -1 : name.lastIndexOf('.');
        return index < 0 ? "" : name.substring(index + 1);
    }

    /**
     * Converts any value with toString, so a Long 123 becomes "123"; a missing key gives null.
     */
    private static String getString(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * Numbers are truncated to long (2.9 gives 2); strings are trimmed and parsed; null, blank or
     * non-numeric input gives 0, which callers read as unset.
     */
    private static long getLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null && StringUtils.isNotBlank(value.toString())) {
            try {
                return Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    /**
     * Calls SystemParamService's loadPublicParameterFromCache by name; callers treat the result as
     * possibly null.
     */
    private static Object loadPublicParameter(String key) {
        return DispatchServiceHelper.invokeBOSService("SystemParamService", "loadPublicParameterFromCache", key);
    }

    private static long getLongParameter(String key) {
        return getLong(loadPublicParameter(key));
    }
}
