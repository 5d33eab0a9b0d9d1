/*
 * Checks TreeResult's k-nearest cut and its merge on hand-made distance lists, where each pair's
 * id is its position in the list.
 */
package br.uel.cross.parallel.mams.result;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TreeResultTest {

	private TreeResult<Long> result(int k, boolean tie, double... distances) {
		TreeResult<Long> result = new TreeResult<Long>(k, tie);
		for (int i = 0; i < distances.length; i++) {
			result.addPair(new ResultPair<Long>((long) i, distances[i]));
		}
		return result;
	}

	@Test
	public void knnCutKeepsTheKNearestAndTheTiesOnlyWhenAsked() {
		// Distances 3, 1, 2, 2, 5 with k = 2: without ties the cut keeps distance 1 and only the
		// first 2, which is id 2.
		TreeResult<Long> withoutTie = result(2, false, 3, 1, 2, 2, 5);
		withoutTie.knnCutOldResult();
		assertEquals(2, withoutTie.getNumberOfEntries());
		assertEquals(1.0, withoutTie.getPairs().get(0).getDistance(), 0);
		assertEquals(Long.valueOf(2), withoutTie.getPairs().get(1).getObject());

		// With ties, both pairs at distance 2 stay along with 1, three pairs in all.
		TreeResult<Long> withTie = result(2, true, 3, 1, 2, 2, 5);
		withTie.knnCutOldResult();
		assertEquals(3, withTie.getNumberOfEntries());
		assertEquals(2.0, withTie.getPairs().get(2).getDistance(), 0);
	}

	@Test
	public void mergeKeepsTheDistanceOrder() {
		TreeResult<Long> merged = result(0, false, 4, 0.5);
		// Merging [4, 0.5] with [2, 7, 0.1] must give all five pairs in non-decreasing distance
		// order.
		merged.mergeResult(result(0, false, 2, 7, 0.1));
		double previous = -1;
		for (ResultPair<Long> pair : merged.getPairs()) {
			assertEquals(true, pair.getDistance() >= previous);
			previous = pair.getDistance();
		}
		assertEquals(5, merged.getNumberOfEntries());
	}
}
