package br.uel.cross.parallel.mams.statiscs;

/**
 * Tells whether a stat accumulates occurrences or keeps a running average.
 */
public enum StatsAttributeType {

	/**
	 * The attribute value increments 1 per occurrence
	 */
	COUNTER,

	/**
	 * The attribute value stores an average between one or more passed values
	 */
	AVERAGE;

	
}
