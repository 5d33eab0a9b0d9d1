/*
 * Tries every pair of entries as the two representatives and traces, for each pair, the largest
 * distance from either one to the entries it would take. It keeps the pair whose larger radius is
 * smallest, at a cost cubic in the entry count.
 */
package br.uel.cross.parallel.mams.split;

import br.uel.cross.parallel.mams.distance.MetricEvaluator;
import br.uel.cross.parallel.mams.model.NodeTree;
import br.uel.cross.parallel.util.LogicNode;

/**
 * Entre todos os pares de representantes, escolhe o par cujo maior raio de
 * cobertura (cada entrada indo para o representante mais proximo) e o menor.
 */
public class MinMaxPromoter implements Promoter {

    @Override
    public void promote(LogicNode logicNode, MetricEvaluator me) {
        double[][] distances = MstSplitterPromoter.distanceMatrix(logicNode, me);
        int n = distances.length;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                double radius1 = 0;
                double radius2 = 0;
                for (int e = 0; e < n; e++) {
                    // Entry j and any entry strictly nearer to j go to j; entry i and ties go to
                    // i. For example, an entry at distance 2 from both counts toward i.
                    if (e == j || (e != i && distances[i][e] > distances[j][e])) {
                        radius2 = Math.max(radius2, distances[j][e]);
                    } else {
                        radius1 = Math.max(radius1, distances[i][e]);
                    }
                }
                // Strict less-than keeps the first pair found among equal radii; with fewer than
                // two entries no pair is set.
                if (Math.max(radius1, radius2) < best) {
                    best = Math.max(radius1, radius2);
                    logicNode.setRepresentatives(i, j);
                }
            }
        }
    }

    @Override
    public void distribute(LogicNode ln, NodeTree p1, float[] distP1, NodeTree p2,
            float[] distP2, MetricEvaluator me) {
        ln.distribute(p1, distP1, p2, distP2, me);
    }
}
