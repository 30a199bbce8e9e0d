package net.nornera.client.gui.components.utils;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/** Computes the widths that table columns need for their contents. */
public class TablePacker {

	/**
	 * @return the width that the column's header and cells need, plus the margin on each side
	 */
	public static int preferredWidth(JTable table, int col, int margin) {
		int width = 0;
		TableCellRenderer headerRenderer = table.getTableHeader() == null ? null
				: table.getTableHeader().getDefaultRenderer();
		if (headerRenderer != null) {
			Component c = headerRenderer.getTableCellRendererComponent(table, table.getColumnName(col), false, false,
					-1, col);
			width = c.getPreferredSize().width;
		}
		for (int row = 0; row < table.getRowCount(); row++) {
			Component c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
			width = Math.max(width, c.getPreferredSize().width + table.getIntercellSpacing().width);
		}
		return width + 2 * margin;
	}
}
