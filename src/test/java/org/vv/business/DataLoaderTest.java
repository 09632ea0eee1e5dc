/*
 * Checks DataLoader against the bundled data: index searches by author and title, author counts,
 * favourites kept in an XML file, and traditional-text round trips. Each test gets a fresh
 * instance and a temporary folder for favourite files.
 */
package org.vv.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vv.vo.Index;
import org.vv.vo.Poem;

public class DataLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The locale is captured when the test instance is built and restored after each test, so the
	 * Taiwan locale set below does not leak into other tests.
	 */
	final Locale locale = Locale.getDefault();
	final DataLoader loader = new DataLoader();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Test
	public void indexSearchGivesIndexesAndTheirPoems() {
		List<Index> byAuthor = loader.searchListByAuthor("王维");
		// Four index entries are by this author across all files, while the title fragment "静夜"
		// matches exactly one entry.
		assertEquals(4, byAuthor.size());
		List<Index> byTitle = loader.searchListByTitle("静夜");
		assertEquals(1, byTitle.size());
		Poem poem = loader.getPoem(byTitle.get(0));
		assertEquals("李白", poem.getAuthor());
		assertTrue(poem.getDesc().startsWith("床前明月光"));
		// A real title paired with a different author gives null rather than a poem.
		assertNull(loader.getPoem(new Index("静夜思", "王维", "sixiang.xml")));
	}

	@Test
	public void authorsAreCountedMostFirstAndListedInOrder() {
		List<Entry<String, Integer>> all = loader.getAuthors();
		// Six authors in all, sorted so counts never rise: the first has 4 poems and the last has
		// 1.
		assertEquals(6, all.size());
		for (int i = 1; i < all.size(); i++)
			assertTrue(all.get(i - 1).getValue() >= all.get(i).getValue());
		assertEquals(4, (int) all.get(0).getValue());
		assertEquals(1, (int) all.get(all.size() - 1).getValue());
		// For a single file the result is a plain list of distinct names, in the order asserted
		// here.
		assertEquals(java.util.Arrays.asList("李白", "王维", "杜甫", "王安石", "贺知章"),
				loader.getAuthors("sixiang.xml"));
	}

	@Test
	public void favouritesReadBackAndMissingFileGivesEmptyLists() {
		File file = new File(tmp.getRoot(), "favorite.xml");
		// A favourites file that does not exist yet reads as empty lists rather than failing.
		assertTrue(loader.getListFromFavorite(file).isEmpty());
		assertTrue(loader.getAuthorsFromFavorite(file).isEmpty());
		assertTrue(loader.getListByAuthFromFavorite("李白", file).isEmpty());
		List<Poem> poems = loader.getList("shanshui.xml");
		for (Poem p : poems.subList(0, 3))
			loader.addFavorite(file, p);
		assertEquals(poems.subList(0, 3), loader.getListFromFavorite(file));
		// Three favourites written in turn read back as the same poems, by two distinct authors,
		// two of the poems by the first.
		assertEquals(java.util.Arrays.asList("王维", "李白"), loader.getAuthorsFromFavorite(file));
		assertEquals(2, loader.getListByAuthFromFavorite("王维", file).size());
	}

	@Test
	public void unreadableFavouritesFileReadsAsEmptyAndIsLeftAsItWas() throws Exception {
		// newFile creates an empty file, which does not parse as XML.
		File file = tmp.newFile("favorite.xml");
		Poem poem = loader.getList("shanshui.xml").get(0);
		assertTrue(loader.getListFromFavorite(file).isEmpty());
		assertTrue(loader.getAuthorsFromFavorite(file).isEmpty());
		assertTrue(loader.getListByAuthFromFavorite("王维", file).isEmpty());
		assertFalse(loader.isExist(file, poem));
		loader.addFavorite(file, poem);
		loader.removeFavorite(file, poem);
		// Length 0 shows that neither the add nor the remove wrote anything into the unparsable
		// file.
		assertEquals(0, file.length());
	}

	@Test
	public void removeFavoriteSeesEveryNode() {
		File file = new File(tmp.getRoot(), "favorite.xml");
		List<Poem> poems = loader.getList("shanshui.xml");
		for (Poem p : poems.subList(0, 3))
			loader.addFavorite(file, p);
		// Removing the first of three favourites leaves the other two in their original order.
		loader.removeFavorite(file, poems.get(0));
		assertFalse(loader.isExist(file, poems.get(0)));
		assertEquals(poems.subList(1, 3), loader.getListFromFavorite(file));
	}

	@Test
	public void traditionalResultsFeedBackIntoSiblingCalls() {
		// Switching the default locale makes ChineseCode.isTW true, so DataLoader now takes and
		// returns traditional text.
		Locale.setDefault(Locale.TAIWAN);
		assertTrue(ChineseCode.isTW());
		Poem poem = loader.getPoem(loader.searchListByTitle("靜夜").get(0));
		assertEquals("靜夜思", poem.getTitle());
		// A traditional author name found in a result can be passed straight back as a search key.
		assertEquals(4, loader.searchListByAuthor("王維").size());
		List<Poem> all = loader.getList("shanshui.xml");
		List<Poem> byAuth = loader.getListByAuth("王維", "shanshui.xml");
		assertEquals(3, byAuth.size());
		assertTrue(all.containsAll(byAuth));
		assertEquals("王維", loader.getAuthorsFromFile("shanshui.xml").get(0).getKey());
		File file = new File(tmp.getRoot(), "favorite.xml");
		loader.addFavorite(file, all.get(0));
		// Author names read from favourites in traditional form still select the stored poem.
		List<Poem> fav = loader.getListByAuthFromFavorite(loader.getAuthorsFromFavorite(file).get(0), file);
		assertEquals(java.util.Collections.singletonList(all.get(0)), fav);
	}
}
