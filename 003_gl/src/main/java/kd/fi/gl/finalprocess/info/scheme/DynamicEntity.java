/*
 * Splits requested property keys into header properties and entry properties, reads the header
 * values from the scheme record once, and builds one DynamicEntry per distinct entry key. The
 * header values then serve the typed getters of AbstractPropRepository, and entries are fetched
 * through getEntry.
 */
package kd.fi.gl.finalprocess.info.scheme;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicEntity extends AbstractPropRepository {
    private final String key;
    private final Set<PropertyKey> entityProps;
    private final Map<String,DynamicEntry> dynamicEntryRepository;
    private final Map<PropertyKey,Object> entityPropsRepository;
    public DynamicEntity(DynamicObject schemeDyo, PropertyKey... props) {
        key = schemeDyo.getDataEntityType().getName();
        Set<PropertyKey> entityPropSet = new HashSet<>(8);
        Set<PropertyKey> entryPropSet = new HashSet<>(8);
        Arrays.stream(props).forEach(prop -> {
            PropertyKey.PropType propType = prop.getPropType();
            // Keys whose type is neither entityProp nor entryProp are dropped.
            Set<PropertyKey> setToAdd = propType == PropertyKey.PropType.entityProp? entityPropSet
                    :(propType == PropertyKey.PropType.entryProp?entryPropSet
                    :null);
            if (null != setToAdd) {
                setToAdd.add(prop);
            }
        });
        Map<String, Set<PropertyKey>> entry2PropsMap = new HashMap<>(4);
        entryPropSet.forEach(prop -> {
            // Groups entry properties by entryKey, so two properties on the same entry produce a
            // single DynamicEntry.
            Set<PropertyKey> propSetOnEntry = entry2PropsMap.getOrDefault(prop.entryKey, new HashSet<>(8));
            propSetOnEntry.add(prop);
            entry2PropsMap.put(prop.entryKey, propSetOnEntry);
        });
        dynamicEntryRepository = new HashMap<>(4);
        entry2PropsMap.entrySet().stream().map(
                entry -> new DynamicEntry(schemeDyo, entry.getKey(), entry.getValue())
            ).forEach(dynamicEntry -> dynamicEntryRepository.put(dynamicEntry.getKey(),dynamicEntry));

        entityProps = entityPropSet;
        entityPropsRepository = new HashMap<>(8);
        // Each header value is read once, under the name that prop.toString builds from the entity
        // type name.
        entityPropSet.forEach(prop -> entityPropsRepository.put(prop, schemeDyo.get(prop.toString(key))));

    }

    @Override
    public Map<PropertyKey, Object> getPropRepository() {
        return entityPropsRepository;
    }

    public DynamicEntry getEntry(PropertyKey entryProp) {
        // Finds an entry only when the string built from entryProp and the entity type name equals
        // an entry key used at construction, and returns null otherwise.
        return dynamicEntryRepository.get(entryProp.toString(key));
    }

    protected Set<PropertyKey> getEntityProps() {
        return entityProps;
    }


}
