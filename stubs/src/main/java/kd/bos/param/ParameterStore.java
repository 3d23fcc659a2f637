// 平台替身：参数存储，所有参数读取（公共、系统、应用、自定义、表单参数）共用，存于 t_bas_sysparaconsole / t_bas_sysparameter（值为 JSON），首次使用时写入 parameters.json 中的初始值。
package kd.bos.param;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.host.HostSettings;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ParameterStore {

    private static final Log log = LogFactory.getLog(ParameterStore.class);

    /** 公共参数所在的表单 */
    public static final String PUBLIC = "bos_publicparametertpl";

    /** 自定义参数（键值均为文本） */
    public static final String CUSTOM = "@custom";

    private static final String SEED_RESOURCE = "/parameters.json";

    private static volatile boolean seeded;

    private ParameterStore() {
    }

    /** 应用参数的存储键 */
    public static String appKey(String appId) {
        return "@app:" + appId;
    }

    /** 读出表单（或上面的键）保存的参数；没有保存过时为空 Map，不为 null */
    public static Map<String, Object> load(String formId) {
        ensureSeeded();
        String data = DB.query(DBRoute.base,
                "select p.fdata from t_bas_sysparaconsole c inner join t_bas_sysparameter p on c.fid = p.fparamid"
                        + " where c.fformid = ? order by p.fid",
                new Object[]{formId}, rs -> {
                    String result = null;
                    while (rs.next()) {
                        result = rs.getString(1);
                    }
                    return result;
                });
        Map<String, Object> values = new LinkedHashMap<>();
        if (data != null && !data.trim().isEmpty()) {
            JSONObject json = JSON.parseObject(data, Feature.OrderedField);
            if (json != null) {
                values.putAll(json);
            }
        }
        return values;
    }

    /** 整体替换表单（或上面的键）的参数 */
    public static void save(String formId, Map<String, ?> values) {
        ensureSeeded();
        write(formId, values);
    }

    private static synchronized void write(String formId, Map<String, ?> values) {
        String json = JSON.toJSONString(values == null ? Collections.emptyMap() : values);
        try (TXHandle h = TX.requiresNew()) {
            Long consoleId = consoleId(formId);
            if (consoleId == null) {
                consoleId = DB.genLongId("t_bas_sysparaconsole");
                List<Object[]> rows = new ArrayList<>();
                rows.add(new Object[]{consoleId, formId});
                DB.executeBatch(DBRoute.base, "insert into t_bas_sysparaconsole (fid, fformid) values (?, ?)", rows);
            }
            List<Object[]> del = new ArrayList<>();
            del.add(new Object[]{consoleId});
            DB.executeBatch(DBRoute.base, "delete from t_bas_sysparameter where fparamid = ?", del);
            List<Object[]> rows = new ArrayList<>();
            rows.add(new Object[]{DB.genLongId("t_bas_sysparameter"), consoleId, json});
            DB.executeBatch(DBRoute.base, "insert into t_bas_sysparameter (fid, fparamid, fdata) values (?, ?, ?)", rows);
        }
    }

    private static Long consoleId(String formId) {
        return DB.query(DBRoute.base, "select fid from t_bas_sysparaconsole where fformid = ?",
                new Object[]{formId}, rs -> rs.next() ? rs.getLong(1) : null);
    }

    /** 初始值只写入从未建立过参数控制台记录的表单 */
    private static void ensureSeeded() {
        if (seeded) {
            return;
        }
        synchronized (ParameterStore.class) {
            if (seeded) {
                return;
            }
            try (InputStream in = ParameterStore.class.getResourceAsStream(SEED_RESOURCE)) {
                if (in != null) {
                    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                            .replace("${host.baseUrl}", HostSettings.baseUrl());
                    JSONObject seeds = JSON.parseObject(text, Feature.OrderedField);
                    for (String formId : seeds.keySet()) {
                        if (consoleId(formId) == null) {
                            write(formId, seeds.getJSONObject(formId));
                            log.info("parameter seed written: " + formId);
                        }
                    }
                }
            } catch (IOException e) {
                log.error("read " + SEED_RESOURCE + " failed", e);
            }
            seeded = true;
        }
    }
}
