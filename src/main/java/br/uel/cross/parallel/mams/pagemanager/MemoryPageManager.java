package br.uel.cross.parallel.mams.pagemanager;

import br.uel.cross.parallel.mams.model.NodeTree;
import br.uel.cross.parallel.mams.statiscs.StatiscsAspect;

import java.util.HashMap;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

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

	/** Ponto de juncao da execucao de writeNode */
	private static JoinPoint.StaticPart writeNodeJoinPoint;

	static {
		// Built once and reused, so the aspect sees each call as an execution of writeNode.
		Factory factory = new Factory("MemoryPageManager.java", MemoryPageManager.class);
		writeNodeJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "writeNode",
						"br.uel.cross.parallel.mams.pagemanager.MemoryPageManager",
						"long:br.uel.cross.parallel.mams.model.NodeTree", "blockId:nodeTree", "", "void"), 72);
	}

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
		JoinPoint point = Factory.makeJP(writeNodeJoinPoint, this, this, blockId, nodeTree);
		// The write runs inside the statistics aspect, which counts and times it when a query's
		// stats exist and takes the node from the join point arguments; the original body is
		// writeNodeBody.
		StatiscsAspect.aspectOf().aroundDiskAccessWriting(new AroundClosure(new Object[] { this, blockId, nodeTree }) {
			public Object run(Object[] args) throws Throwable {
				writeNodeBody(blockId, nodeTree);
				return null;
			}
		}, point);
	}

	private void writeNodeBody(long blockId, NodeTree nodeTree) {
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
		// The read runs inside the statistics aspect, which counts and times it when a query's
		// stats exist; the original body is fromFileToNodeBody.
		return StatiscsAspect.aspectOf().aroundDiskAccessReading(new AroundClosure(new Object[] { this, blockId }) {
			public Object run(Object[] args) throws Throwable {
				return fromFileToNodeBody(blockId);
			}
		});
	}

	private NodeTree fromFileToNodeBody(long blockId) {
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
