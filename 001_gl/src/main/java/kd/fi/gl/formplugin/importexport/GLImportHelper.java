/*
 * Rewrites basedata columns of an imported row so they refer to records by id. registerBuilder
 * maps each chosen column key to a builder picked by that column's basedata entity, from a static
 * repository that holds only an account builder for bd_accountview. build then runs each
 * registered builder against the row in the import event. For a column whose source value is a
 * map, the builder's result is written under "id" and "importprop" is set to "id", with 0 written
 * when the builder returns null.
 */
package kd.fi.gl.formplugin.importexport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;
import kd.fi.gl.formplugin.importexport.builder.IImportBuilder;
import kd.fi.gl.formplugin.importexport.builder.repository.AcctBuilder;

/**
 * helper class that rebuilds the basedata id of imported columns
 *
 */
public class GLImportHelper {
    public static final String KEY_IMPORT_PROP = "importprop";
    public static final String KEY_ID = "id";
    // <column key, builder>
    private final Map<String, IImportBuilder> builderToUse;
    private final AbstractFormPlugin plugin;
    /**
     * Shared by all instances and keyed by basedata entity id rather than by column key.
     */
    private static final Map<String, IImportBuilder> builderRepository = new HashMap<>(8);

    static {
        builderRepository.put("bd_accountview", new AcctBuilder());
    }

    public GLImportHelper(AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.builderToUse = new HashMap<>(8);
    }

    public void registerBuilder(PropertyKey... buildOnColumns) {
        Arrays.stream(buildOnColumns).map(PropertyKey::getKey).forEach(buildOn -> {
            // Must run before build; registering the same column key twice keeps only the latest
            // builder.
            IImportBuilder builder = builderToUse.put(buildOn, builderRepository.get(getEntityByKey(buildOn)));
        });
    }

    public void build(BeforeImportDataEventArgs e) {
        builderToUse.forEach((buildOn, builder) -> doRebuild(e, buildOn, builder));
    }

    private void doRebuild(BeforeImportDataEventArgs e, String buildOn, IImportBuilder builder) {
        Object obj = e.getSourceData().get(buildOn);
        // Rows where the column is absent or not a map are left unchanged.
        if (!(obj instanceof Map)) {
            return;
        }
        Map<String, Object> val = (Map<String, Object>) obj;
        Object buildRes = builder.build(plugin, e, buildOn);
        val.put(KEY_ID, buildRes == null ? 0L : buildRes);
        val.put(KEY_IMPORT_PROP, KEY_ID);
    }

    /**
     * Resolves the column's basedata entity id from the form's main entity type, for single- or
     * multi-select basedata properties.
     */
    private String getEntityByKey(String key) {
        MainEntityType mainType = plugin.getView().getModel().getDataEntityType();
        Object propType = mainType.getProperty(key);
        if (propType instanceof BasedataProp) {
            return ((BasedataProp) propType).getBaseEntityId();
        } else {
            return ((MulBasedataProp) propType).getBaseEntityId();
        }
    }
}
