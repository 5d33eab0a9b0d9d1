/*
 * Local k-nearest-neighbour query: each point vector is passed to the tree's nearestQuery with the
 * k fixed at construction and is timed by the parent class.
 */
package br.uel.cross.parallel.mams.operation;

import br.uel.cross.parallel.mams.SlimTree;
import br.uel.cross.parallel.mams.result.TreeResult;

public class MamOperationLocalKnn extends MamOperationLocal {

	private int k;

	public MamOperationLocalKnn(SlimTree slimTree, int k) {
		super(slimTree);
		this.k = k;
	}

	@Override
	protected TreeResult performActionLocal(float[] points) {
		return tree.nearestQuery(points, k, false);
	}

}
