/*
 * Forwards each PageManager operation unchanged to one wrapped manager. A subclass overrides only
 * the operations it changes and inherits plain delegation for the rest, so decorators can be
 * stacked on each other or on a concrete manager such as HdfsPageManager.
 */
package br.uel.cross.parallel.mams.pagemanager;

import br.uel.cross.parallel.mams.model.NodeTree;

/**
 * Decorador de PageManager: repassa cada chamada ao gerenciador decorado
 */
public abstract class PageManagerDecorator implements PageManager {

	/**
	 * Protected so subclasses can reach the wrapped manager directly. It is set once by the
	 * constructor and never checked, so a null argument fails only at the first forwarded call.
	 */
	protected PageManager pageManager;

	public PageManagerDecorator(PageManager pageManager) {
		this.pageManager = pageManager;
	}

	@Override
	public NodeTree findRoot() {
		return pageManager.findRoot();
	}

	@Override
	public long getBlockId() {
		return pageManager.getBlockId();
	}

	@Override
	public void writeNode(long blockId, NodeTree nodeTree) {
		pageManager.writeNode(blockId, nodeTree);
	}

	@Override
	public void changeRootNode(long rootBlockId, int treeHeight) {
		pageManager.changeRootNode(rootBlockId, treeHeight);
	}

	@Override
	public NodeTree fromFileToNode(long blockId) {
		return pageManager.fromFileToNode(blockId);
	}

	@Override
	public int getTreeHeight() {
		return pageManager.getTreeHeight();
	}

	@Override
	public boolean pageExists(long blockId) {
		return pageManager.pageExists(blockId);
	}

	@Override
	public void deleteIndex() {
		pageManager.deleteIndex();
	}
}
