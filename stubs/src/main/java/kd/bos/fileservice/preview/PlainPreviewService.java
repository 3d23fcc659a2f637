// 平台替身：平实的预览渲染器：原样可看的文件（图片、pdf、txt）原样给出，其余答“不支持预览”；不做格式转换。
package kd.bos.fileservice.preview;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.utils.ExceptionUtil;
import kd.bos.fileservice.utils.FileUtil;

import org.apache.commons.io.IOUtils;

public class PlainPreviewService implements PreviewService {

    private FileService fileService;

    @Override
    public void init(FileService fileService) {
        this.fileService = fileService;
    }

    @Override
    public Map<String, Object> preview(String fileName, String path, String userAgent) {
        return render(fileName, () -> fileService.getInputStream(path));
    }

    @Override
    public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn) {
        return render(fileName, () -> cacheIn);
    }

    @Override
    public Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config) {
        return preview(fileName, path, userAgent);
    }

    @Override
    public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn,
            Map<String, String> config) {
        return previewFromCache(fileName, path, userAgent, cacheIn);
    }

    /** 不做转换，也就没有转换结果要删 */
    @Override
    public void removePreview(String path) {
    }

    @Override
    public void deletePreviewCacheWps(String path, Map<String, String> config) {
    }

    @Override
    public void deletePreviewWps(String path, Map<String, String> config) {
    }

    private Map<String, Object> render(String fileName, Supplier<InputStream> source) {
        Map<String, Object> result = new HashMap<>();
        String ext = fileName == null || fileName.lastIndexOf('.') < 0 ? ""
                : fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
        if (!FileUtil.AS_IS_EXTS.contains(ext)) {
            String msg = "文件类型不支持预览：" + (ext.isEmpty() ? String.valueOf(fileName) : "." + ext);
            result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
            result.put(PreviewParams.DESCRIPTION.getEnumName(), msg);
            result.put(PreviewParams.RESULT.getEnumName(), ExceptionUtil.setErrorInfo(msg));
            return result;
        }
        InputStream in = source.get();
        if ("txt".equals(ext)) {
            byte[] data;
            try (InputStream src = in) {
                data = IOUtils.toByteArray(src);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            result.put(PreviewParams.CHARSET.getEnumName(), detectCharset(data));
            in = new ByteArrayInputStream(data);
        }
        result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.NOT_NEED_CHANGE.getEnumName());
        result.put(PreviewParams.RESULT.getEnumName(), in);
        return result;
    }

    /** 按 BOM 判断 UTF-16LE/UTF-16BE/UTF-8；无 BOM 时能按 UTF-8 解就是 UTF-8，否则 GBK */
    private static String detectCharset(byte[] data) {
        if (data.length >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xfe) {
            return "UTF-16LE";
        }
        if (data.length >= 2 && (data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xff) {
            return "UTF-16BE";
        }
        try {
            StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(data));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            return "GBK";
        }
    }
}
