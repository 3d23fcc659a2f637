/*
 * Wraps another FileService so that every stored file also gets an attachment record kept by an
 * AttachManageService. Uploads first build an AttachInfo per item, then store the bytes through
 * the target service, then save the records, then queue a background task that writes an MD5
 * identify and a byte size back to the bos_svc_attachment rows. Reads, downloads, previews,
 * existence checks and batch requests turn the caller's value into a stored path with getFilePath
 * before delegating. What an upload returns depends on isEnablePathMaping: plain storage paths,
 * attachment numbers, or numbers with the extension for image records.
 */
package kd.bos.service.attachment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import kd.bos.attachment.manage.AttachIdentify;
import kd.bos.attachment.manage.AttachInfo;
import kd.bos.attachment.manage.AttachManageService;
import kd.bos.attachment.manage.AttachmentManageUtils;
import kd.bos.attachment.manage.ImageManageService;
import kd.bos.cache.TempTransResult;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.input.CountingInputStream;
import org.apache.commons.io.output.DeferredFileOutputStream;

/**
 * 附件服务，失败时需要自行删除已上传的文件
 */
public class AttachFileService implements FileService {
	/**
	 * 计算摘要时内存缓存上限300M，超过则写入临时文件
	 */
	private int MAX_MEN_SIZE = 314572800;

	/**
	 * Does all byte storage and retrieval; every upload, download and preview ends up here.
	 */
	protected FileService targetService;
	/**
	 * Keeps the attachment records; whether it is an ImageManageService decides if returned
	 * numbers carry a file extension.
	 */
	protected AttachManageService attachManageService;
	private static final Log log = LogFactory.getLog(AttachFileService.class);
	/**
	 * Shared by all instances; isEnablePathMaping reads its path encryption flags.
	 */
	protected static IAttachmentService attachmentService = ServiceFactory.getService(IAttachmentService.class);

	static {
		// Runs once at class load so the system temp directory exists before anything writes temp
		// files there.
		File file = new File(System.getProperty("java.io.tmpdir"));
		if (!file.exists()) {
			file.mkdirs();
		}
	}
	/**
	 * Two worker threads run the digest tasks queued by computeMd54Save, so an upload returns
	 * before its digest is saved.
	 */
	private final static ThreadPool threadPool = ThreadPools.newFixedThreadPool("AttachFileService", 2);

	public static boolean enableAttachmentCenter() {
		return AttachmentManageUtils.enableAttachmentCenter();
	}

	public AttachFileService(FileService targetService, AttachManageService attachManageService) {
		super();
		this.targetService = targetService;
		this.attachManageService = attachManageService;
	}

	public FileService getTargetService() {
		return targetService;
	}

	@Override
	public String upload(FileItem fileItem) {
		FileItem[] fileItems = new FileItem[1];
		fileItems[0] = fileItem;
		List<String> attachNos = upload(fileItems);
		return attachNos.get(0);
	}

	@Override
	public List<String> upload(FileItem[] fileItems) {
		List<String> paths = null;
		List<String> attachPaths = null;
		List<AttachInfo> attachInfos = new ArrayList<>(fileItems.length);
		try {
			AttachInfo attachInfo;
			for (int i = 0; i < fileItems.length; i++) {
				FileItem fileItem = fileItems[i];
				attachInfo = createAttach(fileItem);
				attachInfos.add(attachInfo);
			}
			// The target returns one path per item in the same order, and the loop below pairs
			// them by index.
			paths = targetService.upload(fileItems);
			for (int i = 0; i < fileItems.length; i++) {
				attachInfos.get(i).setPath(paths.get(i));
				// 尺寸取已存文件的字节数，输入流的 available() 只报可不阻塞读到的字节
				attachInfos.get(i).setSize((int) targetService.getFileSize(paths.get(i)));
			}

			// The returned values are the attachment numbers, in input order; the digest task
			// matches them against the number field.
			attachPaths = attachManageService.saveAttach(attachInfos);
			// 计算摘要存储摘要
			computeMd54Save(fileItems, attachPaths);

		} catch (Throwable e) {
			// Paths stay null if the failure came before or during the target upload, so nothing
			// is deleted then; otherwise every stored file is deleted, and each delete failure is
			// only logged so the rest still run.
			if (paths != null) {
				/**
				 * 删除已上传的文件
				 */
				for (String path : paths) {
					try {
						targetService.delete(path);
					} catch (Exception ex) {
						log.error(ex);
					}
				}
			}
			throw new AttachFileException(e);
		} finally {
			// Runs on success and failure alike; the digest task does not need these streams
			// because it rereads the stored file by its number.
			for (FileItem fileItem : fileItems) {
				fileItem.close();
			}
		}
		// Extensions stay in input order so getReturnUpload can pair each with its number.
		List<String> fileExts = attachInfos.stream().map(AttachInfo::getExt).collect(Collectors.toList());
		return getReturnUpload(attachPaths, paths, fileExts);
	}

	@Override
	public List<TempTransResult> moveTempFile(List<FileItem> persistFileItems) {
		if (CollectionUtils.isNotEmpty(persistFileItems)) {
			List<AttachInfo> attachInfos = new ArrayList<>(persistFileItems.size());
			try {
				for (int i = 0; i < persistFileItems.size(); i++) {
					FileItem fileItem = persistFileItems.get(i);
					AttachInfo attachInfo = createAttach(fileItem);
					attachInfo.setPath(fileItem.getPath());
					attachInfos.add(attachInfo);
				}
				List<String> attachPaths = attachManageService.saveAttach(attachInfos);
				// 计算摘要存储摘要
				computeMd54Save(persistFileItems.toArray(new FileItem[0]), attachPaths);

			} catch (Throwable e) {
				throw new AttachFileException(e);
			}
		}
		return targetService.moveTempFile(persistFileItems);
	}

	/**
	 * 异步计算摘要并更新到数据库
	 *
	 * @param fileItems
	 * @param attachPaths
	 */
	private void computeMd54Save(FileItem[] fileItems, List<String> attachPaths) {
		// Index i pairs fileItems[i] with attachPaths[i]; only FileItemExt items that ask for a
		// digest are read, and all others keep their stored values.
		threadPool.execute(() -> {
			Map<String, String> attachNumber2md5Map = new HashMap<>(attachPaths.size());
			Map<String, Integer> attachNumber2SizeMap = new HashMap<>(attachPaths.size());
			for (int i = 0; i < attachPaths.size(); i++) {
				FileItem fileItem = fileItems[i];
				if (fileItem instanceof FileItemExt) {
					FileItemExt fileItemExt = (FileItemExt) fileItem;
					if (fileItemExt.isComputeDigest()) {
						// 计算摘要
						String path = attachPaths.get(i);
						// getInputStream maps the number to the stored path, so the digest covers
						// the bytes actually saved; the counting wrapper yields the size from the
						// same single read.
						try (CountingInputStream inputStream = new CountingInputStream(getInputStream(path))) {
							// 计算摘要
							String md5 = DigestUtils.md5Hex(inputStream);
							attachNumber2md5Map.put(path, md5);
							// 存储尺寸：计算摘要时读过的字节数
							attachNumber2SizeMap.put(path, inputStream.getCount());
						} catch (IOException e) {
							// An empty digest and no size entry mean this record keeps its
							// identify and its stored size.
							attachNumber2md5Map.put(path, "");
							log.error("计算文件摘要失败：", e);
						}
					}
				}
			}
			// Loads every record for the batch, including those with no new digest, so all of them
			// go through the loop below.
			QFilter qFilter = new QFilter("number", "in", attachPaths);
			QFilter[] qFilters = { qFilter };
			Map<Object, DynamicObject> attachMap =
					BusinessDataServiceHelper.loadFromCache("bos_svc_attachment", qFilters);
			List<DynamicObject> attachList = new ArrayList<>(attachMap.values());
			boolean needUpdateFlag = false;
			for (DynamicObject attachDyn : attachList) {
				String number = attachDyn.getString("number");
				if (StringUtils.isEmpty(number)) {
					continue;
				}
				String md5 = attachNumber2md5Map.get(number);
				Integer size = attachNumber2SizeMap.get(number);
				String identify = attachDyn.getString("identify");
				// Items with no measured size keep the size already on the record.
				if (size == null) {
					size = attachDyn.getInt("size");
				}
				// 设置size值
				attachDyn.set("size", size.longValue());
				// An identify already on the record is never overwritten.
				if (StringUtils.isNotEmpty(md5) && StringUtils.isEmpty(identify)) {
					// 设置摘要identify值
					attachDyn.set("identify", md5);
					needUpdateFlag = true;// 存在需要更新的摘要
				}
			}
			// The save runs only when at least one identify was set; size changes alone do not
			// trigger it.
			if (needUpdateFlag) {
				// 不更新最新修改时间
				OperateOption option = OperateOption.create();
				// Keeps the record's modification time as it was, since this is a background
				// metadata update.
				option.setVariableValue("updateModifyDate", "false");
				SaveServiceHelper.update(attachList.toArray(new DynamicObject[0]), option);
			}
		});
	}

	@Override
	public String compressPicUpload(FileItem fileItem, long capacity) {
		String path = null;
		String attachInfo = null;
		AttachInfo info = createAttach(fileItem);
		try {
			info.setSize(fileItem.getInputStream().available());
			path = targetService.compressPicUpload(fileItem, capacity);
			info.setPath(path);
			attachInfo = attachManageService.saveAttach(info);

		} catch (Throwable e) {
			try {
				if (StringUtils.isNotBlank(path)) {
					targetService.delete(path);
				}
			} catch (Exception ex) {
				log.error(ex);
			}
			throw new AttachFileException(e);
		} finally {
			fileItem.close();
		}
		return getReturnUpload(attachInfo, path, info.getExt());
	}

	@Override
	public void download(String path, OutputStream out, String userAgent) {
		// An unknown value is used as the stored path itself, so raw paths keep working alongside
		// attachment numbers.
		String attachPath = getFilePath(path);
		targetService.download(attachPath, out, userAgent);
	}

	@Override
	public void download(String path, HttpServletResponse servletResponse, String userAgent) {
		String attachPath = getFilePath(path);
		targetService.download(attachPath, servletResponse, userAgent);
	}

	@Override
	public Map<String, Object> download(String path, String userAgent, String ext) {
		String attachPath = getFilePath(path);
		return targetService.download(attachPath, userAgent, ext);
	}

	@Override
	public InputStream download(String path, Map<String, String> header, Map<String, String> resHeader) {
		String attachPath = getFilePath(path);
		return targetService.download(attachPath, header, resHeader);
	}

	@Override
	public InputStream getInputStream(String path) {
		String attachPath = getFilePath(path);
		return targetService.getInputStream(attachPath);
	}

	@Override
	public void delete(String path) {
		// The record is removed first; the stored file is deleted through the path the manager
		// returns, not the argument, and only when no other record still counts it.
		AttachIdentify attachIdentify = attachManageService.removeAttach(path);
		if (attachIdentify.getCount() <= 1) {
			// 只有一个附件关联时，才能删除实际文件
			targetService.delete(attachIdentify.getPath());
		}
	}

	@Override
	public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
		// Rewrites the request's URLs in place, so the caller's request object holds stored paths
		// afterwards.
		handBatchDownloadRequest(request);
		targetService.batchDownload(request, out, userAgent);
	}

	@Override
	public void batchDownload(BatchDownloadRequest request, HttpServletResponse servletResponse, String userAgent) {
		handBatchDownloadRequest(request);
		targetService.batchDownload(request, servletResponse, userAgent);
	}

	@Override
	public List<String> getForbiddenExtensions() {
		// Configuration values come straight from the target; no path translation applies to these
		// pass-throughs.
		return targetService.getForbiddenExtensions();
	}

	@Override
	public List<String> getAllowExtensions() {
		return targetService.getAllowExtensions();
	}

	@Override
	public int getMaxUploadSize() {
		return targetService.getMaxUploadSize();
	}

	@Override
	public String getTicket() {
		return targetService.getTicket();
	}

	@Override
	public boolean exists(String path) {
		String attachPath = getFilePath(path);
		return targetService.exists(attachPath);
	}

	@Override
	public Map<String, Object> preview(String fileName, String path, String userAgent) {
		String attachPath = getFilePath(path);
		return targetService.preview(fileName, attachPath, userAgent);
	}

	@Override
	public void removePreview(String id) {
		// Preview ids go through the same number-to-path mapping as downloads.
		id = getFilePath(id);
		targetService.removePreview(id);
	}

	@Override
	public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn) {
		String attachPath = getFilePath(path);
		return targetService.previewFromCache(fileName, attachPath, userAgent, cacheIn);
	}

	@Override
	public Map<String, Object> previewWPS(String fileName, String path, String userAgent,
			Map<String, String> config) {
		String attachPath = getFilePath(path);
		return targetService.previewWPS(fileName, attachPath, userAgent, config);
	}

	@Override
	public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn,
			Map<String, String> config) {
		path = getFilePath(path);
		return targetService.previewFromCacheWPS(fileName, path, userAgent, cacheIn, config);
	}

	@Override
	public void deletePreviewCacheWps(String url, Map<String, String> config) {
		url = getFilePath(url);
		targetService.deletePreviewCacheWps(url, config);
	}

	/**
	 * Not part of the interface; it does the same as deletePreviewCacheWps, translating the path
	 * and then asking the target to drop its WPS preview cache.
	 */
	public void deletePreviewWps(String path, Map<String, String> config) {
		path = getFilePath(path);
		targetService.deletePreviewCacheWps(path, config);
	}

	/**
	 * The extension is everything after the last dot of the path: "docs/report.pdf" gives "pdf",
	 * while a path with no dot such as "readme" gives the whole path. Identify starts as a single
	 * space until the digest task fills it. Items that are not FileItemExt get the Unknown source
	 * and no org id.
	 */
	private AttachInfo createAttach(FileItem fileItem) {
		AttachInfo attachInfo = new AttachInfo();
		String path = fileItem.getPath();
		String fileExt = path.substring(path.lastIndexOf(".") + 1);
		attachInfo.setName(fileItem.getFileName());
		attachInfo.setExt(fileExt);
		attachInfo.setPath(fileItem.getPath());
		attachInfo.setBizAppId(fileItem.getAppId());
		attachInfo.setIdentify(" ");
		if (fileItem instanceof FileItemExt) {
			FileItemExt fileItemExt = (FileItemExt) fileItem;
			attachInfo.setSource(fileItemExt.getSource().getCode());
			attachInfo.setOrgId(fileItemExt.getOrgId());
		} else {
			attachInfo.setSource(FileSource.Unknown.getCode());
		}
		return attachInfo;
	}

	/**
	 * A null lookup means the value is not a known attachment number, so it passes through
	 * unchanged.
	 */
	private String getFilePath(String path) {
		String attachPath = attachManageService.getAttachPath(path);
		if (attachPath == null) {
			attachPath = path;
		}
		return attachPath;
	}

	/**
	 * True only when the target has an extension that is either a FilePathService, then the
	 * general encryption flag decides, or the image path service matched by class name, then the
	 * image flag decides; every other case is false.
	 */
	private boolean isEnablePathMaping() {
		FileServiceExt fileServiceExt = targetService.getFileServiceExt();
		if (fileServiceExt == null) {
			return false;
		}
		if (fileServiceExt instanceof FilePathService) {
			return attachmentService.isEncrptyPath();
		}
		if ("kd.bos.service.image.ImageFilePathService".equals(fileServiceExt.getClass().getName())) {
			return attachmentService.isImageEncrptyPath();
		}
		return false;
	}

	/**
	 * Same rule as the list version for a single upload.
	 */
	private String getReturnUpload(String attachNo, String attachPath, String fileExt) {
		if (!isEnablePathMaping()) {
			return attachPath;
		}
		if (attachManageService instanceof ImageManageService) {
			return attachNo + "." + fileExt;
		}
		return attachNo;
	}

	/**
	 * 图片附件返回编号时需要加文件后缀
	 *
	 * @param attachNos
	 * @param attachPaths
	 * @param fileExts
	 * @return
	 */
	private List<String> getReturnUpload(List<String> attachNos, List<String> attachPaths, List<String> fileExts) {
		// With mapping off the caller gets the storage paths; with an image manager, number
		// "12345" and extension "png" give "12345.png".
		if (!isEnablePathMaping()) {
			return attachPaths;
		}
		if (attachManageService instanceof ImageManageService) {
			List<String> returnUpload = new ArrayList<>(attachNos.size());
			for (int i = 0; i < attachNos.size();i++) {
				returnUpload.add(attachNos.get(i) + "." + fileExts.get(i));
			}
			return returnUpload;
		}
		return attachNos;
	}

	private DigestResult computeDigest(FileItem fileItem) throws IOException {
		InputStream inputStream = fileItem.getInputStream();
		String digest;
		if (inputStream.markSupported()) {
			inputStream.mark(Integer.MAX_VALUE);
			digest = DigestUtils.md5Hex(inputStream);
			inputStream.reset();
		} else {
			MessageDigest messageDigest = DigestUtils.getMd5Digest();
			byte[] buffer = new byte[1024];
			int len;
			DeferredFileOutputStream deferredFileOutputStream = new DeferredFileOutputStream(MAX_MEN_SIZE,
					getTempFile());
			while ((len = inputStream.read(buffer)) > -1) {
				messageDigest.update(buffer, 0, len);
				deferredFileOutputStream.write(buffer, 0, len);
			}
			deferredFileOutputStream.flush();
			fileItem.close();
			if (deferredFileOutputStream.isInMemory()) {
				fileItem = copyFileItem(fileItem, new ByteArrayInputStream(deferredFileOutputStream.getData()));
			} else {
				fileItem = copyFileItem(fileItem, new FileInputStream(deferredFileOutputStream.getFile()));
				fileItem.setTempFiles(new File[] { deferredFileOutputStream.getFile() });
			}
			digest = Hex.encodeHexString(messageDigest.digest());
			deferredFileOutputStream.close();
		}
		return new DigestResult(digest, fileItem);
	}

	private FileItem copyFileItem(FileItem fileItem, InputStream inputStream) {
		FileItem copy = null;
		if (fileItem instanceof FileItemExt) {
			copy = new FileItemExt(fileItem.getFileName(), fileItem.getPath(), inputStream);
			FileItemExt fileItemExt = (FileItemExt) fileItem;
			((FileItemExt) copy).setComputeDigest(fileItemExt.isComputeDigest());
			((FileItemExt) copy).setSource(fileItemExt.getSource());
			((FileItemExt) copy).setOrgId(fileItemExt.getOrgId());
		} else {
			copy = new FileItem(fileItem.getFileName(), fileItem.getPath(), inputStream);
		}
		copy.setCreateNewFileWhenExists(fileItem.isCreateNewFileWhenExists());
		copy.setAppId(fileItem.getAppId());
		copy.setFId(fileItem.getFId());
		copy.setType(fileItem.getType());
		copy.setPageId(fileItem.getPageId());
		return copy;
	}

	private static class DigestResult {
		private String digest;
		private FileItem fileItem;

		public DigestResult(String digest, FileItem fileItem) {
			super();
			this.digest = digest;
			this.fileItem = fileItem;
		}

		public String getDigest() {
			return digest;
		}

		public FileItem getFileItem() {
			return fileItem;
		}

	}

	private static File getTempFile() {
		String tempFileName = String.format("updigest_%s.tmp", UUID.randomUUID().toString().replace("-", ""));
		return new File(System.getProperty("java.io.tmpdir"), tempFileName);
	}

	private void handBatchDownloadRequest(BatchDownloadRequest request) {
		// Any exception is logged and swallowed, so the download still runs with whatever URLs
		// were already rewritten.
		try {
			BatchDownloadRequest.Dir[] dirs = request.getDirs();
			BatchDownloadRequest.File[] files = request.getFiles();
			handBatchDirs(dirs);
			handBatchFiles(files);
		} catch (Exception e) {
			log.error(e);
		}
	}

	private void handBatchDirs(BatchDownloadRequest.Dir[] dirs) {
		// Null or empty arrays end the recursion.
		if (dirs == null || dirs.length < 1) {
			return;
		}
		for (BatchDownloadRequest.Dir dir : dirs) {
			if (dir == null) {
				continue;
			}
			BatchDownloadRequest.Dir[] childDirs = dir.getDirs();
			BatchDownloadRequest.File[] files = dir.getFiles();
			// Files at this level are rewritten before its child directories, depth first; null
			// entries are skipped.
			handBatchFiles(files);
			handBatchDirs(childDirs);
		}
	}

	private void handBatchFiles(BatchDownloadRequest.File[] files) {
		if (files == null || files.length < 1) {
			return;
		}
		for (BatchDownloadRequest.File file : files) {
			if (file == null) {
				continue;
			}
			String path = file.getUrl();
			// Each URL is replaced by its stored path, or left as it is when getFilePath finds no
			// mapping.
			String realFilePath = getFilePath(path);
			file.setUrl(realFilePath);
		}
	}
}
