// 平台替身：SDK 模块的标记接口。
package kd.sdk.module;

public interface Module {
}
