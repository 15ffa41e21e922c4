package tex.tree;

/**
 * A place in the document, given as a block and an offset inside it.
 */
public class Position2 {
	public final Block block;
	public final int offset;
	/** The same block, under the name older callers read it by. */
	public final Block node;

	public Position2(final Block block, final int offset) {
		this.block = block;
		this.offset = offset;
		this.node = block;
	}

	@Override
	public String toString() {
		return "(" + block + ", " + offset + ")";
	}

	@Override
	public boolean equals(final Object o) {
		return sameAs((Position2) o);
	}

	public boolean sameAs(final Position2 other) {
		// Blocks are compared by identity, not by equals.
		return block == other.block && offset == other.offset;
	}
}
