// 平台替身：操作结果（表单操作执行完的返回值）。
package kd.bos.entity.operate.result;

/**
 * This stub has no members, unlike the platform's OperationResult, which reports success and its
 * messages.
 */
public class OperationResult {
}
