/*
 * Keeps a voucher's entry wrappers and the voucher's stored entry rows in step. add puts the
 * entry's DynamicObject into the voucher's entries collection and puts the wrapper into a private
 * list, and clear empties both. Size, emptiness, iteration, sort and forEach all read that private
 * list.
 */
package kd.fi.gl.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class VoucherEntryCollection extends ArrayList<VoucherEntryInfo> {
	private static final long serialVersionUID = -7391614733354176717L;
	private VoucherInfo voucher;
	private List<VoucherEntryInfo> entries;

	protected VoucherEntryCollection(VoucherInfo voucher) {
		super();
		this.voucher = voucher;
		this.entries = new ArrayList<>();
	}

	public boolean add(VoucherEntryInfo entry) {
		DynamicObjectCollection coll = this.voucher.toDynamicObject().getDynamicObjectCollection("entries");
		coll.add(entry.getDynObj());
		return this.entries.add(entry);
	}

	public void addAll(VoucherEntryCollection coll) {
		for (VoucherEntryInfo entry : coll) {
			this.add(entry);
		}
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	public int size() {
		return entries.size();
	}

	public Iterator<VoucherEntryInfo> iterator() {
		return entries.iterator();
	}

	public void clear() {
		this.entries.clear();
		this.voucher.toDynamicObject().getDynamicObjectCollection("entries").clear();
	}

	/**
	 * Reorders only the wrapper list; the rows in the voucher's DynamicObject collection keep
	 * their order and their seq values.
	 */
	public void sort(Comparator<? super VoucherEntryInfo> c) {
		entries.sort(c);
	}

	public void forEach(Consumer<? super VoucherEntryInfo> action) {
		entries.forEach(action);
	}

}
