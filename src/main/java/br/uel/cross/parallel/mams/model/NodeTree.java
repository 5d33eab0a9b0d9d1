package br.uel.cross.parallel.mams.model;

import br.uel.cross.parallel.util.EntrySizeMeasurer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Esta classe eh responsavel por definir as informacoes comuns entre as classes
 * de nos da arvore
 * 
 */
public abstract class NodeTree implements Serializable {

	private static final long serialVersionUID = 8369478018922415153L;

	/**
	 * Armazena a lista de entradas associadas a este no
	 */
	protected List<EntryTree> entries;

	/**
	 * Indica o id do no
	 */
	protected long blockId;

	public NodeTree() {
		entries = new ArrayList<EntryTree>();
	}

	public NodeTree(long fileId) {
		entries = new ArrayList<EntryTree>();
		this.blockId = fileId;
	}

	/**
	 * Adds the entry only if the node still has room; the capacity depends on whether it is a leaf
	 * or index entry and on the cache flag, and is measured from the current entries.
	 */
	public boolean addEntry(EntryTree entry, boolean cache) {
		int maxEntries = 0;
		if (cache) {
			maxEntries = entry instanceof LeafEntryTree ? EntrySizeMeasurer
					.getNumberOfLeafEntriesCache(getEntries())
					: EntrySizeMeasurer.getNumberOfIndexEntriesCache(getEntries());
		} else {
			maxEntries = entry instanceof LeafEntryTree ? EntrySizeMeasurer
					.getNumberOfLeafEntries(getEntries())
					: EntrySizeMeasurer.getNumberOfIndexEntries(getEntries());
		}

		// A full node returns false and leaves the entries untouched, so the caller must split or
		// place the entry elsewhere.
		if (getEntries().size() >= maxEntries) {
			return false;
		} else {
			entries.add(entry);
			return true;
		}
	}

	/**
	 * Merges all entries of a leaf into this node, or none of them if the total would reach the
	 * capacity.
	 */
	public boolean addNode(LeafNodeTree leafNode) {
		int maxEntries = leafNode instanceof LeafNodeTree ? EntrySizeMeasurer
				.getNumberOfLeafEntries(getEntries()) : EntrySizeMeasurer
				.getNumberOfIndexEntries(getEntries());

		// as entradas do no folha sao adicionadas diretamente, sem copia
		if (getEntries().size() + leafNode.getNumberOfEntries() >= maxEntries) {
			return false;
		} else {
			for (EntryTree entryTree : leafNode.getEntries())
				entries.add(entryTree);
			return true;
		}

	}

	public boolean addEntry(EntryTree entry) {
		return addEntry(entry, false);
	}

	public List<EntryTree> getEntries() {
		return entries;
	}

	/**
	 * The list is stored as given, so later changes by the caller affect this node.
	 */
	public void setEntry(List<EntryTree> entries) {
		this.entries = entries;
	}

	public EntryTree getEntry(int index) {
		return entries.get(index);
	}

	public abstract boolean isLeaf();

	public long getBlockId() {
		return blockId;
	}

	public void setBlockId(long blockId) {
		this.blockId = blockId;
	}

	/**
	 * Always false here.
	 */
	public boolean entryFitNode(EntryTree entry) {
		return false;
	}

	public int getNumberOfEntries() {
		return entries.size();
	}

	/**
	 * Este metodo apaga todas as entradas do no
	 */
	public void removeAll() {
		entries.clear();
	}

	@Override
	public String toString() {
		String tipo = this instanceof LeafNodeTree ? "NÓ FOLHA " + blockId
				: "NÓ ÍNDICE " + blockId;
		return tipo + "\nNúmero de Entradas ==> " + entries.size()
				+ "\nEntradas  ==> " + entries;
	}

	/**
	 * Retorna a ultima entrada da lista de entradas
	 * @return
	 */
	public EntryTree getLastEntry() {
		// Throws when the node has no entries.
		return entries.get(entries.size()-1);
	}
	
	public abstract EntryTree createEntry();

	public abstract double getMinimumRadius();

	public abstract int getTotalObjectCount();
}
