/*
 * Carries the outcome of a file security check: a pass or fail flag, a message for the user and,
 * for forbidden file types, the real file name. Static factories build each outcome. Most refusals
 * load a localized message from the bos-attachment resources and fill its placeholders with
 * String.format, while forbidTypeRefuse leaves the message empty and carries only the file name.
 */
package kd.bos.file.security;

import kd.bos.dataentity.resource.ResManager;

/**
 * 存取文件检测结果
 */
public class FileCheckResult {
	/**
	 * 校验结果，是否校验通过
	 */
	private boolean checkReuslt;
	/**
	 * 错误信息
	 */
	private String errorMsg;
	/**
	 * 文件真实名称
	 */
	private String realFileName;

	/**
	 * Leaves realFileName null, unlike the factories that use the three-argument form, which set
	 * it to an empty string.
	 */
	public FileCheckResult(boolean checkReuslt, String errorMsg) {
		this.checkReuslt = checkReuslt;
		this.errorMsg = errorMsg;
	}

	public FileCheckResult(boolean checkReuslt, String errorMsg, String realFileName) {
		this.checkReuslt = checkReuslt;
		this.errorMsg = errorMsg;
		this.realFileName = realFileName;
	}

	/**
	 * 常规校验通过
	 */
	public static FileCheckResult pass() {
		return new FileCheckResult(true, "", "");
	}

	/**
	 * 常规校验拒绝
	 */
	public static FileCheckResult refuse(String errMsg) {
		return new FileCheckResult(false, errMsg, "");
	}

	/**
	 * 禁用文件
	 */
	public static FileCheckResult forbidTypeRefuse(String realFileName) {
		// The message is empty here, so only realFileName tells which file was forbidden.
		return new FileCheckResult(false, "", realFileName);
	}

	/**
	 * 通用拒绝
	 */
	public static FileCheckResult commonRefuse() {
		String errMsg = ResManager.loadKDString("上传失败，文件中存在恶意信息，安全校验不通过。", "FileChecker_0", "bos-attachment");
		return new FileCheckResult(false, errMsg);
	}

	/**
	 * 压缩包内文件内容为空，拒绝上传
	 */
	public static FileCheckResult zipEmptyFileRefuse(String zipSubFileName) {
		String errMsg = ResManager.loadKDString("%s文件内容为空，不允许上传。", "FileChecker_5", "bos-attachment");
		// The template has a single %s, so a sub-file named a.txt puts a.txt at the start of the
		// message.
		errMsg = String.format(errMsg, zipSubFileName);
		return new FileCheckResult(false, errMsg);
	}

	/**
	 * 校验到压缩包的文件在黑名单内不允许上传
	 */
	public static FileCheckResult zipSubFileRefuse(String zipFileName, String forbidFileName) {
		String errMsg = ResManager.loadKDString("%1$s压缩包内的%2$s文件在系统配置的黑名单范围内，不支持上传。", "FileChecker_3",
				"bos-attachment");
		// Positional %1$s and %2$s put the archive name first and the forbidden entry second,
		// whatever order a translated template uses them in.
		errMsg = String.format(errMsg, zipFileName, forbidFileName);
		return new FileCheckResult(false, errMsg);
	}

	/**
	 * 压缩包压缩比例超限，拒绝上传
	 */
	public static FileCheckResult boomZipFileRefuse() {
		// The text contains 100% but never goes through String.format, so the percent sign is not
		// read as a format specifier.
		String errMsg = ResManager.loadKDString("上传失败，压缩包的压缩比例不能超过100%。", "FileChecker_1", "bos-attachment");
		return new FileCheckResult(false, errMsg);
	}

	public boolean isCheckReuslt() {
		return checkReuslt;
	}

	public void setCheckReuslt(boolean checkReuslt) {
		this.checkReuslt = checkReuslt;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getRealFileName() {
		return realFileName;
	}

	public void setRealFileName(String realFileName) {
		this.realFileName = realFileName;
	}
}
