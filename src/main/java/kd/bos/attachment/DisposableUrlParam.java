/*
 * An immutable serializable value object that holds the four inputs for a one-time download link:
 * the file address, the business object, the data primary key and the permission item.
 */
package kd.bos.attachment;

import java.io.Serializable;

/**
 * 一次性下载链接参数：文件地址及访问它所需的业务对象、数据主键和权限项。
 */
public class DisposableUrlParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 文件地址
     */
    private String url;

    /**
     * 业务对象标识
     */
    private String entityNum;

    /**
     * 数据主键
     */
    private Object pkId;

    /**
     * 权限项
     */
    private String permItem;

    /**
     * All four fields are set only here and there are no setters, so an instance keeps its
     * constructor values. None of the arguments is checked for null.
     */
    public DisposableUrlParam(String url, String entityNum, Object pkId, String permItem) {
        this.url = url;
        this.entityNum = entityNum;
        this.pkId = pkId;
        this.permItem = permItem;
    }

    public String getUrl() {
        return url;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public Object getPkId() {
        return pkId;
    }

    public String getPermItem() {
        return permItem;
    }
}
