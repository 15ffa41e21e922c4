/*
 * Persists a storage tree inside a ResourceStore as a pretty-printed UTF-8 XML file plus numbered
 * side files for binary data. On save, an ExternalBlobSerializer turns the tree into XML, diverts
 * each byte array into its own list and leaves an index attribute in the element. The XML goes to
 * fileName, and array i goes to a file named from blobNameFormat. On load, the XML is parsed
 * first, then every other file is parsed back to its index and handed to the serializer before the
 * tree is rebuilt.
 */
package rus.sketchpad.storage.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import rus.sketchpad.helpers.IoUtils;
import rus.sketchpad.helpers.ResourceStore;
import rus.sketchpad.storage.StorageDocument;
import rus.sketchpad.storage.StorageException;
import rus.sketchpad.storage.StorageTreeNode;
import rus.sketchpad.storage.StorageValues;

public class FileStorageFormat implements StorageDocument {
	private static final Log log = LogFactory.getLog(XmlStorageFormat.class);
	private final ResourceStore fileSystem;
	private final String fileName;
	private final String rootElementName;
	private final String encoding;
	/**
	 * Five-digit zero-padded index, so blob 7 is written as resources/file-00007, and parsing that
	 * name on load yields the number 7.
	 */
	private final MessageFormat blobNameFormat = new MessageFormat("resources/file-{0,number,00000}");

	public FileStorageFormat(ResourceStore fileSystem, final String fileName, String rootElementName) {
		this.fileSystem = fileSystem;
		this.fileName = fileName;
		this.rootElementName = rootElementName;
		encoding = "UTF-8";
	}

	/**
	 * The whole element tree is built in memory before the store is touched, so a failure in
	 * writeNode or beforeWrite leaves existing files as they were.
	 */
	public void save2(StorageTreeNode node) throws StorageException {
		ExternalBlobSerializer serializer = new ExternalBlobSerializer();
		XMLOutputter xmlWriter = new XMLOutputter();
		Format prettyFormat = Format.getPrettyFormat();
		prettyFormat.setEncoding(encoding);
		prettyFormat.setOmitDeclaration(false);
		prettyFormat.setOmitEncoding(false);
		xmlWriter.setFormat(prettyFormat);


		final Element cp = new Element(rootElementName);
		serializer.writeNode(node, cp);
		// Subclass hook to alter the root element after serialization and before output.
		beforeWrite(cp);
		try {
			// Empties the store so side files from an earlier save with more blobs do not linger;
			// load reads every file it finds as a blob.
			fileSystem.clear();

			if (!fileSystem.exists(fileName))
				fileSystem.create(fileName);
			OutputStream stream = fileSystem.openOutputStream(fileName);
			try {
				Writer writer = new OutputStreamWriter(stream, encoding);
				try {
					xmlWriter.output(cp, writer);
					// Pushes buffered encoder output into the stream before the finally block
					// closes it.
					writer.flush();
				} catch (IOException e) {
					throw new StorageException("IO error while trying to serialize to " + fileSystem, e);
				}
			} finally {
				stream.close();
			}
			final List list = serializer.getBlobs();
			if (!list.isEmpty()) {
				// Index i in the list equals the blob-id that writeBytes wrote into the XML, which
				// ties each side file back to its element.
				for (int i = 0; i < list.size(); i++) {
					byte[] bytes = (byte[]) list.get(i);
					String blobName = blobNameFormat.format(new Object[] {i});
					fileSystem.create(blobName);
					OutputStream stream1 = fileSystem.openOutputStream(blobName);
					try {
						stream1.write(bytes);
					} finally {
						stream1.close();
					}
				}
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	public StorageTreeNode getRoot() throws StorageException {
		RAMStorage storage = new RAMStorage();
		load2(storage);
		return storage;
	}

	/**
	 * Blobs are collected before readNode, because readBytes resolves external references against
	 * the list set here.
	 */
	public void load2(StorageTreeNode node) throws StorageException {
		ExternalBlobSerializer serializer = new ExternalBlobSerializer();
		try {
			InputStream stream = fileSystem.openInputStream(fileName);
			Reader reader = new InputStreamReader(stream, encoding);
			Document document;
			try {
				SAXBuilder builder = new SAXBuilder();
				// external entities are not resolved
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				document = builder.build(reader);
			} catch (IOException e) {
				throw new StorageException("IO error while building doc from " + fileSystem, e);
			} catch (JDOMException e) {
				throw new StorageException("JDOM error while building doc from " + fileSystem, e);
			} finally {
				reader.close();
			}
			// Subclass hook to inspect or alter the parsed document before it is read into the
			// node.
			afterRead(document);
			final String[] names = fileSystem.list();
			if (names.length > 1) {
				// Sized for every file except the main XML one; each array is placed by the number
				// parsed from its name, not by listing order.
				final byte[][] arrays = new byte[names.length - 1][];
				for (String name : names) {
					if (fileName.equals(name)) continue;
					try {
						final Object[] objects = blobNameFormat.parse(name);
						final int index = ((Number)objects[0]).intValue();
						final InputStream stream1 = fileSystem.openInputStream(name);
						try {
							arrays[index] = IoUtils.readBytes(stream1);
						} finally {
							stream1.close();
						}
					} catch (ParseException e) {
						// A file whose name does not match the blob pattern is logged and skipped.
						log.info("unparseble file:" + name,e);
					}
				}
				serializer.setBlobs(Arrays.asList(arrays));
			}
			serializer.readNode(document.getRootElement(), node);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	protected void afterRead(Document doc) {
	}

	protected void beforeWrite(Element doc) {
	}

	/**
	 * Keeps byte arrays out of the XML. Writing appends the array to blobs and tags the element
	 * with its index; reading looks the index up in the list set from the side files.
	 */
	private static class ExternalBlobSerializer extends XmlStorageSerializer {
		private List blobs = new ArrayList();

		@Override
		protected void writeBytes(Element el, byte[] data) {
			blobs.add(data);
			// Size minus one after the add, so the first array gets id 0 and the second id 1.
			final String blobId = String.valueOf(blobs.size() - 1);
			el.setAttribute("storage", "external", StorageValues.STORAGE_NAMESPACE);
			el.setAttribute("blob-id", blobId, StorageValues.STORAGE_NAMESPACE);
		}

		@Override
		protected byte[] readBytes(Element element) throws StorageException {
			if ("external".equals(element.getAttributeValue("storage", StorageValues.STORAGE_NAMESPACE))) {
				final String id = element.getAttributeValue("blob-id", StorageValues.STORAGE_NAMESPACE);
				final Integer integer = Integer.valueOf(id);
				// A blob-id past the list end is logged and read as an empty array instead of
				// failing the load. When no side files were found, the list is still the empty one
				// created with the serializer, so every external reference ends here.
				if (integer.intValue() >= blobs.size()) {
					log.error("External blob reference " + integer + " is unresolved (only " + blobs.size() + " blobs exists)");
					return new byte[0];
				} else {
					return (byte[]) blobs.get(integer.intValue());
				}
			} else {
				// Elements without the external marker fall back to the base class's own byte
				// reading.
				return super.readBytes(element);
			}
		}

		public List getBlobs() {
			return blobs;
		}

		public void setBlobs(List blobs) {
			this.blobs = blobs;
		}
	}
}
