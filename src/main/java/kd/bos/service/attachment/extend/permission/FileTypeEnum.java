/*
 * Kinds of file a permission check may cover, each with a fixed integer code from getType, 1 to 3.
 */
package kd.bos.service.attachment.extend.permission;

public enum FileTypeEnum {
    TEMPFILE(1), ATTACHMENT(2), IMAGE(3);
    private int type;

    FileTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    ;
}
