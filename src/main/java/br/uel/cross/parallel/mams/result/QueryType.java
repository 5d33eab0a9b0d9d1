/*
 * Lists the query kinds: range, parallel range, k-nearest, or unknown.
 */
package br.uel.cross.parallel.mams.result;

public enum QueryType {
	
	UNKNOWN,
	RANGEQUERY,
	PARALLELRANGEQUERY,
	KNEARESTQUERY

}
