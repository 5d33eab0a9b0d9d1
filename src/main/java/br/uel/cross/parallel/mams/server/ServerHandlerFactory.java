/*
 * Maps a protocol code to the handler that serves it, passing along the page manager and the
 * metric evaluator.
 */
package br.uel.cross.parallel.mams.server;

import br.uel.cross.parallel.mams.distance.MetricEvaluator;
import br.uel.cross.parallel.mams.pagemanager.PageManager;

public abstract class ServerHandlerFactory {
    public static ServerHandler create(final ProtocolCode protocolCode,
            final PageManager pageManager, final MetricEvaluator metricEvaluator) {
        ServerHandler serverQueryHandler = null;
        // Only INITIALRANGEQUERY builds a handler, and every other code returns null. A null
        // protocolCode makes this switch throw NullPointerException.
        switch (protocolCode) {
        case INITIALRANGEQUERY:
            serverQueryHandler = new ServerRangeQueryHandler(pageManager,
                    metricEvaluator);
            break;

        default:
            break;
        }
        return serverQueryHandler;
    }
}
