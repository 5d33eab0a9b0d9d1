/*
 * Runs a local query on the tree and records its elapsed time and result in the shared statistics
 * aspect. Both entry points time the subclass's performActionLocal with System.nanoTime, increment
 * the aspect's query counter, then store the result under that counter. performActionMam discards
 * the result, while performActionWithResult returns it to the caller.
 */
package br.uel.cross.parallel.mams.operation;

import br.uel.cross.parallel.mams.SlimTree;
import br.uel.cross.parallel.mams.result.TreeResult;
import br.uel.cross.parallel.mams.statiscs.StatiscsAspect;

public abstract class MamOperationLocal extends MamOperation {

	public MamOperationLocal(SlimTree slimTree) {
		super(slimTree);
	}

	@Override
	protected void performActionMam(float[] points) {
		performActionLocalAdvice(points, StatiscsAspect.aspectOf());
	}

	public TreeResult performActionWithResult(float[] points) {
		return performActionWithResultAdvice(points,
				StatiscsAspect.aspectOf());
	}

	protected abstract TreeResult performActionLocal(float[] points);

	/**
	 * Mede o tempo da consulta local e registra o resultado nas estatisticas
	 */
	private TreeResult performActionLocalAdvice(float[] points,
			StatiscsAspect statiscsAspect) {

		long start = System.nanoTime();
		TreeResult res = performActionLocal(points);
		long total = System.nanoTime() - start;

		// The aspect's counter is used here, not the inherited queryNumber field. It is
		// incremented before recording, so the first query is stored under the key "1".
		statiscsAspect.setQueryNumber(statiscsAspect.getQueryNumber() + 1);

		statiscsAspect.getStats().addResut(statiscsAspect.getQueryNumber() + "", total,
						res);

		return res;
	}

	/**
	 * Runs the subclass query on the given instance; performActionWithResultAdvice passes this, so
	 * the result is the same as a direct call.
	 */
	private TreeResult performActionWithResultBody(
			MamOperationLocal mamOperationLocal, float[] points) {
		return mamOperationLocal.performActionLocal(points);
	}

	/**
	 * Mede o tempo da consulta local e registra o resultado nas estatisticas
	 */
	private TreeResult performActionWithResultAdvice(float[] points,
			StatiscsAspect statiscsAspect) {

		long start = System.nanoTime();
		TreeResult res = performActionWithResultBody(this, points);
		long total = System.nanoTime() - start;

		statiscsAspect.setQueryNumber(statiscsAspect.getQueryNumber() + 1);

		statiscsAspect.getStats().addResut(statiscsAspect.getQueryNumber() + "", total,
						res);

		return res;
	}

}
