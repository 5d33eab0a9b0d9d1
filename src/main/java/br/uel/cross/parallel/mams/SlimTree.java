package br.uel.cross.parallel.mams;

import br.uel.cross.parallel.mams.distance.MetricEvaluator;
import br.uel.cross.parallel.mams.model.EntryTree;
import br.uel.cross.parallel.mams.model.IndexEntryTree;
import br.uel.cross.parallel.mams.model.IndexNodeTree;
import br.uel.cross.parallel.mams.model.LeafEntryTree;
import br.uel.cross.parallel.mams.model.LeafNodeTree;
import br.uel.cross.parallel.mams.model.NodeTree;
import br.uel.cross.parallel.mams.network.ParallelRangeQuery;
import br.uel.cross.parallel.mams.pagemanager.PageManager;
import br.uel.cross.parallel.mams.result.PruningInfo;
import br.uel.cross.parallel.mams.result.ResultPair;
import br.uel.cross.parallel.mams.result.TreeResult;
import br.uel.cross.parallel.mams.split.Promoter;
import br.uel.cross.parallel.mams.subtreechooser.SubTreeChooser;
import br.uel.cross.parallel.util.EntrySizeMeasurer;
import br.uel.cross.parallel.util.LogicNode;
import br.uel.cross.parallel.util.NodeSimpleFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.PriorityQueue;

/**
 * Slim-tree paginada: as folhas guardam os objetos e os nós índice os representantes das
 * subárvores com o raio de cobertura. Cada entrada guarda a distância ao representante do seu nó,
 * usada na poda pela desigualdade triangular.
 */
public class SlimTree {

    private PageManager pageManager;
    private MetricEvaluator metricEvaluator;
    private Promoter promoter;
    private SubTreeChooser subTreeChooser;

    // Raiz da árvore, null quando o índice está vazio
    protected NodeTree root;
    // Número de níveis: uma raiz folha sozinha tem altura 1
    private int height;
    // Se a última inserção quebrou algum nó
    private boolean split;

    public SlimTree(
            PageManager pageManager,
            MetricEvaluator metricEvaluator,
            Promoter promoter,
            SubTreeChooser subTreeChooser) {
        this.pageManager = pageManager;
        this.metricEvaluator = metricEvaluator;
        this.promoter = promoter;
        this.subTreeChooser = subTreeChooser;
        // Root and height are read from the page manager, so an existing index reopens where it
        // was; height is 0 only when it is empty.
        this.root = pageManager.findRoot();
        this.height = root == null ? 0 : pageManager.getTreeHeight();
    }

    /**
     * Adiciona um elemento; retorna se algum nó foi quebrado
     */
    public boolean add(float[] spaceElement, long dataFilePointer) {
        LeafEntryTree entry = new LeafEntryTree(spaceElement, dataFilePointer);
        // Reset on every call; place sets it when any node overflows.
        split = false;
        // The first object becomes a leaf root of height 1.
        if (root == null) {
            NodeTree leaf = new LeafNodeTree();
            leaf.addEntry(entry, isCache());
            writeNewRoot(leaf, 1);
        } else {
            insert(entry, 0);
        }
        return split;
    }

    /**
     * Coloca uma folha inteira (vinda do cache de inserção) nesta árvore: junta-a à folha escolhida
     * quando cabe, senão grava uma nova folha e insere a sua entrada como qualquer outra.
     */
    public void addNode(LeafNodeTree leafNode, float[] representative) {
        NodeTree leaf = new LeafNodeTree();
        // Only the list is new; the entry objects are shared with leafNode, so distances set below
        // change them there too.
        leaf.setEntry(new ArrayList<EntryTree>(leafNode.getEntries()));
        if (root == null) {
            writeNewRoot(leaf, 1);
        } else if (leaf.getNumberOfEntries() > EntrySizeMeasurer.getNumberOfLeafEntries(leaf.getEntries())) {
            // a folha do cache não cabe num bloco desta árvore: os objetos entram um a um
            for (EntryTree entry : leaf.getEntries()) {
                add(entry.getSpaceElement(), ((LeafEntryTree) entry).getRowId());
            }
        } else if (root.isLeaf()) {
            if (root.addNode(leafNode)) {
                pageManager.writeNode(root.getBlockId(), root);
            } else {
                leaf.setBlockId(pageManager.getBlockId());
                // The old root is represented by its first entry, so its distances are recomputed
                // against that element.
                growRoot(newIndexEntry(root, root.getEntry(0).getSpaceElement()),
                        newIndexEntry(leaf, representative));
            }
        } else {
            Deque<NodeTree> path = new ArrayDeque<NodeTree>();
            Deque<Integer> chosen = new ArrayDeque<Integer>();
            Deque<float[]> representatives = new ArrayDeque<float[]>();
            NodeTree target = descend(representative, 0, path, chosen, representatives);
            if (target.addNode(leafNode)) {
                // representatives.peek() is the target leaf's own representative.
                for (EntryTree entry : leaf.getEntries()) {
                    setDistance(entry, representatives.peek());
                }
                pageManager.writeNode(target.getBlockId(), target);
                // Nothing was split, so going up only refreshes radius and count along the path.
                ascend(path, chosen, representatives, target, null);
            } else {
                leaf.setBlockId(pageManager.getBlockId());
                // Level 1 exists here because the root is an index node, so the whole leaf hangs
                // from an index node.
                insert(newIndexEntry(leaf, representative), 1);
            }
        }
    }

    /**
     * Insere a entrada num nó do nível dado, contado a partir das folhas (0)
     */
    private void insert(EntryTree entry, int level) {
        Deque<NodeTree> path = new ArrayDeque<NodeTree>();
        Deque<Integer> chosen = new ArrayDeque<Integer>();
        Deque<float[]> representatives = new ArrayDeque<float[]>();
        NodeTree target = descend(entry.getSpaceElement(), level, path, chosen, representatives);
        IndexEntryTree[] promoted = place(target, representatives.peek(), entry);
        ascend(path, chosen, representatives, target, promoted);
    }

    /**
     * Desce pela escolha de subárvore até o nível dado, empilhando o caminho, a entrada escolhida
     * em cada nó e o representante de cada nó (null para a raiz)
     */
    private NodeTree descend(float[] element, int level, Deque<NodeTree> path,
            Deque<Integer> chosen, Deque<float[]> representatives) {
        NodeTree node = root;
        // An empty array marks the root, which has no representative; setDistance gives 0 for it.
        representatives.push(new float[0]);
        // From height - 1 down to level + 1: with height 3 and level 0 it descends twice, root to
        // level 1 to leaf.
        for (int depth = height - 1; depth > level; depth--) {
            int index = subTreeChooser.subtreeChooser((IndexNodeTree) node, element, metricEvaluator);
            IndexEntryTree entry = (IndexEntryTree) node.getEntry(index);
            path.push(node);
            chosen.push(index);
            representatives.push(entry.getSpaceElement());
            node = pageManager.fromFileToNode(entry.getPtr());
        }
        return node;
    }

    /**
     * Sobe pelo caminho atualizando raio e contagem das entradas, ou trocando a entrada do nó
     * quebrado pelas duas promovidas; uma quebra da raiz cria uma nova raiz
     */
    private void ascend(Deque<NodeTree> path, Deque<Integer> chosen,
            Deque<float[]> representatives, NodeTree child, IndexEntryTree[] promoted) {
        // Drops the target's own representative, so the top now matches the top of path.
        representatives.pop();
        while (!path.isEmpty()) {
            NodeTree node = path.pop();
            int index = chosen.pop();
            float[] representative = representatives.pop();
            // The child's current radius and count replace the chosen entry's values.
            if (promoted == null) {
                IndexEntryTree entry = (IndexEntryTree) node.getEntry(index);
                entry.setConveringRadius(child.getMinimumRadius());
                entry.setObjectCount(child.getTotalObjectCount());
                pageManager.writeNode(node.getBlockId(), node);
            } else {
                // promoted[0] keeps the split node's block, so it replaces the old entry in place;
                // promoted[1] is new and may split this node too.
                setDistance(promoted[0], representative);
                node.getEntries().set(index, promoted[0]);
                promoted = place(node, representative, promoted[1]);
            }
            child = node;
        }
        // A split that reaches the root adds one level.
        if (promoted != null) {
            growRoot(promoted[0], promoted[1]);
        }
    }

    /**
     * Põe a entrada no nó e o grava; se o nó está cheio, quebra-o e retorna as duas entradas que
     * o substituem no pai
     */
    private IndexEntryTree[] place(NodeTree node, float[] representative, EntryTree entry) {
        // The distance is set before adding, since the node keeps it.
        setDistance(entry, representative);
        if (node.addEntry(entry, isCache())) {
            pageManager.writeNode(node.getBlockId(), node);
            return null;
        }
        split = true;
        // The overflowing set is a copy plus the new entry; the full node itself is left as it
        // was.
        ArrayList<EntryTree> entries = new ArrayList<EntryTree>(node.getEntries());
        entries.add(entry);
        LogicNode logicNode = new LogicNode(entries);
        promoter.promote(logicNode, metricEvaluator);

        NodeTree node1 = NodeSimpleFactory.create(node.isLeaf());
        NodeTree node2 = NodeSimpleFactory.create(node.isLeaf());
        // node1 reuses the old block, so pointers to it stay valid; node2 gets a new block.
        node1.setBlockId(node.getBlockId());
        node2.setBlockId(pageManager.getBlockId());
        float[] representative1 = logicNode.getRepresentative1().getSpaceElement();
        float[] representative2 = logicNode.getRepresentative2().getSpaceElement();
        promoter.distribute(logicNode, node1, representative1, node2, representative2, metricEvaluator);
        // Until growRoot replaces it, root must point at the half that now owns the old block.
        if (node == root) {
            root = node1;
        }
        return new IndexEntryTree[] {indexEntry(node1, representative1), indexEntry(node2, representative2)};
    }

    /**
     * Calcula a distância de cada entrada do nó ao novo representante e cria a entrada índice
     */
    private IndexEntryTree newIndexEntry(NodeTree node, float[] representative) {
        for (EntryTree entry : node.getEntries()) {
            setDistance(entry, representative);
        }
        return indexEntry(node, representative);
    }

    /**
     * Grava o nó e cria a entrada índice que aponta para ele
     */
    private IndexEntryTree indexEntry(NodeTree node, float[] representative) {
        pageManager.writeNode(node.getBlockId(), node);
        IndexEntryTree entry = new IndexEntryTree(representative, node.getBlockId());
        // The radius comes from the distances just set, so setDistance must run first.
        entry.setConveringRadius(node.getMinimumRadius());
        entry.setObjectCount(node.getTotalObjectCount());
        return entry;
    }

    private void setDistance(EntryTree entry, float[] representative) {
        // A null or empty representative means root level, distance 0.
        entry.setDistanceToParent(representative == null || representative.length == 0
                ? 0 : metricEvaluator.getDistance(representative, entry.getSpaceElement()));
    }

    private void growRoot(IndexEntryTree entry1, IndexEntryTree entry2) {
        NodeTree newRoot = new IndexNodeTree();
        newRoot.getEntries().add(entry1);
        newRoot.getEntries().add(entry2);
        writeNewRoot(newRoot, height + 1);
    }

    private void writeNewRoot(NodeTree node, int treeHeight) {
        for (EntryTree entry : node.getEntries()) {
            // Root entries have no parent; searches start at the root with NaN and never read
            // these.
            entry.setDistanceToParent(0);
        }
        node.setBlockId(pageManager.getBlockId());
        pageManager.writeNode(node.getBlockId(), node);
        height = treeHeight;
        // Root block and height are stored together, so a reopened tree finds both.
        pageManager.changeRootNode(node.getBlockId(), height);
        root = node;
    }

    /**
     * Todos os objetos a distância menor ou igual ao raio
     */
    public TreeResult simpleRangeQuery(float[] sample, double radius) {
        TreeResult<Long> result = new TreeResult<Long>();
        if (root != null) {
            // NaN makes every root entry be measured directly.
            rangeSearch(root, sample, radius, Double.NaN, 1, result, null);
        }
        return result;
    }

    /**
     * Busca por abrangência a partir do bloco de uma subárvore (usada pelos servidores)
     */
    public TreeResult<Long> subtreeRangeQuery(long blockId, float[] sample, double radius) {
        TreeResult<Long> result = new TreeResult<Long>();
        // The subtree's representative is unknown here, so it starts with NaN like the root.
        rangeSearch(pageManager.fromFileToNode(blockId), sample, radius, Double.NaN, 1, result, null);
        return result;
    }

    /**
     * A mesma busca por abrangência, contando as entradas podadas e não podadas por nível
     */
    public PruningInfo simpleRangeQueryWithPruningInfo(float[] sample, double radius) {
        // One slot per level; levels count from 1 at the root.
        PruningInfo info = new PruningInfo(height);
        if (root != null) {
            rangeSearch(root, sample, radius, Double.NaN, 1, new TreeResult<Long>(), info);
        }
        return info;
    }

    /**
     * Percorre o nó; distanceToRepresentative é NaN quando o nó não tem representante conhecido
     */
    private void rangeSearch(NodeTree node, float[] sample, double radius,
            double distanceToRepresentative, int level, TreeResult<Long> result, PruningInfo info) {
        for (EntryTree entry : node.getEntries()) {
            double coveringRadius = node.isLeaf() ? 0 : ((IndexEntryTree) entry).getConveringRadius();
            // By the triangle inequality, |d(q,p) - d(e,p)| is at most d(q,e). For example
            // d(q,p)=10, d(e,p)=3, radius 2, covering 4: 7 > 6, so the entry is pruned without a
            // distance computation.
            boolean visit = Double.isNaN(distanceToRepresentative)
                    || Math.abs(distanceToRepresentative - entry.getDistanceToParent()) <= radius + coveringRadius;
            double distance = 0;
            if (visit) {
                distance = metricEvaluator.getDistance(sample, entry.getSpaceElement());
                // A leaf has covering radius 0, so objects need distance <= radius.
                visit = distance <= radius + coveringRadius;
            }
            if (info != null) {
                // Every entry is counted, whether pruned by the parent test or by the distance.
                countPruning(info, node.isLeaf(), level, visit);
            }
            if (visit && node.isLeaf()) {
                result.addPair(new ResultPair<Long>(((LeafEntryTree) entry).getRowId(), distance));
            } else if (visit) {
                rangeSearch(pageManager.fromFileToNode(((IndexEntryTree) entry).getPtr()),
                        sample, radius, distance, level + 1, result, info);
            }
        }
    }

    private void countPruning(PruningInfo info, boolean leaf, int level, boolean visit) {
        if (leaf && visit) {
            info.addLeafNonPruning(level);
        } else if (leaf) {
            info.addLeafPruning(level);
        } else if (visit) {
            info.addIndexNonPruning(level);
        } else {
            info.addIndexPruning(level);
        }
    }

    /**
     * Busca por abrangência paralela: a raiz é percorrida aqui; os blocos das subárvores que a
     * bola de consulta alcança vão para os servidores pela ParallelRangeQuery
     */
    public void parallelRangeQuery(float[] sample, double radius, ParallelRangeQuery query) {
        if (root != null && root.isLeaf()) {
            // A leaf root is searched locally into the query's own result.
            rangeSearch(root, sample, radius, Double.NaN, 1, query.getResult(), null);
        } else if (root != null) {
            for (EntryTree entry : root.getEntries()) {
                IndexEntryTree indexEntry = (IndexEntryTree) entry;
                double distance = metricEvaluator.getDistance(sample, entry.getSpaceElement());
                if (distance <= radius + indexEntry.getConveringRadius()) {
                    // Only the root level is pruned here; deeper pruning happens on the servers.
                    query.addBlock(indexEntry.getPtr());
                }
            }
        }
        // Called even with no blocks, so the query still finishes.
        query.dispatchBlocksToHosts();
    }

    /**
     * Os k vizinhos mais próximos, visitando os nós em ordem da menor distância possível e
     * reduzindo o raio de busca conforme a resposta se completa; com tie, também os empatados
     * com o k-ésimo
     */
    public TreeResult nearestQuery(float[] sample, int k, boolean tie) {
        TreeResult<Long> result = new TreeResult<Long>(k, tie);
        PriorityQueue<Candidate> queue = new PriorityQueue<Candidate>();
        if (root != null) {
            // The root is already in memory: blockId -1 is unused, NaN skips parent pruning, and
            // the minimum distance is 0.
            queue.add(new Candidate(root, -1, Double.NaN, 0));
        }
        // Stops when the nearest remaining node cannot beat the current k-th distance; until k
        // answers exist there is no bound.
        while (!queue.isEmpty() && queue.peek().minimumDistance <= knnRadius(result, k)) {
            Candidate candidate = queue.poll();
            NodeTree node = candidate.node != null ? candidate.node : pageManager.fromFileToNode(candidate.blockId);
            for (EntryTree entry : node.getEntries()) {
                double coveringRadius = node.isLeaf() ? 0 : ((IndexEntryTree) entry).getConveringRadius();
                // The same triangle pruning as the range search, using the current knn radius.
                if (!Double.isNaN(candidate.distance) && Math.abs(candidate.distance
                        - entry.getDistanceToParent()) - coveringRadius > knnRadius(result, k)) {
                    continue;
                }
                double distance = metricEvaluator.getDistance(sample, entry.getSpaceElement());
                if (node.isLeaf() && distance <= knnRadius(result, k)) {
                    result.addPair(new ResultPair<Long>(((LeafEntryTree) entry).getRowId(), distance));
                    result.knnCutOldResult();
                } else if (!node.isLeaf() && distance - coveringRadius <= knnRadius(result, k)) {
                    queue.add(new Candidate(null, ((IndexEntryTree) entry).getPtr(), distance,
                            Math.max(0, distance - coveringRadius)));
                }
            }
        }
        return result;
    }

    private double knnRadius(TreeResult<Long> result, int k) {
        // Fewer than k answers means no bound; otherwise the last pair's distance is used.
        return result.getNumberOfEntries() < k ? Double.MAX_VALUE
                : result.getPairs().get(result.getNumberOfEntries() - 1).getDistance();
    }

    /**
     * Nó a visitar no knn: o nó já lido (a raiz) ou o seu bloco, a distância da consulta ao seu
     * representante e a menor distância possível a um objeto dele
     */
    private static class Candidate implements Comparable<Candidate> {
        private NodeTree node;
        private long blockId;
        private double distance;
        private double minimumDistance;

        Candidate(NodeTree node, long blockId, double distance, double minimumDistance) {
            this.node = node;
            this.blockId = blockId;
            this.distance = distance;
            this.minimumDistance = minimumDistance;
        }

        @Override
        public int compareTo(Candidate other) {
            // The smallest possible distance is polled first.
            return Double.compare(minimumDistance, other.minimumDistance);
        }
    }

    /**
     * Apaga o índice; a árvore fica vazia
     */
    public void deleteIndex() {
        pageManager.deleteIndex();
        root = null;
        height = 0;
    }

    /**
     * Passed to addEntry; this tree is never the cache.
     */
    public boolean isCache() {
        return false;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

}
