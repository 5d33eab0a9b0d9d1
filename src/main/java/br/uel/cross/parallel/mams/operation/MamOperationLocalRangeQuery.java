/*
 * Local range query: each point vector is searched with the tree's simpleRangeQuery, using the
 * radius fixed at construction, and the parent class times it.
 */
package br.uel.cross.parallel.mams.operation;

import br.uel.cross.parallel.mams.SlimTree;
import br.uel.cross.parallel.mams.result.TreeResult;

public class MamOperationLocalRangeQuery extends MamOperationLocal {

	private double range;

	public MamOperationLocalRangeQuery(SlimTree slimTree, double range) {
		super(slimTree);
		this.range = range;
	}

	@Override
	protected TreeResult performActionLocal(float[] points) {
		return tree.simpleRangeQuery(points, range);
	}

}
