// 平台替身：字段权限规则：不可读的字段。
package kd.bos.permission.api;

import java.util.HashSet;
import java.util.Set;

public class FieldControlRule {

    private Set<String> canNotReadFields = new HashSet<>();

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }
}
