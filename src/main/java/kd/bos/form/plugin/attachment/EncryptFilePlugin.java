/*
 * A password dialog for encrypted downloads and exports. The password and its confirmation can
 * each be typed in a masked field or a plain-text field, and vector icons switch between the two.
 * propertyChanged writes page cache keys so click reads the field edited last. On OK the password
 * is checked, encrypted and URL-encoded, then returned to the parent form with parameters chosen
 * by the "encryptType" custom parameter ("1" export, "0" single download, "2" batch download, "3"
 * download all), and the dialog closes. beforeBindData hides the plain fields and the texts of the
 * other mode.
 */
package kd.bos.form.plugin.attachment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Vector;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.EncryptUtils;

/**
 * @description 加密文件插件
 */
public class EncryptFilePlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(EncryptFilePlugin.class);

    private static final String LABEL_DOWNLOAD = "labeldownload";
    private static final String LABEL_EXPORT = "labelexport";
    private static final String LABEL_EXPORT_EX = "labelexportex";
    private static final String BOS_ATTACHMENT = "bos-attachment";
    /**
     * The only special characters checkPasswordRight accepts; a password needs at least one of
     * them.
     */
    private static final String SPECIAL_CHAR = "!@#$%^&*.";

    @Override
    public void registerListener(EventObject e) {
        // Listens to the OK button, the password fields and the four eye icons; super is not
        // called.
        this.addClickListeners("btnok", "setpw", "confirmpw", "vectorsetpw", "vectorsetpwshow", "vectorconfirmpw", "vectorconfirmpwshow");
    }

    @Override
    public void click(EventObject evt) {
        // Icon clicks only switch between masked and plain panels, copying the current value so
        // both show the same text, and return before validation.
        if (evt.getSource() instanceof Vector) {

            String key = ((Vector) evt.getSource()).getKey();
            // The data entity slots are 0 setpw, 1 confirmpw, 2 setpwshow and 3 confirmpwshow,
            // matching the indexes propertyChanged stores.
            if (StringUtils.equals(key, "vectorsetpw")) {
                this.getView().setVisible(true, new String[]{"flexsetpwshow"});
                this.getView().setVisible(false, new String[]{"flexsetpw"});
                Object password = ((Button) evt.getSource()).getModel().getDataEntity().get(0);
                this.getView().getModel().setValue("setpwshow", password);
            } else if (StringUtils.equals(key, "vectorsetpwshow")) {
                this.getView().setVisible(false, new String[]{"flexsetpwshow"});
                this.getView().setVisible(true, new String[]{"flexsetpw"});
                Object password = ((Button) evt.getSource()).getModel().getDataEntity().get(2);
                this.getView().getModel().setValue("setpw", password);

            } else if (StringUtils.equals(key, "vectorconfirmpw")) {
                this.getView().setVisible(true, new String[]{"flexconfirmpwshow"});
                this.getView().setVisible(false, new String[]{"flexconfirmpw"});
                Object password = ((Button) evt.getSource()).getModel().getDataEntity().get(1);
                this.getView().getModel().setValue("confirmpwshow", password);
            } else if (StringUtils.equals(key, "vectorconfirmpwshow")) {
                this.getView().setVisible(false, new String[]{"flexconfirmpwshow"});
                this.getView().setVisible(true, new String[]{"flexconfirmpw"});
                Object password = ((Button) evt.getSource()).getModel().getDataEntity().get(3);
                this.getView().getModel().setValue("confirmpw", password);
            }
            return;
        }
        // 加密处理
        FormShowParameter currShowParameter = this.getView().getFormShowParameter();
        String encryptType = (String) currShowParameter.getCustomParam("encryptType");
        // Slots 0 and 1 (the masked fields) are the defaults when no edit has been recorded in the
        // page cache.
        Object password = ((Button) evt.getSource()).getModel().getDataEntity().get(0);
        Object repeatPassword = ((Button) evt.getSource()).getModel().getDataEntity().get(1);
        String setPasswordIndex = this.getView().getPageCache().get("setpasswordIndex");
        String confirmPasswordIndex = this.getView().getPageCache().get("confirmpasswordIndex");

        // The cached index wins; for example, after typing in setpwshow the index is "2", so slot
        // 2 is read.
        if (StringUtils.isNotEmpty(setPasswordIndex)) {
            password = ((Button) evt.getSource()).getModel().getDataEntity().get(Integer.parseInt(setPasswordIndex));
        }

        if (StringUtils.isNotEmpty(confirmPasswordIndex)) {
            repeatPassword = ((Button) evt.getSource()).getModel().getDataEntity().get(Integer.parseInt(confirmPasswordIndex));
        }


        // The hint names export for encryptType "1" and download for any other value.
        if (StringUtils.isBlank(password)) {
            if (StringUtils.equals(encryptType, "1"))
                this.getView().showTipNotification(ResManager.loadKDString("系统已强制启用导出文件加密，请设置导出文件密码。", "AttachmentEnc_1", BOS_ATTACHMENT, new Object[0]));
            else
                this.getView().showTipNotification(ResManager.loadKDString("系统已强制启用下载文件加密，请设置下载文件密码。", "AttachmentEnc_2", BOS_ATTACHMENT, new Object[0]));
            return;
        }
        // Plain equals, so a null confirmation never matches.
        if (!password.equals(repeatPassword)) {
            this.getView().showTipNotification(ResManager.loadKDString("两次输入的密码不一致，请检查修改。", "AttachmentEnc_3", BOS_ATTACHMENT, new Object[0]));
            return;
        }

        // At least 4 characters here; checkPasswordRight adds the rest. For example "a1!!" passes,
        // while "abcd!" (letters only) and "ab12" (no special character) are rejected.
        if (password.toString().length() < 4 || !checkPasswordRight(((String) password).toCharArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("密码只能为字母+数字+特殊符号(!@#$%^&*.)的4至16位字符组合。", "AttachmentEnc_4", BOS_ATTACHMENT, new Object[0]));
            return;
        }


        try {
            // Encrypts and then URL-encodes the result for use in parameters; if encoding throws,
            // the error is only logged and password keeps the unencoded value.
            password = URLEncoder.encode(EncryptUtils.encrypt("", password.toString()), "utf-8");

        } catch (UnsupportedEncodingException e) {
            log.error("encode password failed", e);
        }
        if (StringUtils.equals(encryptType, "1")) {
            // 后台导出，返回需要传参

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("password", password);

            Object tempId = this.getView().getFormShowParameter().getCustomParam("templateId");
            if (null != tempId) {
                // templateId may arrive as any type; its text must be a valid long or parseLong
                // throws.
                Long templateId = Long.parseLong(String.valueOf(tempId));
                params.put("templateId", templateId);
            }
            String exportLogUrl = (String) this.getView().getFormShowParameter().getCustomParam("exportLogUrl");
            // exportLogUrl is passed on only when it has text.
            if (StringUtils.isNotBlank(exportLogUrl))
                params.put("exportLogUrl", exportLogUrl);
            this.getView().returnDataToParent(params);
        } else if (StringUtils.equals(encryptType, "0")) {
            // For a single download, uid and methodKey are echoed back for the parent's callback.
            String uid = (String) currShowParameter.getCustomParam("uid");
            String methodKey = (String) currShowParameter.getCustomParam("methodKey");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("uid", uid);
            params.put("password", password);
            params.put("methodKey", methodKey);
            this.getView().returnDataToParent(params);
        } else if (StringUtils.equals(encryptType, "2")) {
            String formId = (String) this.getView().getFormShowParameter().getCustomParam("billFormId");
            // The batch list is passed through unchanged as the string the parent supplied.
            String batchDownloadAttDtoList = (String) this.getView().getFormShowParameter().getCustomParam("batchDownloadAttDtoList");

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("password", password);
            params.put("billFormId", formId);
            params.put("batchDownloadAttDtoList", batchDownloadAttDtoList);
            this.getView().returnDataToParent(params);
        } else if (StringUtils.equals(encryptType, "3")) {

            String methodKey = (String) currShowParameter.getCustomParam("methodKey");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("password", password);
            // The parent reads the downloadAll flag to fetch every attachment with this password.
            params.put("downloadAll", true);
            params.put("methodKey", methodKey);
            this.getView().returnDataToParent(params);
        }

        // Closes for every encryptType; an unknown type returns nothing to the parent.
        this.getView().close();
    }


    /**
     * Records which of the four fields changed last; each stored number is the data entity slot
     * click reads for that field.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String changeName = e.getProperty().getName();
        if (StringUtils.equals(changeName, "setpw")) {
            // 设密码，输入框输入(返回控件索引)
            this.getView().getPageCache().put("setpasswordIndex", "0");
        } else if (StringUtils.equals(changeName, "setpwshow")) {
            //设密码，明文文本框输入（返回控件索引）
            this.getView().getPageCache().put("setpasswordIndex", "2");
        } else if (StringUtils.equals(changeName, "confirmpw")) {
            // 重复密码，输入框输入(返回控件索引)
            this.getView().getPageCache().put("confirmpasswordIndex", "1");
        } else if (StringUtils.equals(changeName, "confirmpwshow")) {
            //重复密码，明文文本框输入（返回控件索引）
            this.getView().getPageCache().put("confirmpasswordIndex", "3");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Plain-text panels start hidden so the masked fields show first.
        this.getView().setVisible(false, new String[]{"flexsetpwshow"});
        this.getView().setVisible(false, new String[]{"flexconfirmpwshow"});
        FormShowParameter currShowParameter = this.getView().getFormShowParameter();
        String encryptType = (String) currShowParameter.getCustomParam("encryptType");
        // Download modes hide the export texts and export cancel button, export mode hides the
        // download label and cancel button, and any other type hides neither set.
        if (StringUtils.equals(encryptType, "0") || StringUtils.equals(encryptType, "2") || StringUtils.equals(encryptType, "3")) {
            // 下载模式，隐藏导出框文字
            this.getView().setVisible(false, new String[]{"labelexport"});
            this.getView().setVisible(false, new String[]{"labelexportex"});
            this.getView().setVisible(false, new String[]{"btncancelexport"});
        } else if (StringUtils.equals(encryptType, "1")) {
            this.getView().setVisible(false, new String[]{"labeldownload"});
            this.getView().setVisible(false, new String[]{"btncancel"});
        }
    }

    /**
     * 检查密码是否符合规则
     *
     * @param pwd 密码字符数组
     * @return 是否符合要求
     */
    private boolean checkPasswordRight(char[] pwd) {
        // Special characters are counted and left out; every other character goes into sb for the
        // regex test.
        boolean hasSpecialChar = false;
        StringBuilder sb = new StringBuilder();
        int specialCount = 0;
        for (int i = 0; i < pwd.length; i++) {
            char c = pwd[i];
            if (SPECIAL_CHAR.contains(String.valueOf(c))) {
                hasSpecialChar = true;
                specialCount++;
                continue;
            }
            sb.append(c);
        }
        if (hasSpecialChar) {
            int length = pwd.length - specialCount;
            // A password made only of special characters is rejected.
            if (length <= 0)
                return false;
            // 出现特殊字符时，其余字符须为字母和数字的组合，2至16位
            String regex = "^(?![0-9]+$)(?![a-zA-Z]+$)[a-zA-Z0-9]{2,16}$";
            // The rest must be 2 to 16 letters and digits, not all digits and not all letters; for
            // example "ab12!" leaves "ab12", which matches.
            Pattern p = Pattern.compile(regex);
            Matcher matcher = p.matcher(sb.toString());
            // Overwrites the char array after use; it is a copy made by toCharArray, so the String
            // itself is unchanged.
            Arrays.fill(pwd, ' ');
            return matcher.matches();
        } else {
            Arrays.fill(pwd, ' ');
            // Without a special character the password is always rejected.
            return false;
        }

    }

}
