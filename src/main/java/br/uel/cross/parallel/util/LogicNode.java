package br.uel.cross.parallel.util;

import br.uel.cross.parallel.mams.distance.MetricEvaluator;
import br.uel.cross.parallel.mams.model.EntryTree;
import br.uel.cross.parallel.mams.model.NodeTree;

import java.util.List;

/**
 * No logico usado na quebra (split): as entradas do no cheio mais a nova, os
 * dois representantes escolhidos pelo Promoter e, quando o Promoter ja decidiu,
 * o grupo (0 ou 1) de cada entrada
 */
public class LogicNode {

	private List<EntryTree> entries;

	private int representative1;

	private int representative2;

	private int[] groups;

	/**
	 * The list is used as given, not copied, so later changes to it show through this node.
	 */
	public LogicNode(List<EntryTree> entries) {
		this.entries = entries;
	}

	public List<EntryTree> getEntries() {
		return entries;
	}

	public int getNumberOfEntries() {
		return entries.size();
	}

	public EntryTree getEntry(int index) {
		return entries.get(index);
	}

	public void setRepresentatives(int representative1, int representative2) {
		this.representative1 = representative1;
		this.representative2 = representative2;
	}

	public EntryTree getRepresentative1() {
		return entries.get(representative1);
	}

	public EntryTree getRepresentative2() {
		return entries.get(representative2);
	}

	public void setGroups(int[] groups) {
		this.groups = groups;
	}

	/**
	 * Distribui as entradas entre os dois nos: cada representante fica no seu
	 * no; as demais seguem o grupo definido pelo Promoter ou, sem grupos, vao
	 * para o representante mais proximo. Atualiza a distancia de cada entrada
	 * ao seu representante.
	 */
	public void distribute(NodeTree node1, float[] rep1, NodeTree node2,
			float[] rep2, MetricEvaluator me) {
		for (int i = 0; i < entries.size(); i++) {
			EntryTree entry = entries.get(i);
			double dist1 = me.getDistance(rep1, entry.getSpaceElement());
			double dist2 = me.getDistance(rep2, entry.getSpaceElement());
			boolean first;
			// Each representative goes to its own node whatever the groups or distances say, so
			// neither node ends up empty, even when every distance ties.
			if (i == representative1 || i == representative2)
				first = i == representative1;
			else if (groups != null)
				first = groups[i] == 0;
			else
				first = dist1 <= dist2;
			// The stored distance is to the representative of the node the entry joins; with
			// Promoter groups that can be the farther of the two.
			entry.setDistanceToParent(first ? dist1 : dist2);
			(first ? node1 : node2).getEntries().add(entry);
		}
	}
}
