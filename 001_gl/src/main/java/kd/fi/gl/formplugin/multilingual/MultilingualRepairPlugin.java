/*
 * Form plugin whose nested Local class records, for one language in an import file, the language
 * id and the column indexes of its name and full-name cells; MultilingualImportPlugin builds one
 * per locale from the header row.
 */
package kd.fi.gl.formplugin.multilingual;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 多语修复：按类型（MultilingualTypeEnum）导出、导入基础资料的多语名称
 */
public class MultilingualRepairPlugin extends AbstractFormPlugin {

    /**
     * 文件中一种语言的列：名称列和全称列的下标
     */
    public static class Local {
        private final String localId;
        private final int nameIndex;
        /**
         * This is -1 when the file has only one column for the language.
         */
        private final int fullNameIndex;

        public Local(String localId, int nameIndex, int fullNameIndex) {
            this.localId = localId;
            this.nameIndex = nameIndex;
            this.fullNameIndex = fullNameIndex;
        }

        public String getLocalId() {
            return localId;
        }

        public int getNameIndex() {
            return nameIndex;
        }

        public int getFullNameIndex() {
            return fullNameIndex;
        }
    }
}
