// 平台替身：线程池接口。
package kd.bos.threads;

public interface ThreadPool {

    void execute(Runnable task);
}
