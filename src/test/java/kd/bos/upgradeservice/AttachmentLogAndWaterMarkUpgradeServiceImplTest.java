/*
 * Runs the AttachmentLogAndWaterMarkUpgradeService step through DispatchServiceHelper and compares
 * the permission items it grants, as recorded by HostPermission, with the expected list. A second
 * run refuses one item through host.deny and checks that the step reports failure naming that
 * item.
 */
package kd.bos.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostPermission;
import kd.bos.host.HostTestSupport;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.web.DispatchServiceHelper;

/**
 * 升级步骤为附件日志与水印授予功能权限。
 */
class AttachmentLogAndWaterMarkUpgradeServiceImplTest extends HostTestSupport {

    /**
     * Calls afterExecuteSqlWithResult with fixed arguments and casts the result to UpgradeResult.
     */
    static UpgradeResult upgrade() {
        return (UpgradeResult) DispatchServiceHelper.invokeBOSService("AttachmentLogAndWaterMarkUpgradeService",
            "afterExecuteSqlWithResult", "1.0", "1", "sys", "upgrade.sql");
    }

    @Test
    void grantsThePermissionItemsOrReportsTheRefusal() {
        assertTrue(upgrade().isSuccess());
        assertEquals(List.of("[18XSXYEL8//U]/bos_attachment_oplog/47150e89000000ac/[1]",
            "[18XR3MJ0W0ET]/bos_watermark/47150e89000000ac/[1]", "[18XR3MJ0W0ET]/bos_watermark/4715e1f1000000ac/[1]"),
            HostPermission.grants());

        // Denying only the last item of the list makes the whole step fail, and its error info
        // names that item.
        System.setProperty("host.deny", "4715e1f1000000ac");
        UpgradeResult refused = upgrade();
        // Cleared before the assertions, so that a failing assertion does not leave the refusal
        // set for later tests.
        System.clearProperty("host.deny");
        assertFalse(refused.isSuccess());
        assertEquals("appendPermItemAuthByAppUpgrade info:PermResult{ok=false, msg=refused: "
            + "[18XR3MJ0W0ET]/bos_watermark/4715e1f1000000ac/[1]}", refused.getErrorInfo());
    }
}
