// 平台替身：多语言的操作日志：操作名与按参数填写的描述模板。
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {

    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        setOpName(opName.loadKDString());
    }

    public void setOpDesc(MultiLangEnumBridge opDesc, String... args) {
        setOpDescription(String.format(opDesc.loadKDString(), (Object[]) args));
    }
}
