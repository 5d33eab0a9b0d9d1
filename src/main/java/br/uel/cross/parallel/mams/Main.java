/*
 * Builds a Slim-tree from the command-line options and runs the one operation they ask for.
 * Options are parsed first, then the serializer and block sizes are set. Next come the page
 * manager (optionally wrapped in a Guava cache) and the tree, optionally fronted by an
 * insertion-cache tree. The chosen operation runs on that front tree, and the decorated page
 * manager is flushed at the end.
 */
package br.uel.cross.parallel.mams;

import br.uel.cross.parallel.mams.network.ParallelSearchManager;
import br.uel.cross.parallel.mams.operation.MamOperation;
import br.uel.cross.parallel.mams.operation.MamOperationInsert;
import br.uel.cross.parallel.mams.operation.MamOperationLocalKnn;
import br.uel.cross.parallel.mams.operation.MamOperationLocalRangeQuery;
import br.uel.cross.parallel.mams.operation.MamOperationParallelRangeQuery;
import br.uel.cross.parallel.mams.pagemanager.GuavaCachePageManagerDecorator;
import br.uel.cross.parallel.mams.pagemanager.PageManager;
import br.uel.cross.parallel.mams.pagemanager.Serializer;
import br.uel.cross.parallel.mams.statiscs.StatiscsAspect;
import br.uel.cross.parallel.util.EntrySizeMeasurer;

import java.io.File;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Início do cliente: lê as opções de CommandLineOptions, monta a árvore com MamFactory e
 * MamBuilder e executa a operação pedida (criação, knn, range query, range query paralela ou
 * remoção do índice).
 */
public class Main {

    public static void main(String[] args) throws ParseException {
        CommandLineOptions commandLineOptions = new CommandLineOptions(new Options());
        commandLineOptions.addOptionsTreeBuilding();
        commandLineOptions.addOptionsInsertionCache();
        commandLineOptions.addOptionsOperations();
        Options options = commandLineOptions.getOptions();

        CommandLine cmd;
        try {
            cmd = new BasicParser().parse(options, args);
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            new HelpFormatter().printHelp("slimtree", options);
            return;
        }
        // An index path ("fi") plus at least one of cr, k, rq or del is required; otherwise help
        // is printed and nothing is built or opened.
        if (!cmd.hasOption("fi") || !(cmd.hasOption("cr") || cmd.hasOption("k")
                || cmd.hasOption("rq") || cmd.hasOption("del"))) {
            new HelpFormatter().printHelp("slimtree", options);
            return;
        }

        boolean create = cmd.hasOption("cr");
        // Kryo is the default; a null return means the name was not recognised.
        Serializer serializer = MamFactory.createSerializer(cmd.getOptionValue("ser", "Kryo"));
        if (serializer == null) {
            throw new IllegalArgumentException("Serializer " + cmd.getOptionValue("ser") + " desconhecido");
        }
        // Both sizes go into EntrySizeMeasurer before any page manager or tree exists, since node
        // capacity checks such as SlimTree.addNode read them. Without "icb" the cache uses the
        // tree's block size.
        int blockSize = intValue(cmd, "b", EntrySizeMeasurer.DEFAULT_BLOCK_SIZE);
        int cacheBlockSize = intValue(cmd, "icb", blockSize);
        EntrySizeMeasurer.setBlockSize(blockSize);
        EntrySizeMeasurer.setBlockSizeCache(cacheBlockSize);

        PageManager pageManager = pageManager(cmd.getOptionValue("pm", "Disk"), serializer,
                cmd.getOptionValue("fi"), blockSize, create);
        // Only this reference is flushed at the end, so the decorator must replace the variable
        // rather than be kept aside.
        if (cmd.hasOption("c")) {
            pageManager = new GuavaCachePageManagerDecorator(pageManager, intValue(cmd, "c", 0));
        }

        MamBuilder builder = new MamBuilder()
                .withMetricEvaluator(MamFactory.createMetricEvaluator(cmd.getOptionValue("d", "Euclidiana")))
                .withPromoter(MamFactory.createPromoter(cmd.getOptionValue("s", "Mst")))
                .withSubTreeChooser(MamFactory.createSubtreeChooser(cmd.getOptionValue("sub", "MinOccup")))
                .withPageManager(pageManager);
        SlimTree tree = builder.create();
        // Operations act on target, which is the cache tree when "ic" is given; tree is still kept
        // because deletion works on it.
        SlimTree target = tree;
        if (cmd.hasOption("ic")) {
            if (cmd.hasOption("ice")) {
                builder.withCacheMaxElements(intValue(cmd, "ice", 0));
            }
            // The builder keeps its metric, promoter and chooser, so the cache tree shares them
            // and only swaps in its own page manager. Its file defaults to the index path plus
            // ".cache".
            target = builder.withPageManager(pageManager(cmd.getOptionValue("icpm", "Disk"), serializer,
                    cmd.getOptionValue("icfi", cmd.getOptionValue("fi") + ".cache"), cacheBlockSize, create))
                    .createCache(tree);
        }

        // When several operations are given, cr wins over k, k over rq, and del runs only if none
        // of the others is present.
        if (create) {
            MamOperation insert = new MamOperationInsert(target);
            for (String file : cmd.getOptionValues("cr")) {
                perform(insert, file);
            }
        } else if (cmd.hasOption("k")) {
            perform(new MamOperationLocalKnn(target, intValue(cmd, "k", 0)), cmd.getOptionValue("fo"));
        } else if (cmd.hasOption("rq") && cmd.hasOption("p")) {
            ParallelSearchManager searchManager = new ParallelSearchManager();
            searchManager.startService();
            perform(new MamOperationParallelRangeQuery(target, searchManager,
                    ((Number) cmd.getParsedOptionValue("rq")).doubleValue()), cmd.getOptionValue("fo"));
            searchManager.stopService();
        } else if (cmd.hasOption("rq")) {
            perform(new MamOperationLocalRangeQuery(target,
                    ((Number) cmd.getParsedOptionValue("rq")).doubleValue()), cmd.getOptionValue("fo"));
        } else {
            // Only the main index is deleted; a cache index is not touched here.
            tree.deleteIndex();
        }

        if (pageManager instanceof GuavaCachePageManagerDecorator) {
            ((GuavaCachePageManagerDecorator) pageManager).flushCache();
        }
    }

    /**
     * Cria um índice novo (Disk no tamanho de bloco dado; File numa pasta) ou abre um existente
     */
    private static PageManager pageManager(String type, Serializer serializer, String index,
            int blockSize, boolean create) {
        // The File page manager stores the index inside a folder, so the folder is created first.
        if (type.equals("File")) {
            new File(index).mkdirs();
        }
        // On creation the block size is passed and any existing index at the path is erased;
        // otherwise the existing index is opened with its stored layout.
        PageManager pageManager = create
                ? MamFactory.createPageManager(type, serializer, index, blockSize)
                : MamFactory.createPageManager(type, serializer, index);
        if (create) {
            pageManager.deleteIndex();
        }
        return pageManager;
    }

    /**
     * As estatísticas são criadas antes de cada operação, como faria o advice initializeQueryStats
     */
    private static void perform(MamOperation operation, String file) {
        // Stats are re-initialised before every call, so each file inserted with "cr" gets its own
        // counters.
        StatiscsAspect.aspectOf().onInitializeQueryStats();
        operation.performAction(file);
    }

    /**
     * An absent option yields the default. For example, with no "icb", the cache block size equals
     * blockSize.
     */
    private static int intValue(CommandLine cmd, String option, int defaultValue) throws ParseException {
        return cmd.hasOption(option) ? ((Number) cmd.getParsedOptionValue(option)).intValue() : defaultValue;
    }

}
