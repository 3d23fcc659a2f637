// 平台替身：文件服务扩展：路径映射（标识 -> 真实路径）、存入前检查、存入后换成标识、写出前处理。
package kd.bos.fileservice.extension;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public interface FileServiceExt {

    /** 标识或路径 -> 文件服务里的真实路径 */
    String getRealPath(String pathOrId);

    /** 存入前检查内容，返回要存入的流 */
    default InputStream checkFile(InputStream inputStream, String fileName) {
        return inputStream;
    }

    /** 存入后，返回交给调用方的路径或标识 */
    default String save(String path) {
        return path;
    }

    /** 写到响应之前处理内容 */
    default InputStream beforeWriteToResponse(String originalPath, InputStream in, String userAgent) {
        return in;
    }

    /** 写出本地文件之前：结果里 returnInputStream 为要写出的流，可选 fileSize */
    default Map<String, Object> beforeWrite(String localPath, InputStream in, String userAgent,
            Map<String, Object> params) {
        Map<String, Object> ret = new HashMap<>();
        ret.put("returnInputStream", beforeWriteToResponse(localPath, in, userAgent));
        return ret;
    }
}
