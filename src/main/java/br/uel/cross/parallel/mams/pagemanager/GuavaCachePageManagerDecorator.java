package br.uel.cross.parallel.mams.pagemanager;

import br.uel.cross.parallel.mams.model.NodeTree;
import br.uel.cross.parallel.mams.statiscs.StatiscsAspect;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheLoader.InvalidCacheLoadException;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Write-back cache over another PageManager: nodes live in a size-bounded Guava cache and reach
 * the wrapped manager when evicted, overwritten or flushed.
 */
public class GuavaCachePageManagerDecorator extends PageManagerDecorator {

	private LoadingCache<Long, NodeTree> guavaCache;
	private int numberOfElements;

	/** Ponto de juncao da execucao de writeNode */
	private static JoinPoint.StaticPart writeNodeJoinPoint;

	static {
		// Built once and reused, so the aspect sees each call as an execution of writeNode.
		Factory factory = new Factory("GuavaCachePageManagerDecorator.java", GuavaCachePageManagerDecorator.class);
		writeNodeJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "writeNode",
						"br.uel.cross.parallel.mams.pagemanager.GuavaCachePageManagerDecorator",
						"long:br.uel.cross.parallel.mams.model.NodeTree", "blockId:node", "", "void"), 80);
	}

	public GuavaCachePageManagerDecorator(PageManager pageManager, int numberOfElements) {
		super(pageManager);
		this.numberOfElements = numberOfElements;
		loadCache();
	}

	private void loadCache() {
		RemovalListener<Long, NodeTree> listener = new RemovalNodeListener(super.pageManager);
		 // Every removal, including eviction past numberOfElements and replacement by put, hands
		 // the old node to the listener, which writes it through.
		 guavaCache = CacheBuilder.newBuilder().maximumSize(numberOfElements)
					.recordStats().removalListener(listener).build(new CacheLoader<Long, NodeTree>() {
						public NodeTree load(Long key) throws Exception {
							return pageManager.fromFileToNode(key);
						}
					});
	}

	/**
	 * Writes every cached node to the wrapped manager but leaves the cache populated, so entries
	 * may be written again on later removal.
	 */
	public void flushCache() {
		ConcurrentMap<Long, NodeTree> cacheMap = guavaCache.asMap();
		for (Map.Entry<Long, NodeTree> entry : cacheMap.entrySet()) {
			long blockId = entry.getKey();
			NodeTree nodeTree = entry.getValue();
			super.pageManager.writeNode(blockId, nodeTree);
		}
		//TODO ver uma forma de limpar o cache
	}

	public CacheStats getStats() {
		return guavaCache.stats();
	}

	@StatiscsDiskWritting
	@Override
	public void writeNode(long blockId, NodeTree node) {
		JoinPoint point = Factory.makeJP(writeNodeJoinPoint, this, this, blockId, node);
		try {
			writeNodeBody(blockId, node);
		} finally {
			// The statistics aspect copies the cache hit and miss totals after each write, as an
			// after advice; the original body is writeNodeBody.
			StatiscsAspect.aspectOf().onProcessCacheStats(point);
		}
	}

	private void writeNodeBody(long blockId, NodeTree node) {
		// A block unknown to the wrapped manager is written first so the cache loader below can
		// find it on a miss.
		if (!pageManager.pageExists(blockId))
			pageManager.writeNode(blockId, node);
		
		try {
			NodeTree nodeCache = guavaCache.get(blockId);
			// Only replaces the cached node when hash codes differ; an equal hash keeps the cached
			// instance.
			if(nodeCache.hashCode() != node.hashCode())
				guavaCache.put(blockId, node);
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

	@Override
	public NodeTree fromFileToNode(long key) {
		NodeTree node = null;
		try {
			// Misses load through the wrapped manager; on a load failure, or when it has no such
			// page, the trace is printed and null is returned.
			node = guavaCache.get(key);
		} catch (ExecutionException | InvalidCacheLoadException e) {
			e.printStackTrace();
		}
		return node;
	}

	/**
	 * Bridges cache removals back to storage so evicted nodes are not lost.
	 */
	private class RemovalNodeListener implements RemovalListener<Long, NodeTree> {

		private PageManager pageManager;

		public RemovalNodeListener(PageManager pageManager) {
			this.pageManager = pageManager;
		}

		@Override
		public void onRemoval(RemovalNotification<Long, NodeTree> notification) {
			long blockId = notification.getKey();
			NodeTree nodeTree = notification.getValue();
			pageManager.writeNode(blockId, nodeTree);

		}

	}

}
