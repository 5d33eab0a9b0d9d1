/*
 * Picks which entry of an index node an element should descend into, in two passes. The first pass
 * stops at the first entry whose covering radius strictly contains the element. Until then it
 * remembers the entry whose radius the element overshoots least. The second pass swaps to a later
 * covering entry only if it is strictly closer.
 */
package br.uel.cross.parallel.mams.subtreechooser;

import br.uel.cross.parallel.mams.distance.MetricEvaluator;
import br.uel.cross.parallel.mams.model.IndexEntryTree;
import br.uel.cross.parallel.mams.model.IndexNodeTree;

public class MinDistSubTreeChooser implements SubTreeChooser {

	public int subtreeChooser(final IndexNodeTree node, final float[] element,
			MetricEvaluator metricEvaluator) {
		int idx = 0;
		// With zero entries neither loop runs and 0 is returned.
		int minIndex = 0;
		double minDistance = Double.MAX_VALUE;
		boolean stop = false;
		final int numberOfEntries = node.getNumberOfEntries();
		IndexEntryTree entry = null;
		double distance;

		// Scan until the first entry whose covering radius contains the element
		while (!stop && idx < numberOfEntries) {

			entry = (IndexEntryTree) node.getEntry(idx);

			distance = metricEvaluator.getDistance(element,
					entry.getSpaceElement());

			// Strict comparison: an element lying exactly on the radius counts as not covered.
			if (distance < entry.getConveringRadius()) {
				minDistance = distance;
				stop = true;
				minIndex = idx;
			} else {
				// Gap past the radius, e.g. distance 5 with radius 3 gives 2, which beats distance
				// 4 with radius 1 giving 3.
				if ((distance - entry.getConveringRadius()) < minDistance) {
					minDistance = distance - entry.getConveringRadius();
					minIndex = idx;
				}
			}

			idx++;
		}

		// Among the remaining covering entries, keep the closest one
		for (; idx < numberOfEntries; idx++) {
			entry = (IndexEntryTree) node.getEntry(idx);

			distance = metricEvaluator.getDistance(element,
					entry.getSpaceElement());

			if (distance < entry.getConveringRadius()
					&& distance < minDistance) {
				minDistance = distance;
				minIndex = idx;
			}
		}

		// Ties keep the earlier index.
		return minIndex;
	}

}
