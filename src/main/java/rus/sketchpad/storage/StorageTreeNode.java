package rus.sketchpad.storage;

import java.util.Iterator;

/**
 * Interface which allows accessing a single node without referring explicitly to document which contains it.
 */
public interface StorageTreeNode {
	/**
	 * Raw tree node; StorageValues converts typed values to and from the strings held here.
	 */
	public void setAttribute(String name, String value) throws StorageException;
	public String getAttribute(String name);
	public Iterator attributeNames() throws StorageException;

	public void setInt(int value) throws StorageException;
	public void setBoolean(boolean value) throws StorageException;
	public void setDouble(double value) throws StorageException;
	public void setString(String value) throws StorageException;
	public void put(Object value) throws StorageException;

	public int getInt() throws StorageException;
	public boolean getBoolean() throws StorageException;
	public double getDouble() throws StorageException;
	public String getString() throws StorageException;
	public Object getObject() throws StorageException;
  public boolean hasValue();

  /**
   * Iterators are untyped and may throw StorageException while walking the tree.
   */
  public Iterator children() throws StorageException;
  public Iterator elements() throws StorageException;
  
	/** Returns child of this node by specified name. */
	public StorageTreeNode getChild(String name) throws StorageException;
	/**
	 * The meaning of order is left to implementations.
	 */
	public Iterator childIterator(int order);
}
