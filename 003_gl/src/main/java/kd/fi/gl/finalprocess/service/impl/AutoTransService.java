/*
 * Service for automatic transfer schemes; it supplies its constant object and reads the scheme's
 * account entry collections by the keys that constant lists.
 */
package kd.fi.gl.finalprocess.service.impl;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;
import kd.fi.gl.finalprocess.info.scheme.AbstractEndingProcessScheme;
import kd.fi.gl.finalprocess.info.scheme.AutoTransScheme;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;

public class AutoTransService extends AbstractEndingProcessingService {

    public AutoTransService(AutoTransScheme scheme) {
        super(scheme);
    }

    @Override
    public Set<Long> getVchOfSchemeOnPeriod(DynamicObject periodDyo) {
        // Yields null rather than a set, so any caller of this method must test for null before
        // using the result.
        return null;
    }

    @Override
    protected AutoTransConstant getEndingConstantInstance(AbstractEndingProcessScheme scheme) {
        // Created during the base constructor, so it is already present when
        // getAccountEntryDyoCollectionSet reads endingProcessConstant.
        return new AutoTransConstant();
    }


    @Override
    public Set<DynamicObjectCollection> getAccountEntryDyoCollectionSet() {
        // Each entry key from the constant names a collection on the scheme's data entity; the
        // collections themselves are gathered into a set.
        return this.endingProcessConstant.getAccountEntryKeySet().stream().map(key ->
                scheme.getDataEntity().getDynamicObjectCollection(key)
        ).collect(Collectors.toSet());
    }



}
