/* Stand-in for the maker's utility library jp.ne.kuramae.torix.util, which can't be had: a small working replacement. */
package jp.ne.kuramae.torix.util;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Values per row and column, printed as a tab-separated table of means or sums. */
public class ResultMatrix<R, C> {
	private final Map<R, Map<C, double[]>> rows = new LinkedHashMap<>();
	private final Set<C> cols = new LinkedHashSet<>();

	public void add(R row, C col, double value) {
		Map<C, double[]> cells = rows.get(row);
		if (cells == null) {
			cells = new LinkedHashMap<>();
			rows.put(row, cells);
		}
		cols.add(col);
		double[] cell = cells.get(col);
		if (cell == null) {
			cell = new double[2];
			cells.put(col, cell);
		}
		cell[0] += value;
		cell[1]++;
	}

	/** Cells hold the mean of their values. */
	@Override
	public String toString() {
		return table(true);
	}

	/** Cells hold the sum of their values. */
	public String toSumMatrix() {
		return table(false);
	}

	private String table(boolean mean) {
		StringBuilder sb = new StringBuilder();
		for (C col : cols) {
			sb.append('\t').append(col);
		}
		sb.append('\n');
		for (Map.Entry<R, Map<C, double[]>> row : rows.entrySet()) {
			sb.append(row.getKey());
			for (C col : cols) {
				double[] cell = row.getValue().get(col);
				sb.append('\t');
				if (cell != null) {
					sb.append(String.format("%.3f", mean ? cell[0] / cell[1] : cell[0]));
				}
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
