package kd.bos.service.attachment;

/**
 * @description 附件文件存储服务异常
 */
public class AttachFileException extends RuntimeException {

    private Throwable target;

    public AttachFileException(Throwable target) {
        super(target);
        this.target = target;
    }

    /**
     * Returns the wrapped target throwable.
     *
     * @return The target throwable.
     */
    public Throwable getTarget() {
        return target;
    }

}
