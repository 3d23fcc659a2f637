// 平台替身：推送消息给前端，记入日志并保留最近的消息，供运行时查看；页面开着时交给扮演前端的表单引擎。
package kd.bos.msgjet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.host.form.FormEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class MsgSendFactory {

    private static final Log log = LogFactory.getLog(MsgSendFactory.class);
    private static final List<String[]> SENT = Collections.synchronizedList(new ArrayList<>());

    private MsgSendFactory() {
    }

    public static MsgSender getSender() {
        return (identify, message) -> {
            log.info("push to " + identify + ": " + message);
            SENT.add(new String[] {identify, message});
            FormEngine.receive(identify, message);
        };
    }

    /** 已推送的消息（标识, 内容） */
    public static List<String[]> sent() {
        return SENT;
    }

    public interface MsgSender {
        void send(String identify, String message);
    }
}
