/*
 * Tests type detection by file header, where FileTypeUtil combines built-in presets with rows of
 * t_bas_filetype_magicnum, and the suffix-to-MIME lookup of FileContentTypeFactory. The @BeforeAll
 * step adds one header and one row whose type NULL cancels a preset, so it has to run before the
 * type tests. getFileRealName then uses the detected type to rename a file whose suffix does not
 * match its content.
 */
package kd.bos.web.actions.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostTestSupport;
import kd.bos.web.actions.FileContentTypeFactory;

/**
 * 按文件头识别真实类型（表 t_bas_filetype_magicnum 加预设），以及按后缀的 MIME。
 */
class FileTypeUtilTest extends HostTestSupport {

    /**
     * The standard eight-byte PNG file signature, detected as png without any row seeded in this
     * class.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};

    @BeforeAll
    static void magicNumbers() {
        // 表里的行在工具类初始化时读入：新增一个文件头，并以 NULL 去掉预设的 gif
        DB.executeBatch(new DBRoute("sys"), "insert into t_bas_filetype_magicnum (ffileheader, ffiletypes) values (?, ?)",
            Arrays.asList(new Object[] {"4B44584B", "kdx"}, new Object[] {"47494638", "NULL"}));
    }

    static BufferedInputStream in(byte[] bytes) {
        return new BufferedInputStream(new ByteArrayInputStream(bytes));
    }

    @Test
    void typeFromTableAndPresetsAndRenamedFile() throws IOException {
        assertEquals("kdx", FileTypeUtil.getFileType(in("KDXK-data".getBytes())));
        // With the gif preset cancelled, a GIF89a header matches nothing and getFileType gives
        // null rather than a type.
        assertNull(FileTypeUtil.getFileType(in("GIF89a...".getBytes())));
        assertEquals("png", FileTypeUtil.getFileType(in(PNG)));
        // 改了后缀的 png 还原真实后缀；全零文件头视为非法文件；未预设的后缀原样返回
        assertEquals("photo.png", FileTypeUtil.getFileRealName("photo.txt", in(PNG)));
        // Eight zero bytes turn both the base name and the suffix into errorfile, whatever the
        // original name was.
        assertEquals("errorfile.errorfile", FileTypeUtil.getFileRealName("a.jpg", in(new byte[8])));
        assertEquals("a.abc", FileTypeUtil.getFileRealName("a.abc", in(PNG)));
    }

    @Test
    void contentTypeBySuffix() {
        // The suffix is matched regardless of case, so PNG finds image/png.
        assertEquals(Optional.of("image/png"), FileContentTypeFactory.getFileContentTypeBySuffix("PNG"));
        assertEquals(Optional.of("application/pdf"), FileContentTypeFactory.getFileContentTypeBySuffix("docx"));
        // Unknown and blank suffixes give Optional.empty rather than null or an exception.
        assertEquals(Optional.empty(), FileContentTypeFactory.getFileContentTypeBySuffix("exe"));
        assertEquals(Optional.empty(), FileContentTypeFactory.getFileContentTypeBySuffix(" "));
    }
}
