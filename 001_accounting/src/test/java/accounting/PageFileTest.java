/*
 * Writes B-tree index nodes into a page file and reads them back through a new PageFile, once
 * straight into the data file and once through a journal. Nodes are built in memory with
 * BTreeNode, serialized page by page through DataAccess writers and flushed, then rebuilt from
 * RecordReaders. Equality compares the text form, the entries with their row ids, the child
 * pointers of inner nodes and the next-page link of leaves.
 */
package accounting;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import lib.util.XDate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PageFileTest {
	/**
	 * A small page keeps node capacities low, so a few entries are enough to force a split.
	 */
	private static final int PAGE = 128;
	private static final IndexSchema SCHEMA = new IndexSchema(false, 1,
			new IndexSchema.Column("CUENTA", 0, 14, true), new IndexSchema.Column("FECHA", 2, 4, false));
	/**
	 * Leaf and inner capacities derive from the schema and page size; a node read back must be
	 * built with the same two values.
	 */
	private static final int LEAF = BTreeNode.capacityFor(SCHEMA, PAGE, true), NODE = BTreeNode.capacityFor(SCHEMA, PAGE, false);

	private static IndexEntry entry(int rowId) {
		// rowId % 3 cycles through three account codes, so keys repeat and the row id tells equal
		// keys apart.
		return new IndexEntry(SCHEMA, rowId, new RowWriter("430000000" + rowId % 3, "x", new XDate(20240101 + rowId)));
	}

	private static void write(DataAccess data, int page, BTreeNode node) throws IOException {
		try (RecordWriter w = data.openWriter(page)) {
			node.writeTo(w);
		}
	}

	private static BTreeNode read(PageFile file, int page) throws IOException {
		try (DataAccess data = file.openData(page, false); RecordReader r = data.openReader(page)) {
			return new BTreeNode(SCHEMA, LEAF, NODE, r);
		}
	}

	private static void assertNodeEquals(BTreeNode expected, BTreeNode actual) {
		assertEquals(expected.toString(), actual.toString());
		assertEquals(expected.isLeaf(), actual.isLeaf());
		for (int i = 0; i < expected.size(); i++)
			assertEquals(expected.getEntry(i), actual.getEntry(i)); // compara también el RowId
		// An inner node has size()+1 child pointers, hence the <= bound.
		for (int i = 0; !expected.isLeaf() && i <= expected.size(); i++)
			assertEquals(expected.getPointer(i), actual.getPointer(i));
		if (expected.isLeaf())
			assertEquals(expected.getNextPage(), actual.getNextPage());
	}

	@Test
	void nodesWrittenFlushedAndReopenedReadBackEqual(@TempDir Path dir) throws IOException {
		File dataFile = dir.resolve("INDICE.dat").toFile();
		PageFile file = new PageFile(dataFile, PAGE);
		BTreeNode left = new BTreeNode(SCHEMA, LEAF, true, 0), right = new BTreeNode(SCHEMA, LEAF, true, 0);
		BTreeNode root = new BTreeNode(SCHEMA, NODE, false, 0);
		int rootPage, leftPage, rightPage;
		try (DataAccess data = file.openData(0, false)) {
			rootPage = data.getRootPage();
			leftPage = data.allocate();
			rightPage = data.allocate();
			root.setPointer(0, leftPage);
			// LEAF+1 insertions fill the left leaf, then the last one splits it: entries move into
			// right, left links to rightPage, and the returned separator goes into root next to
			// rightPage.
			for (int rowId = 1; rowId <= LEAF + 1; rowId++) {
				if (left.isFull())
					root.insertWithPointer(left.splitLeaf(rightPage, right, entry(rowId)), rightPage);
				else
					left.insertEntry(entry(rowId));
			}
			write(data, rootPage, root);
			write(data, leftPage, left);
			write(data, rightPage, right);
			file.flush();
		}
		assertTrue(right.size() > 1 && root.size() == 1 && left.getNextPage() == rightPage);

		// Reopened with 0 as the page size, so reading back depends on what the file itself holds.
		PageFile reopened = new PageFile(dataFile, 0);
		assertNodeEquals(root, read(reopened, rootPage));
		assertNodeEquals(left, read(reopened, leftPage));
		assertNodeEquals(right, read(reopened, rightPage));
	}

	@Test
	void committedJournalPagesAreInDataFileAfterReopen(@TempDir Path dir) throws IOException {
		File dataFile = dir.resolve("INDICE.dat").toFile(), journal = dir.resolve("WAL.dat").toFile();
		PageFile file = new PageFile(dataFile, PAGE, journal);
		BTreeNode before = new BTreeNode(SCHEMA, LEAF, true, 0), after = new BTreeNode(SCHEMA, LEAF, true, 0);
		before.insertEntry(entry(1));
		after.insertEntry(entry(2));
		after.insertEntry(entry(3));
		int page;
		try (DataAccess data = file.openData(0, false)) {
			page = data.getRootPage();
			write(data, page, before);
			file.flush();
		}
		// After the first flush, applyUpdate reports an applied update and no journal file
		// remains.
		assertTrue(file.applyUpdate());
		assertFalse(journal.exists());
		try (DataAccess data = file.openData(page, false)) {
			write(data, page, after);
			file.flush();
		}
		// The second flush leaves its pages in the journal instead of the data file.
		assertTrue(journal.exists());
		assertNodeEquals(before, read(new PageFile(dataFile, 0), page)); // aún no está en el fichero de datos

		// Opening with the journal applies its committed pages to the data file and then deletes
		// the journal.
		assertNodeEquals(after, read(new PageFile(dataFile, 0, journal), page));
		assertFalse(journal.exists());
	}
}
