/*
 * Exposes the wrapped object and its cached id as an entry row's object and entry id.
 */
package kd.fi.gl.wrap;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryWrapper extends DynWrapper {
    public EntryWrapper(DynamicObject dyn) {
        super(dyn);
    }

    public DynamicObject getEntryDyn() {
        return getDyn();
    }

    public long getEntryId() {
        return getId();
    }

}
