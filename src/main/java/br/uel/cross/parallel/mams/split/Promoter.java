/*
 * Contract for a split strategy: promote works on one logic node, and distribute splits it between
 * two tree nodes, given a distance array for each.
 */
package br.uel.cross.parallel.mams.split;

import br.uel.cross.parallel.mams.distance.MetricEvaluator;
import br.uel.cross.parallel.mams.model.NodeTree;
import br.uel.cross.parallel.util.LogicNode;

public interface Promoter {
    void promote(LogicNode logicNode, MetricEvaluator me);

    void distribute(LogicNode ln, NodeTree p1, float[] distP1, NodeTree p2,
            float[] distP2, MetricEvaluator me);
}
