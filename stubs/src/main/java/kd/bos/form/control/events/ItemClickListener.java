// Stand-in for the host platform: ItemClickListener, written from its callers.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) { }
    default void itemClick(ItemClickEvent evt) { }
}
