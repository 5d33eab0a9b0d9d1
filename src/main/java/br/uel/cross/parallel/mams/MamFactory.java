/*
 * Turns option strings into the strategy objects a tree is built from: page manager, distance
 * function, split promoter, subtree chooser and serializer. Each method switches on an exact,
 * case-sensitive name and returns a new instance. Unknown names make every method except
 * createSerializer throw IllegalArgumentException, and a null name makes the string switch throw
 * NullPointerException. Both page manager methods take a serializer, so one is built before the
 * page manager.
 */
package br.uel.cross.parallel.mams;

import br.uel.cross.parallel.mams.distance.EuclideanMetricEvaluator;
import br.uel.cross.parallel.mams.distance.MetricEvaluator;
import br.uel.cross.parallel.mams.pagemanager.DiskPageManager;
import br.uel.cross.parallel.mams.pagemanager.FilePageManager;
import br.uel.cross.parallel.mams.pagemanager.HdfsPageManager;
import br.uel.cross.parallel.mams.pagemanager.JavaSerializer;
import br.uel.cross.parallel.mams.pagemanager.KryoSerializer;
import br.uel.cross.parallel.mams.pagemanager.PageManager;
import br.uel.cross.parallel.mams.pagemanager.Serializer;
import br.uel.cross.parallel.mams.split.MinMaxPromoter;
import br.uel.cross.parallel.mams.split.MstSplitterPromoter;
import br.uel.cross.parallel.mams.split.Promoter;
import br.uel.cross.parallel.mams.split.RandomPromoter;
import br.uel.cross.parallel.mams.subtreechooser.BiasedSubTreeChooser;
import br.uel.cross.parallel.mams.subtreechooser.MinDistSubTreeChooser;
import br.uel.cross.parallel.mams.subtreechooser.MinOccupancySubTreeChooser;
import br.uel.cross.parallel.mams.subtreechooser.SubTreeChooser;

import com.esotericsoftware.kryo.Kryo;

import java.util.ArrayList;

public class MamFactory {

    /**
     * The serializer and index name go straight to the chosen page manager's constructor, with no
     * block size.
     */
    public static PageManager createPageManager(
            String pageManager,
            Serializer serializer,
            String indexName) {
        PageManager manager = null;

        switch (pageManager) {
            case "Disk":
                manager = new DiskPageManager(indexName, serializer);
                break;
            case "File":
                manager = new FilePageManager(indexName, serializer);
                break;
            case "Hdfs":
                manager = new HdfsPageManager(indexName, serializer);
                break;
            default:
                throw new IllegalArgumentException("Page Manager " + pageManager + " desconhecido");
        }
        return manager;
    }

    /**
     * Only Disk uses blockSize; File and Hdfs delegate to the three-argument overload, so a block
     * size given with them has no effect. For example ("File", s, "idx", 4096) builds the same
     * manager as ("File", s, "idx").
     */
    public static PageManager createPageManager(
            String pageManager,
            Serializer serializer,
            String indexName,
            int blockSize) {
        PageManager manager = null;
        switch (pageManager) {
            case "Disk":
                manager = new DiskPageManager(indexName, serializer, blockSize);
                break;
            case "File":
                manager = createPageManager(pageManager, serializer, indexName);
                break;
            case "Hdfs":
                manager = createPageManager(pageManager, serializer, indexName);
                break;
            default:
                throw new IllegalArgumentException("Page Manager " + pageManager + " desconhecido");
        }
        return manager;
    }

    public static MetricEvaluator createMetricEvaluator(String evaluator) {
        MetricEvaluator metricEvaluator = null;

        switch (evaluator) {
            // "Euclidiana" is the single accepted name, so the method either returns a new
            // Euclidean evaluator or throws.
            case "Euclidiana":
                metricEvaluator = new EuclideanMetricEvaluator();
                break;
            default:
                throw new IllegalArgumentException("Função de distância " + evaluator + " desconhecida");
        }

        return metricEvaluator;
    }

    public static Promoter createPromoter(String promoter) {
        Promoter splitter = null;

        switch (promoter) {
            case "Mst":
                splitter = new MstSplitterPromoter();
                break;
            case "MinMax":
                splitter = new MinMaxPromoter();
                break;
            case "Random":
                splitter = new RandomPromoter();
                break;
            default:
                throw new IllegalArgumentException("Tipo de split " + promoter + " desconhecido");
        }

        return splitter;
    }

    public static SubTreeChooser createSubtreeChooser(String chooser) {
        SubTreeChooser subTreeChooser = null;

        switch (chooser) {
            case "MinOccup":
                subTreeChooser = new MinOccupancySubTreeChooser();
                break;
            case "MinDist":
                subTreeChooser = new MinDistSubTreeChooser();
                break;
            case "Biased":
                subTreeChooser = new BiasedSubTreeChooser();
                break;
            default:
                throw new IllegalArgumentException("Tipo de escolha de subarvore " + chooser + " não reconhecida");
        }

        return subTreeChooser;
    }

    public static Serializer createSerializer(String serializer) {
        Serializer serializerManager = null;

        // Unlike the other factory methods, an unrecognised name falls into the empty default and
        // the method returns null instead of throwing; for example createSerializer("kryo") yields
        // null because matching is case-sensitive.
        switch (serializer) {
            case "Java":
                serializerManager = new JavaSerializer();
                break;
            case "Kryo":
                // Each call builds its own Kryo instance, passed together with ArrayList.class, so
                // no Kryo object is shared between serializers made here.
                serializerManager = new KryoSerializer(new Kryo(), ArrayList.class);
                break;
            default:
                break;
        }

        return serializerManager;
    }

    /**
     * The no-argument form picks Kryo, the serializer marked with an asterisk in the serializer
     * option's help text.
     */
    public static Serializer createSerializer() {
        return createSerializer("Kryo");
    }

}
