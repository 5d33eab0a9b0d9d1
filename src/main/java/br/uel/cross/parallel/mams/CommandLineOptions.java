/*
 * Declares the command-line switches of the index tool on a caller-supplied commons-cli Options
 * object, in three groups: tree building, insertion cache and operations. Each group method only
 * adds options and is independent of the others, so a caller registers whichever groups it needs
 * before parsing, then reads back the same object through getOptions. Options that take values are
 * built through createOptionWithArgs, which drives the static OptionBuilder. No short name repeats
 * across the three groups, so all of them can share one Options instance.
 */
package br.uel.cross.parallel.mams;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class CommandLineOptions {

    /**
     * Held by reference: every add method mutates the object the constructor received.
     */
    private Options options;

    public CommandLineOptions(Options options) {
        this.options = options;
    }

    public void addOptionsTreeBuilding() {

        // The names in these descriptions are the ones MamFactory's switch statements accept,
        // matched case-sensitively; any other string makes those factory methods throw.
        Option pageManager = createOptionWithArgs(
                "pm",
                "page-manager",
                "Tipo do Page Manager (Disk*, Hdfs, File)",
                "type",
                String.class);
        options.addOption(pageManager);

        Option subTreeChooser = createOptionWithArgs(
                "sub",
                "subtree-chooser",
                "Algoritmo de escolha da subárvore (MinOccup*, MinDist, Biased)",
                "type",
                String.class);
        options.addOption(subTreeChooser);

        Option serializer = createOptionWithArgs(
                "ser",
                "serializer",
                "Tipo de Serializer (Kryo*, Java)",
                "type",
                String.class);
        options.addOption(serializer);

        Option distance = createOptionWithArgs(
                "d",
                "distance",
                "Tipo de Função de Distância (Euclidiana*)",
                "type",
                String.class);
        options.addOption(distance);

        Option promoter = createOptionWithArgs(
                "s",
                "split",
                "Tipo de Split (Mst*, MinMax, Random)",
                "type",
                String.class);
        options.addOption(promoter);

        // Declaring Number.class as the type lets commons-cli's typed lookup parse the argument as
        // a number instead of returning plain text.
        Option cache = createOptionWithArgs(
                "c",
                "cache",
                "Usar Cache Guava",
                "numero de elementos",
                Number.class);
        options.addOption(cache);

        Option blockSize = createOptionWithArgs(
                "b",
                "block",
                "Tamanho de Bloco (em Bytes)",
                "tamanho",
                Number.class);
        options.addOption(blockSize);

    }

    public void addOptionsInsertionCache() {

        // This four-argument addOption registers an option with hasArg false, so only its presence
        // is recorded; the block size, limit, page manager and index name of the insertion cache
        // come from the options below.
        options.addOption(
                "ic",
                "insert-cache",
                false,
                "Usar cache de inserção");

        Option insertCacheSize = createOptionWithArgs(
                "icb",
                "insert-cache-block",
                "Cache de Inserção: Tamanho de Bloco (em Bytes)",
                "tamanho",
                Number.class);
        options.addOption(insertCacheSize);

        Option insertCacheLimit = createOptionWithArgs(
                "ice",
                "insert-cache-limit",
                "Cache de Inserção: Limite máximo de elementos",
                "limite",
                Number.class);
        options.addOption(insertCacheLimit);

        Option insertCachePageManager = createOptionWithArgs(
                "icpm",
                "insert-cache-page-manager",
                "Cache de Inserção: Tipo do Page Manager (Disk*, Hdfs, File)",
                "page_manager",
                String.class);
        options.addOption(insertCachePageManager);

        Option insertCachePageManagerIndexFile = createOptionWithArgs(
                "icfi",
                "insert-cache-page-manager-index",
                "Cache de Inserção: Nome do índice do cache",
                "file_name",
                String.class);
        options.addOption(insertCachePageManagerIndexFile);

    }

    public void addOptionsOperations() {

        // p and del are argument-less flags like ic, while the remaining operation options each
        // take a value.
        options.addOption(
                "p",
                "parallel",
                false,
                "Operação distribuída"
        );

        options.addOption(
                "del",
                "delete",
                false,
                "Deletar índices da slim"
        );

        Option knn = createOptionWithArgs(
                "k",
                "knn",
                "Operação knn",
                "k-ésimo",
                Number.class
        );
        options.addOption(knn);

        Option range_query = createOptionWithArgs(
                "rq",
                "range-query",
                "Operação Range Query",
                "range",
                Number.class
        );
        options.addOption(range_query);

        // The only option declared with two arguments: passing 2 to hasArgs lets commons-cli
        // collect up to two values for cr, read back as an array.
        Option create = createOptionWithArgs(
                "cr",
                "create",
                "Criação da Estrutura",
                "text_file",
                String.class,
                2
        );
        options.addOption(create);

        Option fileCreation = createOptionWithArgs(
                "fi",
                "file_creation",
                "Nome do Índice para construção ou operações",
                "file_name",
                String.class
        );
        options.addOption(fileCreation);

        Option fileOperation = createOptionWithArgs(
                "fo",
                "file_operation",
                "Nome ou Caminho para os pontos da operaçao",
                "file_name",
                String.class
        );
        options.addOption(fileOperation);

    }

    /**
     * Fixes the argument count at one; every value-taking option here except create goes through
     * this overload.
     */
    public Option createOptionWithArgs(
            String shortOpt,
            String longOpt,
            String description,
            String argName,
            Class classType) {
        return createOptionWithArgs(shortOpt, longOpt, description, argName, classType, 1);
    }

    public Option createOptionWithArgs(
            String shortOpt,
            String longOpt,
            String description,
            String argName,
            Class classType,
            int args) {

        // OptionBuilder keeps these settings in static fields until create(shortOpt) builds the
        // option and resets them, so the five calls and create must run as one sequence with no
        // other OptionBuilder use in between.
        OptionBuilder.withArgName(argName);
        OptionBuilder.withType(classType);
        OptionBuilder.withLongOpt(longOpt);
        OptionBuilder.withDescription(description);
        OptionBuilder.hasArgs(args);
        return OptionBuilder.create(shortOpt);
    }

    public Options getOptions() {
        return options;
    }

}
