/*
 * Implements the permission extension by writing a fixed line to standard output once per
 * parameter, without reading or changing it. checkPermission grants every request.
 */
package kd.bos.service.attachment.extend.permission;

import java.util.List;

public class FilePermissionExtensionImpl implements IFilePermissionExtension {

    @Override
    public void dealPermissionParam(List<FilePermissionParam> filePermissionParamList) {
        for (FilePermissionParam filePermissionParam : filePermissionParamList) {
            System.out.println("i got it");
        }
    }

    @Override
    public PermissionResult checkPermission(FilePermissionParam filePermissionParam) {
        return PermissionResult.pass();
    }
}
