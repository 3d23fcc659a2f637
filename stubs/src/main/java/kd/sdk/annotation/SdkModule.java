// 平台替身：SDK 模块声明标注。
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkModule {

    String name();

    String desc() default "";

    String[] includePackages() default {};
}
