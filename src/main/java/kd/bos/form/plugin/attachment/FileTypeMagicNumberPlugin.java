/*
 * A list plugin that swaps in its own data provider. The provider loads the stored file-type rows,
 * adds every built-in magic-number type from FileTypeUtil whose header is not already stored, and
 * pages the combined collection in memory.
 */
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
           // 先取表里全部的行，补上未入表的内置文件类型后再分页
           DynamicObjectCollection             mFileTypeDynCollection = super.getData(0, 0);

            // Holds the headers already stored; a stored row with the same header as a built-in
            // type replaces it, so duplicates do not appear.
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
                // The added rows use the stored rows' type so they fill the same columns; they
                // exist only in this list and are not saved.
                DynamicObject mFileTypeDyn = new DynamicObject(dt);
                mFileTypeDyn.set("fileheader",magicNumberString);
                mFileTypeDyn.set("filetypes",value);

                mFileTypeDynCollection.add(mFileTypeDyn);

            }

            int size = mFileTypeDynCollection.size();
            // Example: 25 rows, start 20, limit 10 gives from 20 and end min(25, 30) = 25, which
            // is 5 rows. A start past the end gives an empty page, and a limit of 0 or less
            // returns everything from start on.
            int from = Math.min(Math.max(start, 0), size);
            // Copies into a new collection because subList is only a view of the full list.
            DynamicObjectCollection page = new DynamicObjectCollection(dt, null);
            page.addAll(mFileTypeDynCollection.subList(from, limit <= 0 ? size : Math.min(size, from + limit)));
            return page;

        }
    }
}
