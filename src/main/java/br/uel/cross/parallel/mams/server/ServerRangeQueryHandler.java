package br.uel.cross.parallel.mams.server;

import br.uel.cross.parallel.mams.SlimTree;
import br.uel.cross.parallel.mams.distance.MetricEvaluator;
import br.uel.cross.parallel.mams.pagemanager.PageManager;
import br.uel.cross.parallel.mams.statiscs.QueryStats;
import br.uel.cross.parallel.mams.statiscs.StatiscsAspect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Atende uma busca por abrangência numa subárvore: lê o ponto, o raio e o bloco da subárvore e
 * devolve o TreeResult e as estatísticas da busca.
 */
public class ServerRangeQueryHandler implements ServerHandler {

    /** Estatísticas da busca, atribuídas pelo StatiscsAspect antes de getQueryStats */
    public QueryStats stats;

    /**
     * The tree is opened once per handler and reused for every request it serves.
     */
    private final SlimTree tree;

    /** Ponto de junção da execução de getQueryStats */
    private static JoinPoint.StaticPart getQueryStatsJoinPoint;

    static {
        final Factory factory = new Factory("ServerRangeQueryHandler.java", ServerRangeQueryHandler.class);
        getQueryStatsJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getQueryStats",
                        "br.uel.cross.parallel.mams.server.ServerRangeQueryHandler",
                        "", "", "", "br.uel.cross.parallel.mams.statiscs.QueryStats"), 62);
    }

    public ServerRangeQueryHandler(final PageManager pageManager, final MetricEvaluator metricEvaluator) {
        // Opening reads the index header with seek and read, which the threads must not interleave.
        synchronized (pageManager) {
            this.tree = new SlimTree(pageManager, metricEvaluator, null, null);
        }
    }

    @Override
    public void handle(final ObjectInputStream input, final ObjectOutputStream output) {
        // The aspect's initializeStatsServer advice runs first, so this request counts into a
        // fresh stats object.
        StatiscsAspect.aspectOf().beforeInitializeStatsServer();
        // The request is read in a fixed order: float[] sample, double radius, long blockId. The
        // sender must write them in that order.
        try {
            final float[] sample = (float[]) input.readObject();
            final double radius = input.readDouble();
            final long blockId = input.readLong();
            // The result is written before the stats, and the receiver must read them in the same
            // order.
            output.writeObject(tree.subtreeRangeQuery(blockId, sample, radius));
            output.writeObject(getQueryStats());
            // The output is buffered, so without the flush the reply would stay in the buffer
            // while the client waits.
            output.flush();
            // Clears the back-reference table, so the next request's objects are written in full
            // and the table does not grow over a long connection.
            output.reset();
        } catch (final IOException | ClassNotFoundException e) {
            // serve catches this as a RuntimeException, which ends only this connection.
            throw new IllegalStateException(e);
        }
    }

    public QueryStats getQueryStats() {
        // The aspect's setQuery advice hands this request's stats to the handler before they are
        // returned.
        StatiscsAspect.aspectOf().beforeSetQuery(Factory.makeJP(getQueryStatsJoinPoint, this, this));
        return stats;
    }

}
