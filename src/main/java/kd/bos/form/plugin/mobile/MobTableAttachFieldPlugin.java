/*
 * Prepares a mobile attachment field from parameters passed by the caller. afterCreateNewData
 * reads attIds and lock, then reconfigures the attachmentfield control through
 * updateControlMetadata. It next loads the ids as the field value and disables the field when lock
 * is true.
 */
package kd.bos.form.plugin.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MobTableAttachFieldPlugin extends AbstractFormPlugin {

	private final static String ATTFIELDKEY ="attachmentfield";

	@Override
	public void afterCreateNewData(EventObject e) {
		//step1 获取动态表单传入数据
		Map<String,Object> customParams =  this.getView().getFormShowParameter().getCustomParams();
		List<Long> attIds = (List<Long>)customParams.get("attIds");
		// A missing lock parameter parses as "false", so the field stays editable.
		boolean lock = Boolean.parseBoolean(customParams.get("lock")!=null?customParams.get("lock").toString():"false");
		//step2 更新配置信息
		updateControlMetadata(customParams);
		//step3 更新数据
		this.getModel().setValue(ATTFIELDKEY,attIds.toArray());
		//step4 控制是否编辑
		this.getView().setEnable(!lock,ATTFIELDKEY);
	}

	private void updateControlMetadata(Map<String,Object> customParams){
		Map<String,Object> meta = new HashMap<>(16);
		// maxAtmCount must be present because toString is called on it. A value whose text is "0"
		// is left out of the metadata.
		if(!"0".equals(customParams.get("maxAtmCount").toString())){
			meta.put("maxatmcount",customParams.get("maxAtmCount"));
		}
		int maxAtmSize = (Integer)customParams.get("maxAtmSize");
		// maxAtmSize must be a non-null Integer. 0 and 20 are skipped, so 50 is sent as
		// maxatmsize=50 while 20 sends nothing.
		if(maxAtmSize != 0 && maxAtmSize != 20){
			meta.put("maxatmsize",maxAtmSize);
		}
		meta.put("sct",Boolean.TRUE);
		meta.put("scd",Boolean.TRUE);
		meta.put("smk",Boolean.TRUE);
		if(StringUtils.isNotBlank(customParams.get("extendName"))){
			meta.put("ext",customParams.get("extendName"));
		}
		meta.put("sortField",customParams.get("sortField"));
		meta.put("sortType", customParams.get("sortType"));
		meta.put("checkDuplicateFileName", customParams.get("checkDuplicateFileName"));
		Map<String,Object> item = new HashMap<>();
		// The settings map is nested under the key item before it is applied to attachmentfield.
		item.put("item",meta);

		this.getView().updateControlMetadata(ATTFIELDKEY,item);
	}

}
