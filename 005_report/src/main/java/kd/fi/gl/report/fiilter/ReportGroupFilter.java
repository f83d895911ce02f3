package kd.fi.gl.report.fiilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.gl.dataset.GroupKey;

/**
 * Keeps or drops whole groups: a group survives when any row in it is a characteristic row that
 * one filter function wants retained.
 */
public class ReportGroupFilter {

	private final List<String> groupFields;
	private final Set<IGroupFilterFunction> filters = new HashSet<IGroupFilterFunction>();
	// indexes of the group fields present in the data set
	private List<Integer> grpIndexes;

	public ReportGroupFilter(List<String> groupFields) {
		this.groupFields = new ArrayList<String>(groupFields);
	}

	public void addFilterFunction(IGroupFilterFunction f) {
		filters.add(f);
	}

	public DataSet doFilter(DataSet ds){
		if(filters.isEmpty()){
			return ds;
		}

		RowMeta rowMeta = ds.getRowMeta();
		// Group fields missing from the row meta are skipped, so with none found every row maps to
		// the same empty key and the data set is kept or dropped as a whole.
		grpIndexes = groupFields.stream().map(fieldName->rowMeta.getFieldIndex(fieldName,false)).filter(i->i != -1).collect(Collectors.toList());
		Set<GroupKey> remainedGKs = new HashSet<GroupKey>();
		// Iterates a copy so the data set can still be read by the filter below.
		ds.copy().forEach(row->{
			GroupKey groupKey = getGroupKey(row);
			boolean needRemained = false;
			// A group already retained needs no further checks.
			if(!remainedGKs.contains(groupKey)){
				needRemained = filters.stream().filter(f->f.isCharacteristicRow(row)).anyMatch(f->{
					return f.needRemain(row);
				});
			}
			if(needRemained){
				remainedGKs.add(groupKey);
			}
		});
		// keep every row whose group contains at least one retained row
		FilterFunction f = new FilterFunction() {

			@Override
			public boolean test(Row row) {
				return remainedGKs.contains(getGroupKey(row));
			}
		};
		return ds.filter(f);
	}

	private GroupKey getGroupKey(Row row){
		Object[] groupKeys = new Object[grpIndexes.size()];
		for(int i=0;i<grpIndexes.size();i++){
			groupKeys[i] = row.get(grpIndexes.get(i));
		}
		return new GroupKey(groupKeys);
	}

	public interface IGroupFilterFunction {

		/**
		 * Whether the row causes its whole group to be retained.
		 */
		public boolean needRemain(Row row);

		/**
		 * Whether the row is a characteristic row that needRemain should be checked on.
		 */
		public boolean isCharacteristicRow(Row row);
	}
}
