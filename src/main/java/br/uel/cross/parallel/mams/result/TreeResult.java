package br.uel.cross.parallel.mams.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Resposta de uma consulta: os pares em ordem crescente de distancia. Para o
 * knn guarda o k e se os empates no k-esimo vizinho entram na resposta
 */
public class TreeResult<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<ResultPair<T>> pairs = new ArrayList<ResultPair<T>>();

	private int k;

	private boolean tie;

	public TreeResult() {
	}

	public TreeResult(int k, boolean tie) {
		this.k = k;
		this.tie = tie;
	}

	/**
	 * Insere o par depois dos que tem distancia menor ou igual
	 */
	public void addPair(ResultPair<T> pair) {
		// Binary search for the first pair with a strictly greater distance, so equal distances
		// keep insertion order. Distances 1, 2, 2, 3 plus a new 2 insert it at index 3.
		int low = 0;
		int high = pairs.size();
		while (low < high) {
			// The unsigned shift keeps the midpoint correct even if low + high overflows.
			int middle = (low + high) >>> 1;
			if (pairs.get(middle).getDistance() <= pair.getDistance())
				low = middle + 1;
			else
				high = middle;
		}
		pairs.add(low, pair);
	}

	public void mergeResult(TreeResult<T> result) {
		pairs.addAll(result.getPairs());
		// a ordenacao e estavel: pares de mesma distancia mantem a ordem
		Collections.sort(pairs, new Comparator<ResultPair<T>>() {
			public int compare(ResultPair<T> a, ResultPair<T> b) {
				return Double.compare(a.getDistance(), b.getDistance());
			}
		});
	}

	/**
	 * Mantem os k mais proximos e, com empate, tambem os que estao na distancia
	 * do k-esimo
	 */
	public void knnCutOldResult() {
		// When there are more pairs than k, k must be at least 1.
		if (pairs.size() <= k)
			return;
		int end = k;
		double kthDistance = pairs.get(k - 1).getDistance();
		// Distances are compared exactly. With k 2 and distances 1, 3, 3, 5, a tie keeps 1, 3, 3
		// and no tie keeps 1, 3.
		while (tie && end < pairs.size()
				&& pairs.get(end).getDistance() == kthDistance)
			end++;
		pairs.subList(end, pairs.size()).clear();
	}

	public List<ResultPair<T>> getPairs() {
		// Returns the live list, not a copy.
		return pairs;
	}

	public int getNumberOfEntries() {
		return pairs.size();
	}
}
