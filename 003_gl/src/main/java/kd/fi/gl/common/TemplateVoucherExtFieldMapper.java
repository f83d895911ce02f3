/*
 * Finds the extension fields that the voucher (gl_voucher) and the template voucher
 * (gl_templatevoucher) have in common. The constructor builds an ExtFields for each entity and
 * computes two key lists once: keys shared by the two headers and keys shared by the two entry
 * tables. A key is kept only if it exists on both sides, sits under the expected parent entity on
 * each side, and has the same property class on both. The setters replace the ExtFields, but the
 * two lists keep the keys computed from the original ones.
 */
package kd.fi.gl.common;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class TemplateVoucherExtFieldMapper {

    private ExtFields voucherExtFields;

    private ExtFields templateVoucherExtFields;

    private List<String> sameHeadFields;

    private List<String> sameEntryFields;

    public TemplateVoucherExtFieldMapper() {
        init();
    }

    private void init() {
        voucherExtFields = new ExtFields("gl_voucher");
        templateVoucherExtFields = new ExtFields("gl_templatevoucher");
        // Header match: the voucher property must sit under gl_voucher and the template property
        // under gl_templatevoucher. For example, a key found on both headers but as different
        // property classes is left out.
        sameHeadFields = voucherExtFields.getExtFields().entrySet().stream()
                .filter(x -> {
                    IDataEntityType parent = x.getValue().getParent();
                    if (parent == null || !"gl_voucher".equals(parent.getName())) {
                        return false;
                    }
                    IDataEntityProperty templateProp = templateVoucherExtFields.getExtFields().get(x.getKey());
                    if (templateProp == null || templateProp.getParent() == null ||
                            !"gl_templatevoucher".equals(templateProp.getParent().getName())) {
                        return false;
                    }

                    // Compares exact runtime classes, so a subclass on one side does not match its
                    // parent class on the other.
                    return x.getValue().getClass().equals(templateProp.getClass());
                })
                .map(Map.Entry::getKey).collect(Collectors.toList());

        // Entry match pairs the voucher parent "entries" with the template parent "voucherentity".
        // A key that is on the header of one entity and on the entries of the other fails both
        // filters.
        sameEntryFields = voucherExtFields.getExtFields().entrySet().stream()
                .filter(x -> {
                    IDataEntityType parent = x.getValue().getParent();
                    if (parent == null || !"entries".equals(parent.getName())) {
                        return false;
                    }
                    IDataEntityProperty templateProp = templateVoucherExtFields.getExtFields().get(x.getKey());
                    if (templateProp == null || templateProp.getParent() == null ||
                            !"voucherentity".equals(templateProp.getParent().getName())) {
                        return false;
                    }

                    return x.getValue().getClass().equals(templateProp.getClass());
                })
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    public ExtFields getVoucherExtFields() {
        return voucherExtFields;
    }

    /**
     * Setting this after construction does not recompute sameHeadFields or sameEntryFields.
     */
    public void setVoucherExtFields(ExtFields voucherExtFields) {
        this.voucherExtFields = voucherExtFields;
    }

    public ExtFields getTemplateVoucherExtFields() {
        return templateVoucherExtFields;
    }

    public void setTemplateVoucherExtFields(ExtFields templateVoucherExtFields) {
        this.templateVoucherExtFields = templateVoucherExtFields;
    }

    public List<String> getSameHeadFields() {
        return sameHeadFields;
    }

    public List<String> getSameEntryFields() {
        return sameEntryFields;
    }
}
