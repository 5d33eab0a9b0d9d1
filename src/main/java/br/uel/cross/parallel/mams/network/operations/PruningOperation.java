/*
 * Runs a range query that collects pruning information for each point vector, using the radius
 * fixed at construction, and prints the pruning statistics to standard output.
 */
package br.uel.cross.parallel.mams.network.operations;

import br.uel.cross.parallel.mams.SlimTree;
import br.uel.cross.parallel.mams.operation.MamOperation;
import br.uel.cross.parallel.mams.result.PruningInfo;

public class PruningOperation extends MamOperation {

	private double range;

	public PruningOperation(SlimTree slimTree, double range) {
		super(slimTree);
		this.range = range;
	}

	@Override
	protected void performActionMam(float[] points) {
		PruningInfo info = tree.simpleRangeQueryWithPruningInfo(points, range);
		System.out.println(info.getStatsPruning());

	}

}
