package br.uel.cross.parallel.mams.pagemanager;

import br.uel.cross.parallel.mams.model.EntryTree;
import br.uel.cross.parallel.mams.model.NodeTree;
import br.uel.cross.parallel.mams.statiscs.StatiscsAspect;
import br.uel.cross.parallel.util.NodeSimpleFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

/**
 * Gerenciador de página no HDFS (ou em qualquer FileSystem do Hadoop), cada arquivo do diretório
 * do índice representa uma página, como no FilePageManager.
 * 
 */
public class HdfsPageManager implements PageManager {

	private static final String ROOT_FILE_NAME = "ROOT";

	/**
	 * Diretório do índice: ex: hdfs://namenode:9000/database/indexName
	 */
	private Path indexPath;

	private FileSystem fileSystem;

	private Serializer serializer;

	/**
	 * Next block id to hand out. createHeader sets it to one past the highest numeric page name.
	 */
	private long usedPages = 0;

	private Path rootFile;

	/** Ponto de juncao da execucao de writeNode */
	private static JoinPoint.StaticPart writeNodeJoinPoint;

	static {
		// Built once and reused, so the aspect sees each call as an execution of writeNode.
		Factory factory = new Factory("HdfsPageManager.java", HdfsPageManager.class);
		writeNodeJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "writeNode",
						"br.uel.cross.parallel.mams.pagemanager.HdfsPageManager",
						"long:br.uel.cross.parallel.mams.model.NodeTree", "blockId:nodeTree", "", "void"), 122);
	}

	/**
	 * Cria um gerenciador no diretório informado (criado se não existir), com o FileSystem do
	 * esquema do path (hdfs://, file://)
	 * 
	 * @param indexPath
	 * @param serializer
	 */
	public HdfsPageManager(String indexPath, Serializer serializer) {
		this.indexPath = new Path(indexPath);
		this.serializer = serializer;
		try {
			this.fileSystem = FileSystem.get(URI.create(indexPath), new Configuration());
			// mkdirs also creates missing parents and succeeds when the directory already exists.
			fileSystem.mkdirs(this.indexPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Must run after fileSystem is set, because it lists the index directory.
		createHeader();
	}

	/**
	 * Procura o no raiz
	 */
	@Override
	public NodeTree findRoot() {
		// The ROOT file is only created by changeRootNode, so its absence means an empty tree.
		if (!exists(rootFile))
			return null;
		long blockId = getRootBlockId();
		return fromFileToNode(blockId);
	}

	/**
	 * Retorna o id da raiz
	 * 
	 * @return
	 */
	private long getRootBlockId() {
		// A ROOT file that cannot be read yields block 0.
		long blockId = 0;
		try {
			FSDataInputStream fis = fileSystem.open(rootFile);
			// The first 8 bytes of ROOT, as written by changeRootNode.
			blockId = fis.readLong();
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return blockId;
	}

	/**
	 * Retorna o proximo Id
	 * 
	 * @return
	 */
	@Override
	public long getBlockId() {
		// As in FilePageManager, ids restart at 0 after deleteIndex, and after the highest
		// existing page file when an index is opened.
		return usedPages++;
	}

	/**
	 * Escreve o nó em um arquivo
	 */
	@Override
	@Statistics
	public void writeNode(long blockId, NodeTree nodeTree) {
		// The arguments follow the signature built in the static block: blockId, then nodeTree.
		JoinPoint point = Factory.makeJP(writeNodeJoinPoint, this, this, blockId, nodeTree);
		// The write runs inside the statistics aspect, which counts and times it when a query's
		// stats exist and takes the node from the join point arguments; the original body is
		// writeNodeBody.
		StatiscsAspect.aspectOf().aroundDiskAccessWriting(new AroundClosure(new Object[] { this, blockId, nodeTree }) {
			public Object run(Object[] args) throws Throwable {
				writeNodeBody(blockId, nodeTree);
				return null;
			}
		}, point);
	}

	private void writeNodeBody(long blockId, NodeTree nodeTree) {
		try {
			// Overwrite is on, so writing an existing id replaces that page.
			FSDataOutputStream fos = fileSystem.create(blockPath(blockId), true);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			// Same flag byte as FilePageManager: 1 marks a leaf and 0 an inner node.
			bos.write(nodeTree.isLeaf() ? 1 : 0);
			// Page layout is one flag byte, then the serialized entry list. fromFileToNodeBody
			// reads them in the same order.
			serializer.write(bos, nodeTree.getEntries());
			// Closing the buffered stream flushes it and closes the file. Until then the page may
			// be incomplete.
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Muda o id da raiz
	 */
	@Override
	public void changeRootNode(long blockId, int height) {
		try {
			// Replaces any earlier ROOT, so only the latest root and height are kept.
			FSDataOutputStream fos = fileSystem.create(rootFile, true);
			// ROOT holds the root block id (8 bytes) followed by the height (4 bytes).
			fos.writeLong(blockId);
			fos.writeInt(height);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converte a página (arquivo) em nó
	 */
	@Override
	@Statistics
	public synchronized NodeTree fromFileToNode(long blockId) {
		// The read runs inside the statistics aspect, which counts and times it when a query's
		// stats exist; the original body is fromFileToNodeBody.
		return StatiscsAspect.aspectOf().aroundDiskAccessReading(new AroundClosure(new Object[] { this, blockId }) {
			public Object run(Object[] args) throws Throwable {
				return fromFileToNodeBody(blockId);
			}
		});
	}

	private NodeTree fromFileToNodeBody(long blockId) {
		NodeTree nodeTree = null;
		try {
			FSDataInputStream fis = fileSystem.open(blockPath(blockId));
			// Any non-zero flag is read as a leaf.
			boolean isLeaf = fis.readByte() != 0;
			// The serializer reads the rest of the file after the flag byte. The cast holds only
			// if the page was written by writeNodeBody.
			List<EntryTree> entryList = (List<EntryTree>) serializer.read(new BufferedInputStream(fis));
			nodeTree = NodeSimpleFactory.create(isLeaf);
			// The id is not stored in the page, so it is restored from the file name.
			nodeTree.setBlockId(blockId);
			nodeTree.setEntry(entryList);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Null when the page file is missing or unreadable.
		return nodeTree;
	}

	/**
	 * Retorna a altura da árvore
	 */
	@Override
	public int getTreeHeight() {
		// The height is 0 when ROOT is missing or cannot be read.
		int height = 0;
		try {
			FSDataInputStream fis = fileSystem.open(rootFile);
			// Skips the root block id that comes before the height.
			fis.readLong();
			height = fis.readInt();
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return height;
	}

	/**
	 * Verica se uma página existe
	 */
	@Override
	public boolean pageExists(long blockId) {
		return exists(blockPath(blockId));
	}

	/**
	 * Apaga todos os arquivos do diretório do índice
	 */
	@Override
	public void deleteIndex() {
		try {
			// On the local file system listStatus hides the .crc files, and delete removes them
			// together with each page, so the folder ends empty.
			for (FileStatus status : fileSystem.listStatus(indexPath)) {
				fileSystem.delete(status.getPath(), false);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// After the pages are removed, the scan finds no numeric names and ids restart at 0.
		createHeader();
	}

	/**
	 * Cria o cabeçalho do indice
	 */
	private void createHeader() {
		// Only sets the path of ROOT; no file is written until changeRootNode.
		this.rootFile = new Path(indexPath, ROOT_FILE_NAME);
		// Reset before the scan, so an empty directory starts at 0.
		usedPages = 0;
		// As páginas já gravadas no diretório não são reusadas
		try {
			// Only all-digit names count, so ROOT is skipped. Pages 0, 1 and 7 give usedPages 8.
			for (FileStatus status : fileSystem.listStatus(indexPath))
				if (status.getPath().getName().matches("\\d+"))
					usedPages = Math.max(usedPages, Long.parseLong(status.getPath().getName()) + 1);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Caminho do arquivo da página
	 */
	private Path blockPath(long blockId) {
		// A page file is named by its decimal id, for example indexPath/12. createHeader relies on
		// this naming.
		return new Path(indexPath, String.valueOf(blockId));
	}

	/**
	 * Verifica se o arquivo existe
	 */
	private boolean exists(Path path) {
		// An I/O error is reported as not existing.
		boolean exists = false;
		try {
			exists = fileSystem.exists(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return exists;
	}

}
