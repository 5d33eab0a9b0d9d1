/*
 * Counts how many index and leaf nodes were pruned and not pruned at each tree level, and renders
 * the counts as text. Index levels run from 1 to treeHeight minus 1, and leaves are counted only
 * at treeHeight. The constructor puts a zero under each of those keys, so every add method can
 * read the current count before incrementing it. Each add method checks the level first and then
 * bumps one of the four maps.
 */
package br.uel.cross.parallel.mams.result;

import java.util.HashMap;
import java.util.Map;

/**
 * Classe que informa os detalhes de poda em nós de Indice como folhas
 */
public class PruningInfo {

	private Map<Integer, Integer> indexPruned;// PODADOS
	private Map<Integer, Integer> indexNonPruned; // NÃO PODADOS

	private Map<Integer, Integer> leafPruned; // PODADOS
	private Map<Integer, Integer> leafNonPruned; // NÃO PODADOS

	private int treeHeight;

	public PruningInfo(int treeHeight) {
		this.indexPruned = new HashMap<Integer, Integer>();
		this.indexNonPruned = new HashMap<Integer, Integer>();

		this.leafPruned = new HashMap<Integer, Integer>();
		this.leafNonPruned = new HashMap<Integer, Integer>();
		this.treeHeight = treeHeight;
		intializeMap();
	}

	private void intializeMap() {
		// With treeHeight 3, index levels 1 and 2 start at zero, and level 3 goes to the leaf
		// maps.
		for (int i = 1; i <= treeHeight - 1; i++) {
			indexPruned.put(i, 0);
			indexNonPruned.put(i, 0);
		}
		
		leafPruned.put(treeHeight, 0);
		leafNonPruned.put(treeHeight, 0);
	}

	public void addIndexPruning(int height) {
		addValueMap(height, indexPruned);
	}

	public void addIndexNonPruning(int height) {
		addValueMap(height, indexNonPruned);
	}

	public void addLeafPruning(int height) {
		addValueMap(height, leafPruned);
	}

	public void addLeafNonPruning(int height) {
		addValueMap(height, leafNonPruned);
	}

	private void addValueMap(int height, Map<Integer, Integer> map) {
		validateHeight(height);
		int value = map.get(height);
		map.put(height, ++value);
	}

	/**
	 * Accepts levels 1 through treeHeight inclusive, whichever map the caller targets.
	 */
	private void validateHeight(int height) {
		if (height <= 0)
			throw new IllegalArgumentException("Altura nao pode ser menor ou igual a 0");
		else if (height > treeHeight)
			throw new IllegalArgumentException("Altura nao pode ser maior que " + treeHeight);
	}
	
	/**
	 * Writes one line per index level and then one leaf line, each as pruned over not pruned.
	 */
	public String getStatsPruning(){
		StringBuilder pruning = new StringBuilder();
		pruning.append("PODA / NÃO PODA\n");
		
		for (int i = 1; i <= treeHeight - 1; i++) {
			pruning.append("Altura Indice " + i + " => "  + indexPruned.get(i) + " / " + indexNonPruned.get(i) + "\n");
		}
		
		pruning.append("Altura Folha " + treeHeight + " => " + leafPruned.get(treeHeight) + "/" + leafNonPruned.get(treeHeight));
		
		return pruning.toString();
		
	}

}
