/*
 * Builds the full distance matrix and merges entries into clusters along pairs taken in increasing
 * distance until two clusters remain. One cluster becomes group 0 and the other group 1. Each
 * group's representative is the entry with the smallest maximum distance to its groupmates. The
 * distance matrix helper is shared with MinMaxPromoter.
 */
package br.uel.cross.parallel.mams.split;

import br.uel.cross.parallel.mams.distance.MetricEvaluator;
import br.uel.cross.parallel.mams.model.NodeTree;
import br.uel.cross.parallel.util.LogicNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Split da Slim-tree pela arvore geradora minima (MST): as arestas sao unidas
 * da menor para a maior (Kruskal) ate restarem dois clusters, o que equivale a
 * cortar a maior aresta da MST. O representante de cada cluster e a entrada
 * cuja maior distancia aos demais do cluster e a menor.
 */
public class MstSplitterPromoter implements Promoter {

    @Override
    public void promote(LogicNode logicNode, MetricEvaluator me) {
        final double[][] distances = distanceMatrix(logicNode, me);
        int n = distances.length;

        // cluster[i] holds the label of the cluster that entry i belongs to. A label is the index
        // of the entry that started that cluster, and state records which labels still exist.
        int[] cluster = new int[n];
        ClusterState[] state = new ClusterState[n];
        List<int[]> edges = new ArrayList<int[]>();
        for (int i = 0; i < n; i++) {
            cluster[i] = i;
            state[i] = ClusterState.ALIVE;
            for (int j = i + 1; j < n; j++) {
                edges.add(new int[] { i, j });
            }
        }
        // Sorting all n(n-1)/2 pairs by distance gives Kruskal's order; pairs at equal distance
        // keep their insertion order because the sort is stable.
        Collections.sort(edges, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                return Double.compare(distances[a[0]][a[1]], distances[b[0]][b[1]]);
            }
        });

        int alive = n;
        // Stops once two clusters are alive, after n-2 merges; a pair already inside one cluster
        // is skipped. Example: with A, B, C and distances AB 1, BC 5, AC 6, the pair AB merges B
        // into A and alive drops to 2, leaving the groups {A,B} and {C}.
        for (int e = 0; e < edges.size() && alive > 2; e++) {
            int kept = cluster[edges.get(e)[0]];
            int merged = cluster[edges.get(e)[1]];
            if (kept != merged) {
                // Relabels every member of the absorbed cluster, so each label stays current
                // without a union-find structure, at O(n) per merge.
                for (int i = 0; i < n; i++) {
                    if (cluster[i] == merged) {
                        cluster[i] = kept;
                    }
                }
                state[merged] = ClusterState.DEAD;
                alive--;
            }
        }

        // The lowest surviving label becomes group 0. Every other entry gets group 1, which with
        // two live clusters is exactly the other cluster.
        int firstCluster = 0;
        while (state[firstCluster] != ClusterState.ALIVE) {
            firstCluster++;
        }
        int[] groups = new int[n];
        for (int i = 0; i < n; i++) {
            groups[i] = cluster[i] == firstCluster ? 0 : 1;
        }
        logicNode.setGroups(groups);
        logicNode.setRepresentatives(center(distances, groups, 0), center(distances, groups, 1));
    }

    /**
     * A entrada do grupo cuja maior distancia as demais do grupo e a menor
     */
    private int center(double[][] distances, int[] groups, int group) {
        // Returns -1 if the group is empty; strict less-than picks the lowest index among entries
        // with equal radius.
        int best = -1;
        double bestRadius = Double.MAX_VALUE;
        for (int i = 0; i < groups.length; i++) {
            if (groups[i] != group) {
                continue;
            }
            double radius = 0;
            for (int j = 0; j < groups.length; j++) {
                if (groups[j] == group) {
                    radius = Math.max(radius, distances[i][j]);
                }
            }
            if (radius < bestRadius) {
                bestRadius = radius;
                best = i;
            }
        }
        return best;
    }

    static double[][] distanceMatrix(LogicNode logicNode, MetricEvaluator me) {
        int n = logicNode.getNumberOfEntries();
        // The diagonal stays 0, and each distance is computed once and mirrored, so n entries cost
        // n(n-1)/2 metric calls.
        double[][] distances = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                distances[i][j] = me.getDistance(logicNode.getEntry(i).getSpaceElement(),
                        logicNode.getEntry(j).getSpaceElement());
                distances[j][i] = distances[i][j];
            }
        }
        return distances;
    }

    @Override
    public void distribute(LogicNode ln, NodeTree p1, float[] distP1, NodeTree p2,
            float[] distP2, MetricEvaluator me) {
        ln.distribute(p1, distP1, p2, distP2, me);
    }
}
