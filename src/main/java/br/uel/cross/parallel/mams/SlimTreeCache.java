/*
 * A SlimTree used as an insertion buffer in front of a larger tree. Inserts go into this small
 * tree and are counted; once the count passes the limit, each leaf is handed to the big tree
 * through addNode, and this tree is deleted and starts again from empty. Queries ask the big tree
 * first and then fold in what the buffer still holds, so unflushed inserts remain visible.
 */
package br.uel.cross.parallel.mams;

import br.uel.cross.parallel.mams.distance.MetricEvaluator;
import br.uel.cross.parallel.mams.model.EntryTree;
import br.uel.cross.parallel.mams.model.IndexEntryTree;
import br.uel.cross.parallel.mams.model.IndexNodeTree;
import br.uel.cross.parallel.mams.model.LeafNodeTree;
import br.uel.cross.parallel.mams.model.NodeTree;
import br.uel.cross.parallel.mams.pagemanager.PageManager;
import br.uel.cross.parallel.mams.result.ResultPair;
import br.uel.cross.parallel.mams.result.TreeResult;
import br.uel.cross.parallel.mams.split.Promoter;
import br.uel.cross.parallel.mams.subtreechooser.SubTreeChooser;

public class SlimTreeCache extends SlimTree {

    // Index do Slim
    private SlimTree bigSlim;
    // Limite máximo de elementos
    private int elementLimit;
    // Contagem atual dos elementos
    private int elementCount;

    public SlimTreeCache(
            int elementLimit,
            PageManager pageManager,
            MetricEvaluator metricEvaluator,
            Promoter promoter,
            SubTreeChooser subTreeChooser,
            SlimTree bigSlim) {

        super(pageManager, metricEvaluator, promoter, subTreeChooser);
        this.elementLimit = elementLimit;
        this.bigSlim = bigSlim;
        this.elementCount = 0;
    }

    /**
     * Adiciona um novo elemento a arvore
     *
     * @param spaceElement Ponto do espaço a ser adicionado
     * @param dataFilePointer Ponteiro do objeto no arquivo de dados
     */
    @Override
    public boolean add(float[] spaceElement, long dataFilePointer) {
        // Counting before super.add lets the check below include the new element. With a limit of
        // 3, the fourth add raises the count to 4, flushes all four elements and resets the count
        // to 0, so the count never exceeds limit plus one.
        elementCount += 1;

        boolean split = super.add(spaceElement, dataFilePointer);
        if (elementCount > elementLimit) {
            flushCache(root, null);
            // The flush must come first, because deleteIndex discards the buffered tree and,
            // through the override below, zeroes the count for the next batch.
            deleteIndex();
        }

        return split;
    }

    /**
     * Deleta o indice do slim
     */
    @Override
    public void deleteIndex() {
        elementCount = 0;
        super.deleteIndex();
    }

    @Override
    public boolean isCache() {
        return true;
    }

    /**
     * Percorre a árvore, adicionando as folhas a arvore big slim. Escreve
     * consecutivamente para salvar a ordem previamente definida dos nós
     */
    private void flushCache(NodeTree root, EntryTree entry) {
        // Walks depth-first through index entries in stored order, loading each child page through
        // the page manager; the entry that points to a leaf is passed down so its space element
        // becomes that leaf's representative in the big tree.
        if (root instanceof IndexNodeTree) {
            for (EntryTree element : root.getEntries()) {
                IndexEntryTree indexEntry = (IndexEntryTree) element;
                flushCache(
                        getPageManager().fromFileToNode(indexEntry.getPtr()),
                        indexEntry);
            }
        } else if (root instanceof LeafNodeTree) {

            LeafNodeTree leafNode = (LeafNodeTree) root;
            if (entry != null) {
                bigSlim.addNode(leafNode, entry.getSpaceElement());
            } else {
                // When the root is itself a leaf there is no parent entry, so the leaf's first
                // element serves as the representative.
                float[] sampleElement = leafNode.getEntry(0).getSpaceElement();
                bigSlim.addNode(leafNode, sampleElement);
            }
        }

    }

    @Override
    public TreeResult simpleRangeQuery(float[] sample, double radius) {
        TreeResult slimResult = bigSlim.simpleRangeQuery(sample, radius);
        // A null root means nothing is buffered, so the big tree's answer is returned as is.
        if (this.root != null) {
            TreeResult cacheResult = super.simpleRangeQuery(sample, radius);
            slimResult.mergeResult(cacheResult);
        }

        return slimResult;
    }

    @Override
    public TreeResult nearestQuery(float[] sample, int k, boolean tie) {
        TreeResult slimResult = bigSlim.nearestQuery(sample, k, tie);
        if (this.root != null) {
            TreeResult<Long> cacheResult = super.nearestQuery(sample, k, tie);
            // Each buffered pair is added to the big tree's result, and knnCutOldResult runs after
            // every addition rather than once after the loop.
            for (ResultPair pair : cacheResult.getPairs()) {
                slimResult.addPair(pair);
                slimResult.knnCutOldResult();
            }
        }

        return slimResult;
    }
}
