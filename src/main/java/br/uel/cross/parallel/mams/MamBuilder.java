/*
 * Fluent builder holding the parts a SlimTree needs, each preset to a default and replaceable
 * through a with-method that returns the builder for chaining. create builds a plain tree from
 * those parts, and createCache builds a SlimTreeCache from the same parts plus the element limit
 * and the tree the cache flushes into.
 */
package br.uel.cross.parallel.mams;

import br.uel.cross.parallel.mams.distance.EuclideanMetricEvaluator;
import br.uel.cross.parallel.mams.distance.MetricEvaluator;
import br.uel.cross.parallel.mams.pagemanager.MemoryPageManager;
import br.uel.cross.parallel.mams.pagemanager.PageManager;
import br.uel.cross.parallel.mams.split.MstSplitterPromoter;
import br.uel.cross.parallel.mams.split.Promoter;
import br.uel.cross.parallel.mams.subtreechooser.MinDistSubTreeChooser;
import br.uel.cross.parallel.mams.subtreechooser.SubTreeChooser;

public class MamBuilder {

    private PageManager pageManager;
    private MetricEvaluator metricEvaluator;
    private Promoter promoter;
    private SubTreeChooser subTreeChooser;
    private int cacheMaxElements;

    public MamBuilder() {
        metricEvaluator = new EuclideanMetricEvaluator();
        promoter = new MstSplitterPromoter();
        subTreeChooser = new MinDistSubTreeChooser();
        pageManager = new MemoryPageManager();
        // Only createCache reads the element limit; create ignores it.
        cacheMaxElements = 1 << 11; //2048
    }

    public MamBuilder withPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
        return this;
    }

    public MamBuilder withMetricEvaluator(MetricEvaluator metricEvaluator) {
        this.metricEvaluator = metricEvaluator;
        return this;
    }

    public MamBuilder withPromoter(Promoter promoter) {
        this.promoter = promoter;
        return this;
    }

    public MamBuilder withSubTreeChooser(SubTreeChooser subTreeChooser) {
        this.subTreeChooser = subTreeChooser;
        return this;
    }

    public MamBuilder withCacheMaxElements(int cacheMaxElements) {
        this.cacheMaxElements = cacheMaxElements;
        return this;
    }

    public SlimTree create() {
        return new SlimTree(
                pageManager,
                metricEvaluator,
                promoter,
                subTreeChooser);
    }

    public SlimTreeCache createCache(SlimTree bigSlim) {
        // The builder passes its own instances, so a builder used for both create and createCache
        // gives both trees the same page manager, evaluator, promoter and chooser objects.
        return new SlimTreeCache(
                cacheMaxElements,
                pageManager,
                metricEvaluator,
                promoter,
                subTreeChooser,
                bigSlim);
    }

}
