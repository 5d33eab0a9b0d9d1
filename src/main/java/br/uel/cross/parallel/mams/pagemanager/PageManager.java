package br.uel.cross.parallel.mams.pagemanager;

import br.uel.cross.parallel.mams.model.NodeTree;

/**
 * Storage contract for tree nodes addressed by block id.
 */
public interface PageManager {
	
	/**
	 * retorna o nó raiz
	 * @return
	 */
	public abstract NodeTree findRoot();

	/**
	 * Retorna um novo Id de bloco disponivel
	 * @return
	 */
	public abstract long getBlockId();

	/**
	 * Salva o nó indexado por um blockId em forma de node
	 * @param blockId
	 * @param nodeTree
	 */
	public abstract void writeNode(long blockId, NodeTree nodeTree);

	/**
	 * Permite alterar o nó raiz do indice com uma nova altura aumentando a arvore
	 * @param rootBlockId
	 * @param treeHeight
	 */
	public abstract void changeRootNode(long rootBlockId, int treeHeight);

	/**
	 * Retorna o nó vindo do arquivo através do blockId
	 * @param blockId
	 * @return
	 */
	public abstract NodeTree fromFileToNode(long blockId);

	/**
	 * Retorna a altura do indice
	 * @return
	 */
	public abstract int getTreeHeight();
	
	
	/**
	 * True when a node has been written for this block id; decorators use it to decide on a direct
	 * write.
	 */
	public abstract boolean pageExists(long blockId);

	/**
	 * Deleta o indices
	 */
	public abstract void deleteIndex();

	
}
