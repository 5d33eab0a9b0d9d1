package br.uel.cross.parallel.mams.model;

/**
 * Entrada de um no folha: o objeto indexado e o seu id de linha
 */
public class LeafEntryTree extends EntryTree {

	private static final long serialVersionUID = 1L;

	/**
	 * The data file pointer given to add, which is returned in results.
	 */
	private long rowId;

	public LeafEntryTree() {
	}

	public LeafEntryTree(float[] spaceElement, long rowId) {
		this.spaceElement = spaceElement;
		this.rowId = rowId;
	}

	public long getRowId() {
		return rowId;
	}
}
