package br.uel.cross.parallel.mams.pagemanager;

import br.uel.cross.parallel.mams.model.EntryTree;
import br.uel.cross.parallel.mams.model.NodeTree;
import br.uel.cross.parallel.mams.statiscs.StatiscsAspect;
import br.uel.cross.parallel.util.NodeSimpleFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

/**
 * Gerenciador de página em arquivo, cada arquivo representa uma página.
 * 
 */
public class FilePageManager implements PageManager {

	private static final String ROOT_FILE_NAME = "ROOT";

	/**
	 * Path relativo: ex:c:/database/indexName
	 */
	private String relativePath;

	private Serializer serializer;

	private long usedPages = 0;

	private File rootFile;

	/** Ponto de juncao da execucao de writeNode */
	private static JoinPoint.StaticPart writeNodeJoinPoint;

	static {
		// Built once and reused, so the aspect sees each call as an execution of writeNode.
		Factory factory = new Factory("FilePageManager.java", FilePageManager.class);
		writeNodeJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "writeNode",
						"br.uel.cross.parallel.mams.pagemanager.FilePageManager",
						"long:br.uel.cross.parallel.mams.model.NodeTree", "blockId:nodeTree", "", "void"), 115);
	}

	/**
	 * Cria um gerenciador com o serializador informado
	 * 
	 * @param relativePath
	 * @param serializer
	 */
	public FilePageManager(String relativePath, Serializer serializer) {
		this.relativePath = relativePath;
		createHeader();
		this.serializer = serializer;
	}

	/**
	 * Procura o no raiz
	 */
	@Override
	public NodeTree findRoot() {
		// The ROOT file is only created by changeRootNode, so its absence means an empty tree.
		if (!rootFile.isFile())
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
		long blockId = 0;
		try {

			FileInputStream fis = new FileInputStream(rootFile);
			DataInputStream dis = new DataInputStream(fis);
			blockId = dis.readLong();
			fis.close();
			dis.close();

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
		// Ids start at 0 after deleteIndex, and after the highest existing page file when an
		// index is opened.
		return usedPages++;
	}

	/**
	 * Escreve o nó em um arquivo
	 */
	@Override
	@Statistics
	public void writeNode(long blockId, NodeTree nodeTree) {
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
			// Each block is its own file named by its id inside the index directory.
			FileOutputStream fos = new FileOutputStream(relativePath + File.separator + blockId);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			byte[] headerFile = new byte[1];
			// Unlike DiskPageManager, here 1 marks a leaf and 0 an inner node; files from the two
			// managers are not interchangeable.
			headerFile[0] = (byte) (nodeTree.isLeaf() ? 1 : 0);
			bos.write(headerFile);
			serializer.write(bos, nodeTree.getEntries());
			bos.flush();
			fos.close();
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
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		try {

			fos = new FileOutputStream(rootFile);
			dos = new DataOutputStream(fos);
			// ROOT holds the root block id (8 bytes) followed by the height (4 bytes).
			dos.writeLong(blockId);
			dos.writeInt(height);
			fos.close();
			dos.close();
		} catch (IOException e1) {
			e1.printStackTrace();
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
		FileInputStream fis;
		try {
			fis = new FileInputStream(relativePath + File.separator + blockId);

			DataInputStream dis = new DataInputStream(fis);
			BufferedInputStream bis = new BufferedInputStream(dis);
			// The flag byte is read directly from dis before the buffered stream, so bis starts
			// right after it and the entries deserialize from there.
			boolean isLeaf = dis.readByte() != 0;

			List<EntryTree> entryList = (List<EntryTree>) serializer.read(bis);
			nodeTree = NodeSimpleFactory.create(isLeaf);
			nodeTree.setBlockId(blockId);
			nodeTree.setEntry(entryList);
			fis.close();
			dis.close();
			bis.close();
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

		int height = 0;
		try {
			FileInputStream fis = new FileInputStream(rootFile);
			DataInputStream dis = new DataInputStream(fis);

			dis.readLong();
			height = dis.readInt();
			dis.close();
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
		File file = new File(relativePath + File.separator + blockId);
		return file.exists();
	}

	/**
	 * Apaga todos os arquivos do diretório do índice
	 */
	@Override
	public void deleteIndex() {

		File folderIndex = new File(relativePath);
		File files[] = folderIndex.listFiles();
		if (files != null) {
			for (File file : files) {
				// Also removes ROOT, so findRoot returns null until changeRootNode runs again.
				file.delete();
			}
		}
		createHeader();

	}

	/**
	 * Cria o cabeçalho do indice
	 */
	private void createHeader() {
		// Only sets the path of ROOT; no file is written until changeRootNode.
		this.rootFile = new File(relativePath + File.separator + ROOT_FILE_NAME);
		usedPages = 0;
		// As páginas já gravadas no diretório não são reusadas
		String[] pages = new File(relativePath).list();
		for (int i = 0; pages != null && i < pages.length; i++)
			if (pages[i].matches("\\d+"))
				usedPages = Math.max(usedPages, Long.parseLong(pages[i]) + 1);
	}

}
