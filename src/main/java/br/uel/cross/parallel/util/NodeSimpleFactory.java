/*
 * Creates a LeafNodeTree when isLeaf is true and an IndexNodeTree otherwise, returned as NodeTree.
 */
package br.uel.cross.parallel.util;

import br.uel.cross.parallel.mams.model.IndexNodeTree;
import br.uel.cross.parallel.mams.model.LeafNodeTree;
import br.uel.cross.parallel.mams.model.NodeTree;

public class NodeSimpleFactory {
	static public NodeTree create(final boolean isLeaf) {

		if (isLeaf)
			return new LeafNodeTree();
		else
			return new IndexNodeTree();

	}
}
