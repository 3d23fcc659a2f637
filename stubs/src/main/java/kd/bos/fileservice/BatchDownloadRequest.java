// 平台替身：批量下载请求：压缩包名，根下的文件与子目录（目录里再有文件与子目录）。
package kd.bos.fileservice;

public class BatchDownloadRequest {

    private final String fileName;
    private File[] files;
    private Dir[] dirs;

    public BatchDownloadRequest(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public File[] getFiles() {
        return files;
    }

    public void setFiles(File[] files) {
        this.files = files;
    }

    public Dir[] getDirs() {
        return dirs;
    }

    public void setDirs(Dir[] dirs) {
        this.dirs = dirs;
    }

    public static class File {
        private final String name;
        private String url;

        /** name：压缩包里的文件名；url：文件服务里的路径 */
        public File(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    public static class Dir {
        private final String name;
        private File[] files;
        private Dir[] dirs;

        public Dir(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public File[] getFiles() {
            return files;
        }

        public void setFiles(File[] files) {
            this.files = files;
        }

        public Dir[] getDirs() {
            return dirs;
        }
    }
}
