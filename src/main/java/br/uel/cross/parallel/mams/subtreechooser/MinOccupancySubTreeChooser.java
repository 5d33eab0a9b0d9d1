package br.uel.cross.parallel.mams.subtreechooser;

import br.uel.cross.parallel.mams.distance.MetricEvaluator;
import br.uel.cross.parallel.mams.model.IndexEntryTree;
import br.uel.cross.parallel.mams.model.IndexNodeTree;

public class MinOccupancySubTreeChooser implements SubTreeChooser {

	/**
	 * Entre as entradas cujo raio de cobertura contem o elemento, escolhe a de
	 * menos objetos; se nenhuma o contem, a mais proxima
	 */
	public int subtreeChooser(final IndexNodeTree node, final float[] element,
			MetricEvaluator metricEvaluator) {
		int minIndex = -1;
		int minOccupancy = Integer.MAX_VALUE;
		int nearestIndex = 0;
		double minDistance = Double.MAX_VALUE;

		for (int idx = 0; idx < node.getNumberOfEntries(); idx++) {
			IndexEntryTree entry = (IndexEntryTree) node.getEntry(idx);
			double distance = metricEvaluator.getDistance(element,
					entry.getSpaceElement());

			// All entries are scanned, and the strict comparison gives ties to the earlier entry.
			if (distance <= entry.getConveringRadius()
					&& entry.getObjectCount() < minOccupancy) {
				minOccupancy = entry.getObjectCount();
				minIndex = idx;
			}
			if (distance < minDistance) {
				minDistance = distance;
				nearestIndex = idx;
			}
		}

		// -1 means no entry covers the element. An empty node yields 0.
		return minIndex >= 0 ? minIndex : nearestIndex;
	}

}
