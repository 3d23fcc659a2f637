// 平台替身：单据操作的校验：保存、提交前平台为每张单据挂上的校验器，拿到数据包与操作选项（附件面板的附件、附件字段所在页面），有错即拒绝操作。
package kd.bos.host.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;

final class OperationValidators {

    /** 操作 -> 校验器类名 */
    private static final Map<String, List<String>> VALIDATORS = Map.of(
            "save", List.of("kd.bos.service.operation.validate.TempAttTimeOutValidator"),
            "submit", List.of("kd.bos.service.operation.validate.TempAttTimeOutValidator"));

    private OperationValidators() {
    }

    /** 单据的操作通过校验返回 true；否则发出校验错误与消息，返回 false */
    static boolean validate(HostFormView view, String operationKey) {
        List<String> validators = VALIDATORS.get(operationKey);
        if (validators == null || !"bill".equals(view.getLayout().getKind())) {
            return true;
        }
        Map<String, Object> panels = new LinkedHashMap<>();
        for (String key : view.getLayout().getItems().keySet()) {
            Control c = view.getControl(key);
            if (c instanceof AttachmentPanel) {
                panels.put(key, ((AttachmentPanel) c).getAttachmentData());
            }
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("AttachmentField", JSON.toJSONString(Map.of("PageId", view.getPageId())));
        option.setVariableValue("AttachmentPanel", JSON.toJSONString(Map.of("AttachmentInfo", panels)));
        ExtendedDataEntity[] entities = {new ExtendedDataEntity(view.getModel().getDataEntity())};
        List<String> errors = new ArrayList<>();
        for (String className : validators) {
            AbstractValidator validator = (AbstractValidator) TypesContainer.createInstance(className);
            validator.initialize(entities, option);
            validator.validate();
            errors.addAll(validator.getErrorMessages());
        }
        if (errors.isEmpty()) {
            return true;
        }
        view.command("validateFailed", "operationKey", operationKey, "errors", errors);
        view.showErrorNotification(String.join("\r\n", errors));
        return false;
    }
}
