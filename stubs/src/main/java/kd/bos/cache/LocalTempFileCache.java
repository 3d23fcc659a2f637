// 平台替身：临时文件缓存的实现：文件存在数据目录 tempfile/ 下，按秒过期，地址为 tempfile/download.do?configKey=..&id=..。
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.cache.tempfile.TempFileExtension;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.HostSettings;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

class LocalTempFileCache implements TempFileCache, TempFileCacheDownloadable {

    private static final Log log = LogFactory.getLog(LocalTempFileCache.class);

    /** 平台按此类名加载临时文件扩展（模块提供） */
    private static final String EXTENSION_CLASS = "kd.bos.service.attachment.TempFileExtensionImpl";
    static final String CONFIG_KEY = "tempfile";
    private static final String URL_PREFIX = "tempfile/download.do?configKey=";
    private static final Pattern ID_PARAM = Pattern.compile("[?&]id=([^&#]+)");
    private static final Pattern CONFIG_KEY_PARAM = Pattern.compile("[?&]configKey=([^&#]+)");

    private static final class Entry {
        final String fileName;
        final File file;
        final long expireAt;

        Entry(String fileName, File file, long expireAt) {
            this.fileName = fileName;
            this.file = file;
            this.expireAt = expireAt;
        }

        boolean alive() {
            return System.currentTimeMillis() < expireAt && file.isFile();
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final File dir;
    private volatile TempFileExtension extension;
    private volatile boolean extensionLoaded;

    LocalTempFileCache() {
        dir = new File(HostSettings.dataDir(), "tempfile");
        dir.mkdirs();
    }

    private TempFileExtension extension() {
        if (!extensionLoaded) {
            synchronized (this) {
                if (!extensionLoaded) {
                    try {
                        extension = (TempFileExtension) Class.forName(EXTENSION_CLASS).getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("cannot create " + EXTENSION_CLASS, e);
                    }
                    extensionLoaded = true;
                }
            }
        }
        return extension;
    }

    @Override
    public String saveAsUrl(String fileName, byte[] data, int timeout) {
        TempFileExtension ext = extension();
        if (ext != null) {
            data = ext.checkFile(data, fileName);
        }
        return store(fileName, new ByteArrayInputStream(data), timeout);
    }

    @Override
    public String saveAsUrl(String fileName, InputStream in, int timeout) {
        TempFileExtension ext = extension();
        if (ext != null) {
            in = ext.checkFile(in, fileName);
        }
        return store(fileName, in, timeout);
    }

    @Override
    public String saveAsFullUrl(String fileName, InputStream in, int timeout) {
        return HostSettings.baseUrl() + "/" + saveAsUrl(fileName, in, timeout);
    }

    private String store(String fileName, InputStream in, int timeoutSeconds) {
        purgeExpired();
        String id = UUID.randomUUID().toString().replace("-", "");
        File file = new File(dir, id);
        try (InputStream src = in) {
            Files.copy(src, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            file.delete();
            throw new UncheckedIOException("temp file cache: cannot store " + fileName, e);
        }
        entries.put(id, new Entry(fileName, file, System.currentTimeMillis() + timeoutSeconds * 1000L));
        // 文件信息（uid、name、size）与临时文件同时过期，供按临时文件地址取信息的地方（如 WPS 预览）读取
        Map<String, Object> info = new HashMap<>(4);
        info.put("uid", id);
        info.put("name", fileName);
        info.put("size", file.length());
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("FILEINFO", null)
            .put("FileInfo:" + id, SerializationUtils.toJsonString(info), timeoutSeconds);
        log.debug("temp file " + fileName + " stored as " + id + " for " + timeoutSeconds + "s");
        return URL_PREFIX + CONFIG_KEY + "&id=" + id;
    }

    private void purgeExpired() {
        for (Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator(); it.hasNext();) {
            Entry entry = it.next().getValue();
            if (!entry.alive()) {
                it.remove();
                entry.file.delete();
            }
        }
    }

    private Entry lookup(String configKey, String id) {
        if (id == null || !CONFIG_KEY.equals(configKey)) {
            return null;
        }
        TempFileExtension ext = extension();
        if (ext != null) {
            id = ext.checkAsId(id, true);
        }
        Entry entry = entries.get(id);
        if (entry == null) {
            return null;
        }
        if (!entry.alive()) {
            entries.remove(id);
            entry.file.delete();
            return null;
        }
        return entry;
    }

    private Entry lookup(String url) {
        if (url == null) {
            return null;
        }
        return lookup(param(CONFIG_KEY_PARAM, url), param(ID_PARAM, url));
    }

    private static String param(Pattern pattern, String url) {
        Matcher m = pattern.matcher(url);
        return m.find() ? m.group(1) : null;
    }

    @Override
    public boolean exists(String url) {
        return lookup(url) != null;
    }

    @Override
    public InputStream getInputStream(String url) {
        Entry entry = lookup(url);
        return entry == null ? null : open(entry);
    }

    private static InputStream open(Entry entry) {
        try {
            return new FileInputStream(entry.file);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Content download(HttpServletRequest request) {
        return get(request.getParameter("configKey"), request.getParameter("id"));
    }

    @Override
    public Content get(String configKey, String id) {
        final Entry entry = lookup(configKey, id);
        if (entry == null) {
            return null;
        }
        return new Content() {
            public String getFilename() {
                return entry.fileName;
            }

            public InputStream getInputStream() {
                return open(entry);
            }
        };
    }
}
