/*
 * Checks that files saved to the temporary file cache pass the file-security check when the
 * excelsecurity switch of bos_filesecurityparam is on. saveAsUrl refuses one CSV with a
 * KDException. It stores another CSV, whose bytes read back unchanged through the returned URL.
 */
package kd.bos.service.attachment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.exception.KDException;
import kd.bos.host.HostTestSupport;
import kd.bos.param.ParameterStore;

/**
 * 存入临时文件缓存的文件经模块的扩展做安全校验。
 */
class TempFileExtensionImplTest extends HostTestSupport {

    @Test
    void tempCacheRefusesUnsafeFileAndKeepsSafeOne() throws IOException {
        // Saved first so that both saveAsUrl calls below run with the check switched on.
        ParameterStore.save("bos_filesecurityparam", Collections.singletonMap("excelsecurity", true));
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The second cell starts with "=", while the good content below holds only plain values.
        // Only this file is expected to be refused, with error code CHECK_FILE_ERROR.
        byte[] bad = "a,=cmd|' /C calc'!A0\n".getBytes(StandardCharsets.UTF_8);
        KDException e = assertThrows(KDException.class, () -> cache.saveAsUrl("bad.csv", bad, 60));
        assertEquals("CHECK_FILE_ERROR", e.getErrorCode().getCode());

        byte[] good = "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8);
        String url = cache.saveAsUrl("good.csv", good, 60);
        assertArrayEquals(good, cache.getInputStream(url).readAllBytes());
    }
}
