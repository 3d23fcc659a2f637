/*
 * Maps a file suffix to a MIME content type using a fixed table built once when the class loads.
 * The static block fills a list of suffix/type pairs and collects it into a map keyed by suffix.
 * getFileContentTypeBySuffix then lowercases the caller's suffix and looks it up, returning an
 * empty Optional for a blank or unknown suffix.
 */
package kd.bos.web.actions;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;

/**
 * FileContentTypeFactory
 *
 */
public class FileContentTypeFactory {

    static {
        // Every suffix added here must be lowercase and unique, because lookups lowercase the
        // input and the collector below rejects duplicates.
        List<FileContentType> fileContentTypes = new LinkedList<>();
        // 图片
        fileContentTypes.add(new FileContentType("jpg", "image/jpeg"));
        fileContentTypes.add(new FileContentType("jpeg", "image/jpeg"));
        fileContentTypes.add(new FileContentType("jpe", "image/jpeg"));
        fileContentTypes.add(new FileContentType("jfif", "image/jpeg"));
        fileContentTypes.add(new FileContentType("gif", "image/gif"));
        fileContentTypes.add(new FileContentType("bmp", "image/bmp"));
        fileContentTypes.add(new FileContentType("dib", "image/bmp"));
        fileContentTypes.add(new FileContentType("png", "image/png"));
        fileContentTypes.add(new FileContentType("rle", "image/rle"));
        fileContentTypes.add(new FileContentType("emf", "image/x-emf"));
        fileContentTypes.add(new FileContentType("pcx", "image/x-pcx"));
        fileContentTypes.add(new FileContentType("dcx", "application/x-dcx"));
        fileContentTypes.add(new FileContentType("pic", "image/pict"));
        fileContentTypes.add(new FileContentType("tga", "image/x-tga"));
        fileContentTypes.add(new FileContentType("tif", "image/tiff"));
        fileContentTypes.add(new FileContentType("wmf", "image/x-wmf"));
        // pdf
        fileContentTypes.add(new FileContentType("pdf", "application/pdf"));
        // ppt
        fileContentTypes.add(new FileContentType("pptx", "application/pdf"));
        fileContentTypes.add(new FileContentType("ppt", "application/pdf"));
        // doc
        fileContentTypes.add(new FileContentType("doc", "application/pdf"));
        fileContentTypes.add(new FileContentType("docx", "application/pdf"));
        //txt
        fileContentTypes.add(new FileContentType("txt", "text/plain"));
        // Collectors.toMap throws IllegalStateException on a duplicate key, which would make class
        // initialization fail; the map field has no initializer, so nothing overwrites this
        // assignment after the block runs.
        fileContentTypesAboutSuffix = fileContentTypes.stream()
                .collect(Collectors.toMap(FileContentType::getFileSuffix, fileContentType -> fileContentType));
    }

    /**
     * fileContentTypesAboutSuffix
     */
    private static Map<String, FileContentType> fileContentTypesAboutSuffix;

    /**
     * Only static access; the class is never instantiated.
     */
    private FileContentTypeFactory() {
    }

    /**
     * Gets file content type by suffix.
     *
     * @param fileSuffix the file suffix
     * @return the file content type by suffix
     */
    public static Optional<String> getFileContentTypeBySuffix(String fileSuffix) {
        // Null, empty and whitespace-only suffixes return empty without touching the map.
        if (StringUtils.isBlank(fileSuffix)) {
            return Optional.empty();
        }
        //全部转为小写
        fileSuffix = fileSuffix.toLowerCase();
        // Keys have no leading dot: "PNG" becomes "png" and yields image/png, while ".png" finds
        // nothing.
        FileContentType fileContentType = fileContentTypesAboutSuffix.get(fileSuffix);
        if (fileContentType != null) {
            return Optional.of(fileContentType.getContentType());
        }
        return Optional.empty();
    }

    /**
     * FileContentType
     */
    static class FileContentType {
        /**
         * the file suffix
         */
        private String fileSuffix;
        /**
         * the content type
         */
        private String contentType;

        /**
         * Plain holder of one suffix and its content type; the class offers no setters, so entries
         * do not change after the table is built.
         */
        public FileContentType(String fileSuffix, String contentType) {
            this.fileSuffix = fileSuffix;
            this.contentType = contentType;
        }

        /**
         * get file suffix
         *
         * @return the file suffix
         */
        public String getFileSuffix() {
            return fileSuffix;
        }

        /**
         * get content type
         *
         * @return the content type
         */
        public String getContentType() {
            return contentType;
        }
    }
}
