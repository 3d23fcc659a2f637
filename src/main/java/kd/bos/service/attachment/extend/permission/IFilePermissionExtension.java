/*
 * Extension point for file access: batch parameter handling, and a pass-or-refuse result for each
 * request.
 */
package kd.bos.service.attachment.extend.permission;

import java.util.List;

public interface IFilePermissionExtension {
    void dealPermissionParam(List<FilePermissionParam> filePermissionParamList);


    PermissionResult checkPermission(FilePermissionParam filePermissionParam);
}
