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
		Map<String,Object> cus =  this.getView().getFormShowParameter().getCustomParams();
		List<Long> attIds = (List<Long>)cus.get("attIds");
		boolean lock = Boolean.parseBoolean(cus.get("lock")!=null?cus.get("lock").toString():"false");
		//step2 更新配置信息
		updateControlMetadata(cus);
		//step3 更新数据
		this.getModel().setValue(ATTFIELDKEY,attIds.toArray());
		//step4 控制是否编辑
		this.getView().setEnable(!lock,ATTFIELDKEY);
	}

	private void updateControlMetadata(Map<String,Object> cus){
		Map<String,Object> meta = new HashMap<>(16);
		if(!"0".equals(cus.get("maxAtmCount").toString())){
			meta.put("maxatmcount",cus.get("maxAtmCount"));
		}
		int maxAtmSize = (Integer)cus.get("maxAtmSize");
		if(maxAtmSize != 0 && maxAtmSize != 20){
			meta.put("maxatmsize",maxAtmSize);
		}
		meta.put("sct",Boolean.TRUE);
		meta.put("scd",Boolean.TRUE);
		meta.put("smk",Boolean.TRUE);
		if(StringUtils.isNotBlank(cus.get("extendName"))){
			meta.put("ext",cus.get("extendName"));
		}
		meta.put("sortField",cus.get("sortField"));
		meta.put("sortType", cus.get("sortType"));
		meta.put("checkDuplicateFileName", cus.get("checkDuplicateFileName"));
		Map<String,Object> item = new HashMap<>();
		item.put("item",meta);

		this.getView().updateControlMetadata(ATTFIELDKEY,item);
	}

}
