// 平台替身：自定义参数的读取条件；无条件时读全部自定义参数。
package kd.bos.entity.param;

public class CustomParam {
}
