/*
 * When new data is created, clears the stored system parameters for the bos_fileserverconfig and
 * bos_filesecurityparam forms, then shows a tip. For each form id, executeSql looks up the console
 * record id in t_bas_sysparaconsole. It then deletes the rows in t_bas_sysparameter whose fparamid
 * matches that id.
 */
package kd.bos.form.plugin.attachment.testPlugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 删除 安全参数页面和文件服务页面的配置信息
 */
public class deleteFileServiceConfigAndSecurityParamParamData extends AbstractFormPlugin implements UploadListener{
    private static final String BOS_ATTACHMENT = "bos-attachment";

    @Override
    public void afterCreateNewData(EventObject e) {
        //1.删除文件服务页的配置
        executeSql("bos_fileserverconfig");
        //2.删除安全参数页面的配置
        executeSql("bos_filesecurityparam");

        this.getView().showTipNotification(ResManager.loadKDString("安全参数页面和文件服务页面的配置信息已清除。", "deleteFileServiceConfigAndSecurityParamParamData_0", "bos-attachment", new Object[0]));
    }

    // 按表单标识查出参数控制台记录，删除其对应的系统参数
    private void executeSql(String formId) {
        String querySql = "SELECT fid FROM t_bas_sysparaconsole  where fformid='" + formId + "'";
        String fid = DB.query(DBRoute.base, querySql, rs -> {
            String result = null;
            // If several console rows share the form id, the loop keeps the last row's fid. With
            // no rows the result stays null.
            while(rs.next()) {
                result = rs.getString("fid");
            }
            return result;
        });
        // A null or blank fid means there is no console record, so no delete runs for this form.
        if(StringUtils.isBlank(fid)){
            return;
        }
        String deleteSql = "delete from t_bas_sysparameter where fparamid ='"  + fid + "'";
        DB.execute(DBRoute.base, deleteSql);
    }
}
