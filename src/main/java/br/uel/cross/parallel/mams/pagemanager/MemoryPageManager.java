package br.uel.cross.parallel.mams.pagemanager;

import br.uel.cross.parallel.mams.model.NodeTree;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementa em memória o PageManager sem realizar nenhuma operação em disco.
 */
public class MemoryPageManager implements PageManager {

	/**
	 * Nodes keyed by block id; nothing is written to disk.
	 */
	private Map<Long, NodeTree> nodeMap;
	private NodeTree root;
	private int height;
	private long blockId;

	public MemoryPageManager() {
		this.nodeMap = new HashMap<Long, NodeTree>();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see br.uel.cross.parallel.mams.pagemanager.PageManager#findRoot()
	 */
	@Override
	public NodeTree findRoot() {
		return root;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see br.uel.cross.parallel.mams.pagemanager.PageManager#getBlockId()
	 */
	@Override
	public long getBlockId() {
		// Returns the current id then advances it, so ids start at 0 and each call yields a new
		// one.
		return blockId++;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * br.uel.cross.parallel.mams.pagemanager.PageManager#writeNode(long,
	 * br.uel.cross.parallel.mams.model.NodeTree)
	 */
	@StatiscsDiskWritting
	public void writeNode(long blockId, NodeTree nodeTree) {
		nodeMap.put(blockId, nodeTree);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * br.uel.cross.parallel.mams.pagemanager.PageManager#changeRootNode(
	 * long, int)
	 */
	public void changeRootNode(long rootBlockId, int treeHeight) {
		// The root block must already be written; otherwise root becomes null.
		root = nodeMap.get(rootBlockId);
		this.height = treeHeight;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * br.uel.cross.parallel.mams.pagemanager.PageManager#fromFileToNode(long)
	 */
	@StatiscsDiskReading
	public NodeTree fromFileToNode(long blockId) {
		return nodeMap.get(blockId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see br.uel.cross.parallel.mams.pagemanager.PageManager#getTreeHeight()
	 */
	public int getTreeHeight() {
		return height;
	}

	@Override
	public boolean pageExists(long blockId) {
		return nodeMap.containsKey(blockId);
	}

	@Override
	public void deleteIndex() {
		// Clears the nodes and root but keeps the block counter and height, so new ids continue
		// from the last one.
		root = null;
		nodeMap.clear();
	}

}
