/*
 * Grants permission items to holders of certain applications during an upgrade step: it builds
 * three grant entries and hands them to PermissionServiceHelper.appendPermItemAuthByAppUpgrade,
 * then turns the returned PermResult into an UpgradeResult. A non-ok PermResult gives a failed
 * result that carries the PermResult text. Any exception is logged and rethrown as a KDException
 * rather than returned.
 */
package kd.bos.upgradeservice;

import java.util.Arrays;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 为具有某个应用权限的所有用户授予bos-attachment日志菜单，与bos-ctrakernel添加水印。
 */
public class AttachmentLogAndWaterMarkUpgradeServiceImpl implements IUpgradeService {

	private static final Log logger = LogFactory.getLog(AttachmentLogAndWaterMarkUpgradeServiceImpl.class);
	/**
	 * One shared admin entry id array from PermApiConst, placed as the fourth element of every
	 * grant entry built below.
	 */
	private static Long[] adminEntryIds = { PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID};
	
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

		UpgradeResult result = new UpgradeResult();
		try {
			StringBuilder noPermProcessInfo = new StringBuilder();
			// All three entries from noPermItemForm are granted in a single call, and success
			// depends only on isOk of the returned PermResult.
			PermResult upgradeByAppPermResult = PermissionServiceHelper.appendPermItemAuthByAppUpgrade(noPermItemForm(), noPermProcessInfo);
			
			if(upgradeByAppPermResult.isOk()) {
				// 升级成功
				result.setSuccess(true);
			}else {
				// 升级失败
				result.setSuccess(false);
				result.setErrorInfo(String.format("appendPermItemAuthByAppUpgrade info:%s",upgradeByAppPermResult));
			}
		} catch (Exception e) {
			result.setErrorInfo(e.getMessage());
			result.setLog(e.getMessage());
			result.setSuccess(false);
			logger.error("AttachmentLogAndWaterMarkUpgradeService error", e);
			// The caller receives this exception with error code "fail" and the original cause,
			// not the result object.
			throw new KDException(e, new ErrorCode("fail", "AttachmentLogAndWaterMarkUpgradeService error"), new Object[0]);
		}
		logger.info("AttachmentLogAndWaterMarkUpgradeService end");
		return result;
	}

	private List<Object[]> noPermItemForm(){
		String sysAppId = "18XSXYEL8//U";       // bos-attachment附件2.0
		String ctsAppId = "18XR3MJ0W0ET"; // bos-ctrakernel内容管理应用核
		
		// Each entry keeps a fixed position order: app id array, form id, permission item code,
		// admin entry ids.
		Object[] attachmentLogArr = new Object[] { 
				new String[] {sysAppId}, 		// 应用ID
				"bos_attachment_oplog", 		// 表单ID
				"47150e89000000ac", 			// 功能点编码
				adminEntryIds // 授权用户的adminEntryId
		};

		Object[] watermarkArr = new Object[] { 
				new String[] {ctsAppId}, 		// 应用ID
				"bos_watermark", 				// 表单ID
				"47150e89000000ac", 			// 功能点编码
				adminEntryIds // 授权用户的adminEntryId
		};
		
		// Same app and form as the previous entry but with a second permission item code, so the
		// watermark form receives two grants.
		Object[] watermarkDeleteArr = new Object[] { 
				new String[] {ctsAppId}, 		// 应用ID
				"bos_watermark", 				// 表单ID
				"4715e1f1000000ac", 			// 功能点编码
				adminEntryIds // 授权用户的adminEntryId
		};
		
		return Arrays.asList(attachmentLogArr, watermarkArr, watermarkDeleteArr);
	}
	
}
