package br.uel.cross.parallel.mams.network;

import br.uel.cross.parallel.mams.result.TreeResult;
import br.uel.cross.parallel.mams.statiscs.QueryStats;

import java.util.List;

/**
 * Define uma interface de como uma arvore local processa um resultado de uma
 * busca paralela
 */
public interface QueryResultCallback {

	/**
	 * Recebe o resultado de uma busca paralela
	 * 
	 * @param result
	 * @param identifier
	 * @param stats
	 */
	void handleQueryResult(TreeResult result, String identifier,
			List<QueryStats> stats);

}
