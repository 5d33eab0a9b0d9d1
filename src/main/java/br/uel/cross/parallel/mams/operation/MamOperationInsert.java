/*
 * Inserts each point vector into the tree with a counter as its identifier; the counter starts at
 * zero and grows by one per insertion.
 */
package br.uel.cross.parallel.mams.operation;

import br.uel.cross.parallel.mams.SlimTree;

public class MamOperationInsert extends MamOperation {

	private long elements;

	public MamOperationInsert(SlimTree slimTree) {
		super(slimTree);
	}

	@Override
	protected void performActionMam(float[] points) {
		tree.add(points, elements++);
	}

}
