/*
 * Computes the Euclidean distance between two float vectors and counts each call in the statistics
 * aspect; obj2 must be at least as long as obj1.
 */
package br.uel.cross.parallel.mams.distance;

import br.uel.cross.parallel.mams.statiscs.StatiscsAspect;

public class EuclideanMetricEvaluator implements MetricEvaluator {

	@Override
	public double getDistance(float[] obj1, float[] obj2) {
		StatiscsAspect.aspectOf().onDistanceComputation();
		double value = 0;

		for (int i = 0; i < obj1.length; i++) {
			double tmp = obj1[i] - obj2[i];
			value += tmp * tmp;
		}
		return Math.sqrt(value);
	}

}
