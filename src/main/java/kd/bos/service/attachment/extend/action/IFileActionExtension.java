/*
 * Contract for rewriting a file name, with or without its storage path.
 */
package kd.bos.service.attachment.extend.action;

public interface IFileActionExtension {

    String getFileName(String path, String fileName);

    String getFileName(String fileName);
}
