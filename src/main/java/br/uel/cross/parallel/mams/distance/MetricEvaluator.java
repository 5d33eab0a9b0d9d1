/*
 * Contract for computing a distance value between two float vectors.
 */
package br.uel.cross.parallel.mams.distance;

public interface MetricEvaluator {

	double getDistance(float[] obj1, float[] obj2);

}
