package br.uel.cross.parallel.mams.model;

/**
 * No indice: cada entrada aponta para uma subarvore
 */
public class IndexNodeTree extends NodeTree {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public EntryTree createEntry() {
		return new IndexEntryTree();
	}

	/**
	 * O menor raio que cobre todas as subarvores a partir do representante
	 */
	@Override
	public double getMinimumRadius() {
		double radius = 0;
		// An entry at distance 3 with radius 2 needs 5; an empty node gives 0.
		for (EntryTree entry : entries)
			radius = Math.max(radius, entry.getDistanceToParent()
					+ ((IndexEntryTree) entry).getConveringRadius());
		return radius;
	}

	@Override
	public int getTotalObjectCount() {
		int count = 0;
		// The sum of the subtree counts, not the number of entries.
		for (EntryTree entry : entries)
			count += ((IndexEntryTree) entry).getObjectCount();
		return count;
	}
}
