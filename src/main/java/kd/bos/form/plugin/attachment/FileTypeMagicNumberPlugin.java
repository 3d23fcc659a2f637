package kd.bos.form.plugin.attachment;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.web.actions.utils.FileTypeUtil;

public class FileTypeMagicNumberPlugin extends  AbstractListPlugin{


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

        FileTypeMagicNumberPluginProvider fileTypeMagicNumberPluginProvider = new FileTypeMagicNumberPluginProvider();

        args.setListDataProvider(fileTypeMagicNumberPluginProvider);

    }

    private static class FileTypeMagicNumberPluginProvider extends ListDataProvider{
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
           DynamicObjectCollection             mFileTypeDynCollection = super.getData(start, limit);

            Set<String> seatedSet = new TreeSet<>();

            for(DynamicObject dynamicObject: mFileTypeDynCollection){
                String fileHeader = dynamicObject.getString("fileheader");
                seatedSet.add(fileHeader);
            }

            DynamicObjectType dt = mFileTypeDynCollection.getDynamicObjectType();

            Map<String, String> mFileTypesMap = FileTypeUtil.getMFileTypes();

            for(Map.Entry<String,String> entry : mFileTypesMap.entrySet()){
                String magicNumberString = entry.getKey();
                String value = entry.getValue();

                if(seatedSet.contains(magicNumberString)) continue;
                DynamicObject mFileTypeDyn = new DynamicObject(dt);
                mFileTypeDyn.set("fileheader",magicNumberString);
                mFileTypeDyn.set("filetypes",value);

                mFileTypeDynCollection.add(mFileTypeDyn);

            }

            return mFileTypeDynCollection;

        }
    }
}
