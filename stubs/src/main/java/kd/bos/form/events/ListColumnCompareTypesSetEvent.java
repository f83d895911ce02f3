// Stand-in for the host platform: ListColumnCompareTypesSetEvent, written from its callers.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.filter.CompareTypeDto;

public class ListColumnCompareTypesSetEvent extends EventObject {
    private final String listFieldKey;
    private final List<CompareTypeDto> listColumnCompareTypes = new ArrayList<>();
    public ListColumnCompareTypesSetEvent(Object source, String listFieldKey) { super(source); this.listFieldKey = listFieldKey; }
    public String getListFieldKey() { return listFieldKey; }
    public List<CompareTypeDto> getListColumnCompareTypes() { return listColumnCompareTypes; }
}
