/*
 * Picks the two representatives at random without any distance calls and leaves the placement of
 * entries to LogicNode.distribute.
 */
package br.uel.cross.parallel.mams.split;

import br.uel.cross.parallel.mams.distance.MetricEvaluator;
import br.uel.cross.parallel.mams.model.NodeTree;
import br.uel.cross.parallel.util.LogicNode;

import java.util.Random;

/**
 * Escolhe dois representantes ao acaso; cada entrada vai para o mais proximo.
 */
public class RandomPromoter implements Promoter {

    private Random random = new Random();

    @Override
    public void promote(LogicNode logicNode, MetricEvaluator me) {
        int n = logicNode.getNumberOfEntries();
        int first = random.nextInt(n);
        // Adding 1 plus an offset below n-1, modulo n, always lands on a different index: with n
        // 5, first 3 and offset 1, (3+1+1)%5 gives 0. nextInt rejects a bound of 0, so fewer than
        // two entries throw.
        int second = (first + 1 + random.nextInt(n - 1)) % n;
        logicNode.setRepresentatives(first, second);
    }

    @Override
    public void distribute(LogicNode ln, NodeTree p1, float[] distP1, NodeTree p2,
            float[] distP2, MetricEvaluator me) {
        ln.distribute(p1, distP1, p2, distP2, me);
    }
}
