/*
 * Maps file paths to random identifiers and back, so stored paths need not be handed out. save
 * replaces a path with a new identifier and records the pair in t_bas_filepathmapping, but only
 * when the attachment center is off and path encryption is switched on; otherwise the path comes
 * back unchanged. getRealPath reverses this: it defers to the attachment center when enabled,
 * passes through values that look like real paths, and otherwise looks the identifier up, falling
 * back to its input when no row matches.
 */
package kd.bos.service.attachment;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.attachment.manage.AttachManageService;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.file.security.FileChecker;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;

/**
 * 附件服务的文件存储名称处理服务
 */
public class FilePathService implements FileServiceExt {
    private static Log log = LogFactory.getLog(FilePathService.class);
    private AttachManageService manageService = new AttachManageService();

    private String createAttId() {
        // A random UUID with its dashes removed, giving 32 hex characters; save stores this as
        // FFILEID and returns it.
        return UUID.randomUUID().toString().replace("-", "");
    }

    private boolean encrptyPath() {
        // A new attachment service is built on every call, so the switch is read afresh each time
        // save runs.
        IAttachmentService service = new AttachmentServiceImpl();

        return service.isEncrptyPath();
    }

    @Override
    public String getRealPath(String pathOrId) {
        //已启用附件中心，则用附件中心的接口获取真实路径
        if (AttachFileService.enableAttachmentCenter()) {
            return manageService.getAttachPath(pathOrId);
        }
        if (StringUtils.isBlank(pathOrId)) {
            return pathOrId;
        }
        // A value containing a dot is taken to be a real path with an extension, so no lookup is
        // made.
        if (pathOrId.contains(".")) {// 如果包含有扩展名，直接返回
            return pathOrId;
        }
        String sql = "select fpath from t_bas_filepathmapping where FFILEID = ? ";
        SqlParameter[] params = new SqlParameter[1];
        //兼容之前上传的图片前缀，如：img/5+pefRoSUm+igi6skZGAC0luigGhZZXCqGMEuhXjlmD8TJw=.png
        String filedId = pathOrId;
        try {
            filedId = URLDecoder.decode(pathOrId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error(e);
        }
        // Only the last path segment is matched, and only when something follows the slash:
        // "img/abc" becomes "abc", while "abc/" is kept whole.
        int lastIndex = filedId.lastIndexOf('/');
        if (lastIndex > -1 && filedId.length() > lastIndex + 1) {
            filedId = filedId.substring(lastIndex + 1);
        }
        params[0] = new SqlParameter(":FFILEID", 12, filedId);
        String realPath = DB.query(DBRoute.base, sql, params, rs -> {
            String path = null;
            // If several rows share the identifier, the last one read wins.
            while (rs.next()) {
                path = rs.getString("fpath");
            }
            return path;
        });
        if (StringUtils.isBlank(realPath)) {
            return pathOrId;
        }
        return realPath;
    }

    public InputStream checkFile(InputStream inputStream, String fileName) {
        return FileChecker.fileSecurityVerification(inputStream, fileName);
    }

    public String save(String path) {
        if (AttachFileService.enableAttachmentCenter()) {
            return path;
        }
        //通过控制开关来控制是否开启附件下载加密功能
        if (!encrptyPath()) {
            return path;
        }
        String attId = createAttId();
        List<Object[]> params = new ArrayList<Object[]>();
        SqlParameter[] value = new SqlParameter[3];
        long id = DB.genLongId("t_bas_filepathmapping");
        // The type codes -5, 12 and -9 are the java.sql.Types values for BIGINT, VARCHAR and
        // NVARCHAR.
        value[0] = new SqlParameter(":FID", -5, id);
        value[1] = new SqlParameter(":FFILEID", 12, attId);
        value[2] = new SqlParameter(":FPATH", -9, path);
        params.add(value);
        String sql = "INSERT INTO t_bas_filepathmapping(FID,FFILEID,FPATH) VALUES (?, ?, ?)";
        // Failures are logged and rethrown, so an identifier is returned only when the insert did
        // not throw.
        try (TXHandle h = TX.requiresNew()) {
            DB.executeBatch(DBRoute.basedata, sql, params);
        } catch (Exception e) {
            log.error(e);
            throw e;
        }
        return attId;
    }
}
