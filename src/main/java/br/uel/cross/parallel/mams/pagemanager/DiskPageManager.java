package br.uel.cross.parallel.mams.pagemanager;

import br.uel.cross.parallel.mams.MamFactory;
import br.uel.cross.parallel.mams.model.EntryTree;
import br.uel.cross.parallel.mams.model.NodeTree;
import br.uel.cross.parallel.mams.statiscs.StatiscsAspect;
import br.uel.cross.parallel.util.NodeSimpleFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

/**
 * Implementação de controlador de de paginas em disco, respoável por ler/escrever paginas no disco
 * usando serializador (Serializer).
 * 
 */
public class DiskPageManager implements PageManager {

	// Id do bloco invalida
	private long INVALID_ID = -1;

	// tamanho do HEADER
	private static int HEADER_SIZE = 5 * 4;

	// id da raiz
	private long rootId = INVALID_ID;

	// Arquivo que contem os nós da arvore (índice)
	private RandomAccessFile randomIndexFile;

	// Serializador
	private Serializer<List<EntryTree>> serializer;

	// Arquivo do indice
	private File indexFile;

	// Tamanho padrão do bloco
	private int defaultBlockSize;

	// Nivel da arvore
	private int height;

	// Numero de paginas usadas
	private int usedPages;

	// Canal do arquivo de índice
	private FileChannel channel;

	/** Ponto de juncao da execucao de writeNode */
	private static JoinPoint.StaticPart writeNodeJoinPoint;

	static {
		// Built once and reused, so the aspect sees each call as an execution of writeNode.
		Factory factory = new Factory("DiskPageManager.java", DiskPageManager.class);
		writeNodeJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "writeNode",
						"br.uel.cross.parallel.mams.pagemanager.DiskPageManager",
						"long:br.uel.cross.parallel.mams.model.NodeTree", "blockId:nodeTree", "", "void"), 209);
	}

	/**
	 * Instancia um Page manager
	 * 
	 * @param file
	 * @param serializer
	 * @param defaultBlockSize
	 */
	public DiskPageManager(String file, Serializer serializer, int defaultBlockSize) {
		// Cria (ou trunca) o arquivo do índice
		try {
			FileWriter fwriterFile = new FileWriter(file);
			fwriterFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The file is opened read-write after the FileWriter has truncated it to zero length, so
		// this starts an empty index.
		initializeFile(file);
		this.serializer = serializer;
		this.defaultBlockSize = defaultBlockSize;
		// A fresh file gets its header immediately, so the second constructor can read one back on
		// reopen.
		createHeader(INVALID_ID, 0);

	}

	/**
	 * @param file
	 * @param serializer
	 */
	public DiskPageManager(String file, Serializer serializer) {
		initializeFile(file);
		this.serializer = serializer;
		// Reads an existing header; the block size must come from the file, since this constructor
		// takes none.
		initializeHeader();
	}

	/**
	 * @param file
	 * @param defaultBlockSize
	 */
	public DiskPageManager(String file, int defaultBlockSize) {
		this(file, MamFactory.createSerializer(), defaultBlockSize);
	}

	/**
	 * @param file
	 */
	public DiskPageManager(String file) {
		this(file, MamFactory.createSerializer());
	}

	/**
	 * Instancia o arquivo
	 * 
	 * @param file
	 */
	private void initializeFile(String file) {
		try {
			this.indexFile = new File(file);
			if (this.indexFile == null)
				throw new IllegalArgumentException("Arquivo não existe: " + file);
			this.randomIndexFile = new RandomAccessFile(file, "rw");
			this.channel = this.randomIndexFile.getChannel();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inicializa o cabeçalho do arquivo de disco >Id, >altura, >tamanho do bloco, >numero de paginas
	 * usadas.
	 */
	private void initializeHeader() {
		try {
			randomIndexFile.seek(0);

			// Header layout: root id (8 bytes), height, block size and used pages (4 bytes each),
			// 20 bytes in all, matching HEADER_SIZE.
			rootId = randomIndexFile.readLong();
			height = randomIndexFile.readInt();
			defaultBlockSize = randomIndexFile.readInt();
			usedPages = randomIndexFile.readInt();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * @see br.uel.cross.parallel.mams.pagemanager.PageManager#findRoot()
	 */
	@Override
	public NodeTree findRoot() {
		// Tests the cached rootId, then reads the root id from the file header.
		if (rootId == INVALID_ID)
			return null;
		long rootId = getRootBlockId();
		NodeTree tree = fromFileToNode(rootId);
		return tree;
	}

	/**
	 * Pega o id da raiz
	 * 
	 * @return
	 */
	private long getRootBlockId() {
		// This call advances usedPages as a side effect, even though its value is overwritten by
		// the header read below.
		long rootBlockId = this.getBlockId();
		try {
			this.randomIndexFile.seek(0);
			rootBlockId = this.randomIndexFile.readLong();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rootBlockId;
	}

	/**
	 * Retorna o id valido para o proximo bloco, proporcional ao numero de paginas usadas
	 */
	@Override
	public long getBlockId() {
		// Post-increment: returns the current count, so ids run 0, 1, 2 and each call reserves one
		// page.
		return usedPages++;
	}

	/**
	 * Escreve no disco no idBloco, o nodo.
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
		byte[] bytesPage = new byte[defaultBlockSize];
		ByteArrayOutputStream bos = new ByteArrayOutputStream(defaultBlockSize);
		// Leaf flag byte: 0 marks a leaf, 1 an inner node; fromFileToNode reads it back with the
		// same convention.
		bos.write(nodeTree.isLeaf() ? 0 : 1);
		serializer.write(bos, nodeTree.getEntries());
		byte[] bytesObject = bos.toByteArray();

		// Assumes the serialized node fits in one block; a larger one makes arraycopy throw.
		// Unused tail bytes stay zero.
		System.arraycopy(bytesObject, 0, bytesPage, 0, bytesObject.length);

		ByteBuffer buffer = ByteBuffer.wrap(bytesPage);
		long offset = castIdToOffset(blockId);
		try {
			this.channel.write(buffer, offset);
			// O numero de paginas usadas vai para o cabeçalho a cada escrita, para que um índice
			// reaberto não reuse páginas ja gravadas
			this.channel.write(ByteBuffer.allocate(4).putInt(0, usedPages), HEADER_SIZE - 4);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Multiplica o id do bloco com o tamanho da página
	 * 
	 * @param blockId
	 * @return
	 */
	private long castIdToOffset(long blockId) {
		// Pages follow the header: with a block size of 4096, block 2 starts at 2 * 4096 + 20 =
		// 8212.
		return blockId * defaultBlockSize + HEADER_SIZE;
	}

	/**
	 * Muda o no raiz
	 * 
	 * @param blockId
	 * @param height
	 */
	@Override
	public void changeRootNode(long blockId, int height) {
		createHeader(blockId, height);
	}

	/**
	 * Cria o novo cabeçalho, id ,altura, tamanho do bloco e quantidades de paginas usadas
	 * 
	 * @param blockId
	 * @param height
	 */
	public void createHeader(long blockId, int height) {
		this.rootId = blockId;
		try {
			randomIndexFile.seek(0);
			randomIndexFile.writeLong(blockId);
			randomIndexFile.writeInt(height);
			randomIndexFile.writeInt(defaultBlockSize);
			// usedPages is also written by every node write, so a reopened index goes on after the
			// pages already used.
			randomIndexFile.writeInt(usedPages);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Transforma a página (arquivo) em um no
	 */
	@Override
	@Statistics
	public NodeTree fromFileToNode(long blockId) {
		// The read runs inside the statistics aspect, which counts and times it when a query's
		// stats exist; the original body is fromFileToNodeBody.
		return StatiscsAspect.aspectOf().aroundDiskAccessReading(new AroundClosure(new Object[] { this, blockId }) {
			public Object run(Object[] args) throws Throwable {
				return fromFileToNodeBody(blockId);
			}
		});
	}

	private NodeTree fromFileToNodeBody(long blockId) {

		long offset = castIdToOffset(blockId);
		NodeTree nodeTree = null;

		try {
			ByteBuffer buffer = ByteBuffer.allocateDirect(defaultBlockSize);
			channel.read(buffer, offset);
			// Reads back from the buffer start regardless of how many bytes were read; a short
			// read leaves zeros at the end.
			buffer.rewind();
			byte[] bytes = new byte[defaultBlockSize];
			buffer.get(bytes);

			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			int isLeaf = bais.read();
			List<EntryTree> entries = serializer.read(bais);
			// Inverse of writeNode's flag: 0 means leaf.
			nodeTree = NodeSimpleFactory.create(isLeaf == 0);
			nodeTree.setBlockId(blockId);
			nodeTree.setEntry(entries);

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Null when reading fails.
		return nodeTree;
	}

	/**
	 * Retorna a altura da árvore
	 * 
	 * @return
	 */
	@Override
	public int getTreeHeight() {
		int height = 0;
		try {
			randomIndexFile.seek(0);
			this.randomIndexFile.readLong();
			height = this.randomIndexFile.readInt();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return height;
	}

	/**
	 * Fecha o channel e o arquivo
	 */
	@Override
	protected void finalize() throws Throwable {
		this.randomIndexFile.close();
		this.channel.close();
	}

	/**
	 * Verifica se uma dada página existe
	 */
	@Override
	public boolean pageExists(long blockId) {
		boolean exists = false;
		try {
			// A page counts as present if its start offset lies inside the file, not if the whole
			// block does.
			exists = castIdToOffset(blockId) < randomIndexFile.length();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return exists;
	}

	/**
	 * Apaga o arquivo de dados de indice logo apos abre um novo
	 */
	@Override
	public void deleteIndex() {

		// usedPages is reset so block ids restart at 0; a new header is then written to the
		// reopened file.
		this.indexFile.delete();
		usedPages = 0;
		try {
			finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		initializeFile(indexFile.getAbsolutePath());
		createHeader(INVALID_ID, 0);
	}

}
