package br.uel.cross.parallel.mams.model;

/**
 * No folha: guarda os objetos indexados
 */
public class LeafNodeTree extends NodeTree {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean isLeaf() {
		return true;
	}

	@Override
	public EntryTree createEntry() {
		return new LeafEntryTree();
	}

	/**
	 * O menor raio que cobre todas as entradas a partir do representante
	 */
	@Override
	public double getMinimumRadius() {
		double radius = 0;
		// Leaf objects are points, so only their distances count; an empty leaf gives 0.
		for (EntryTree entry : entries)
			radius = Math.max(radius, entry.getDistanceToParent());
		return radius;
	}

	@Override
	public int getTotalObjectCount() {
		return entries.size();
	}
}
