package br.uel.cross.parallel.mams.operation;

import br.uel.cross.parallel.mams.SlimTree;
import br.uel.cross.parallel.mams.statiscs.StatiscsAspect;

import com.googlecode.jcsv.reader.CSVReader;
import com.googlecode.jcsv.reader.internal.CSVReaderBuilder;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;

/**
 * Esta classe serve para executar uma query conforme o arquivo de pontos passado
 * como parameteo para as classes que a extendiderem
 *
 */
public abstract class MamOperation {

	/**  Simbolo utilizado no arquivo de pontos para indicar a separacao entre os valores */
	private static final String SPLIT_STRING = " ";
	protected SlimTree tree;
	protected long interval;
	protected int queryNumber = 0;
	
	public MamOperation(SlimTree slimTree) {
		tree = slimTree;
	}

	/**
	 * Reads a file where each row's first column holds one point as space-separated values and
	 * runs the operation on every point.
	 */
	public void performAction(String file) {
		Reader reader = null;
		try {
			reader = new FileReader(file);
		} catch (FileNotFoundException e1) {
			throw new IllegalArgumentException("Arquivo não existe: " + file, e1);
		}

		CSVReader csvParser = CSVReaderBuilder.newDefaultReader(reader);

		List<String[]> data = null;
		try {
			data = csvParser.readAll();
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A read failure leaves data null, which fails on the first loop of processElements.
		processElementsWithStats(data, StatiscsAspect.aspectOf());

	}

	/**
	 * Processa os elementos medindo o tempo global e grava as estatisticas
	 */
	private void processElementsWithStats(List<String[]> data,
			StatiscsAspect statiscsAspect) {
		// The global time covers all points, and the stats are written once after the last one.
		statiscsAspect.getStats().startGlobalTime();
		processElements(data);
		statiscsAspect.getStats().finishGlobalTime();
		statiscsAspect.writeStats();
	}

	private void processElements(List<String[]> data) {

		for (String[] list : data) {
			List<String> pointsItStrings = Arrays.asList(list[0]
					.split(SPLIT_STRING));

			// One float per space-separated token; two spaces in a row give an empty token that
			// fails to parse.
			float[] pointsItDouble = new float[pointsItStrings.size()];

			int i = 0;
			for (String point : pointsItStrings) {
				try {
					float pointDouble = Float.parseFloat(point);
					pointsItDouble[i] = pointDouble;
				} catch (NumberFormatException nfe) {
					// A value that fails to parse stays 0 in the vector instead of stopping the
					// run.
					nfe.printStackTrace();
				}
				i++;
			}
			performActionMam(pointsItDouble);
			// Counted after the action, so the first point runs with queryNumber 0.
			queryNumber++;
		}

	}
	
	/**
	 * abstrai o pontos que virao a partir de um file 
	 * @param points
	 */
	public void performAction(float [] points) {
		// Runs on a given point directly, without reading a file or timing the run globally.
		performActionMam(points);
	}

	/**
	 * Executa a acao de acordo com o metodo e com o split realizado no arquivo de pontos
	 * @param points
	 */
	protected abstract void performActionMam(float[] points);

}
