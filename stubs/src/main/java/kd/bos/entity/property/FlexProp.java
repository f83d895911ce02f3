// Stand-in for the host platform: FlexProp, written from its callers.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.IRegisterPropertyListener;

/**
 * A flexible (assistant group) field: a reference to a flex data object (the stand-in's metadata names no base
 * property or flex type of it).
 */
public class FlexProp extends BasedataProp {
    public String getBasePropertyKey() {
        return null;
    }

    public long getFlexTypeId() {
        return 0L;
    }

    /** The listeners registering this field's flex sub-properties on a form; the stand-in has none. */
    public <T> List<IRegisterPropertyListener> extendFlexProperties(String formId, Consumer<T> register) {
        return new ArrayList<>();
    }
}
