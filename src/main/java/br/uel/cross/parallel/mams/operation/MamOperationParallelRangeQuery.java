/*
 * Starts a distributed range query for each point vector and collects the answers through the
 * result callback. performActionMam notifies the statistics aspect, gets a query object from the
 * search manager keyed by queryNumber, and passes it to the tree's parallel range query.
 * handleQueryResult takes the start time the aspect holds for that identifier, records the elapsed
 * time and result, merges every remote stats entry, and writes the statistics once no queries are
 * left in course.
 */
package br.uel.cross.parallel.mams.operation;

import br.uel.cross.parallel.mams.SlimTree;
import br.uel.cross.parallel.mams.network.ParallelRangeQuery;
import br.uel.cross.parallel.mams.network.ParallelSearchManager;
import br.uel.cross.parallel.mams.network.QueryResultCallback;
import br.uel.cross.parallel.mams.result.TreeResult;
import br.uel.cross.parallel.mams.statiscs.QueryStats;
import br.uel.cross.parallel.mams.statiscs.StatiscsAspect;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class MamOperationParallelRangeQuery extends MamOperation implements
		QueryResultCallback {

	private ParallelSearchManager searchManager;

	private double range;

	/** Ponto de juncao da execucao de performActionMam */
	private static JoinPoint.StaticPart performActionMamJoinPoint;

	static {
		// The join point for performActionMam is built once for the class and reused on every call
		// to notify the aspect.
		Factory factory = new Factory("MamOperationParallelRangeQuery.java",
				MamOperationParallelRangeQuery.class);
		performActionMamJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("4", "performActionMam",
						"br.uel.cross.parallel.mams.operation.MamOperationParallelRangeQuery",
						"[F", "points", "", "void"), 27);
	}

	public MamOperationParallelRangeQuery(SlimTree slimTree,
			ParallelSearchManager searchManager, double range) {
		super(slimTree);
		this.range = range;
		this.searchManager = searchManager;
	}

	@Override
	protected void performActionMam(float[] points) {
		JoinPoint point = Factory.makeJP(performActionMamJoinPoint, this, this, points);
		StatiscsAspect.aspectOf().beforeRegisterNewQuery(point);
		// processElements increments queryNumber only after this method returns, so each line of a
		// points file gets its own key. Calls through performAction(float[]) do not increment it.
		String identifier = String.valueOf(queryNumber);
		ParallelRangeQuery rangeQuery = searchManager.startNewRangeQuery(
				points, range, identifier, this);
		tree.parallelRangeQuery(points, range, rangeQuery);
	}

	public String getIdentifier() {
		return queryNumber + "";
	}

	@Override
	public void handleQueryResult(TreeResult res, String identifier, List<QueryStats> stats) {
		StatiscsAspect statiscsAspect = StatiscsAspect.aspectOf();

		// Unboxing throws NullPointerException if this identifier is not present in queryInCourse.
		long start = statiscsAspect.getQueryInCourse().get(identifier);
		long end = System.nanoTime();
		statiscsAspect.getStats().addResut(identifier, end - start, res);

		for (QueryStats statsIt : stats) {
			statiscsAspect.getStats().mergeStats(statsIt);
		}

		statiscsAspect.getQueryInCourse().remove(identifier);

		// quando nao ha mais consultas em andamento, as estatisticas sao gravadas
		if (statiscsAspect.getQueryInCourse().size() == 0) {
			// Global time ends only when the last query still in course has been answered.
			statiscsAspect.getStats().finishGlobalTime();
			statiscsAspect.writeStats(stats);
		}

		System.out.println("Algoritmo terminou. Escrevendo estatisticas no arquivo");
	}

}
