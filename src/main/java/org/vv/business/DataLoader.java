/*
 * Reads poems, an author index and a category list from XML resources under org/vv/data on the
 * classpath, and reads and rewrites a favourites XML file on disk. The class has no fields besides
 * two constants, and every method parses its own document with a new DOM builder, so calls share
 * nothing but the files. When ChineseCode.isTW() is true, query strings go through toSimple before
 * they are matched against stored text, and returned text goes through toLong. The index file
 * holds n elements with t, a and f attributes; the poem files and the favourites file hold node
 * elements with title, auth and desc children. addFavorite and removeFavorite write the whole
 * document back as indented UTF-8.
 */
package org.vv.business;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.vv.vo.Catelog;
import org.vv.vo.Index;
import org.vv.vo.Poem;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Each public method returns a fresh list or object. Parse failures are printed, not thrown.
 */
public class DataLoader {
	/**
	 * Selector for search's type argument: keep only nodes whose title contains the word.
	 */
	public static final int SEARCH_TITLE = 0x1234;
	/**
	 * Selector for search's type argument: keep only nodes whose desc contains the word. Any value
	 * other than these two makes search keep every node.
	 */
	public static final int SEARCH_DESC = 0x1236;

	/**
	 * Finds the full poem for an Index entry by parsing the poem file named by info.getFile() and
	 * returning the first node whose title and auth both equal the entry's. Returns null when no
	 * node matches.
	 */
	public Poem getPoem(Index info) {
		Document dom = null;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder db = dbFactory.newDocumentBuilder();
			// The resource path is the data folder plus the bare file name from the Index, for
			// example org/vv/data/ followed by the f attribute read from index.xml.
			dom = db.parse(getClass().getClassLoader().getResourceAsStream(
					"org/vv/data/" + info.getFile()));
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		// getElementsByTagName walks all descendants in document order, so the first matching node
		// in the file wins.
		NodeList dlist = dom.getElementsByTagName("node");
		int len = dlist.getLength();

		// Index values come converted when isTW() is true, so they are matched after toSimple.
		String infoTitle = info.getTitle();
		String infoAuth = info.getAuth();
		if (ChineseCode.isTW()) {
			infoTitle = ChineseCode.toSimple(infoTitle);
			infoAuth = ChineseCode.toSimple(infoAuth);
		}

		Poem p = null;
		for (int i = 0; i < len; i++) {
			Node item = dlist.item(i);
			Element btEle = (Element) item;
			// Only the first title, auth and desc child of each node is read; each node is
			// expected to carry all three.
			String title = btEle.getElementsByTagName("title").item(0)
					.getTextContent();
			String auth = btEle.getElementsByTagName("auth").item(0)
					.getTextContent();
			String desc = btEle.getElementsByTagName("desc").item(0)
					.getTextContent();
			// Requires an exact match of both title and author against the stored text.
			if (title.equals(infoTitle)
					&& auth.equals(infoAuth)) {
				// The match was done on stored text, so the result is brought back to long form
				// when isTW() is true. The caller then sees the same script it used to build the
				// Index.
				if (ChineseCode.isTW())
					p = new Poem(ChineseCode.toLong(title),
							ChineseCode.toLong(auth), ChineseCode.toLong(desc));
				else
					p = new Poem(title, auth, desc);
				return p;
			}
		}
		return null;
	}

	/**
	 * Returns an Index for every n element in index.xml whose a attribute contains name as a
	 * substring, in file order. An empty name matches every entry, because indexOf of an empty
	 * string is 0.
	 */
	public List<Index> searchListByAuthor(String name) {
		List<Index> list = new ArrayList<Index>();
		Document dom = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			dom = db.parse(getClass().getClassLoader().getResourceAsStream(
					"org/vv/data/index.xml"));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// index.xml keeps its data in attributes: t is the title, a the author and f the poem file
		// that getPoem later opens.
		NodeList nl = dom.getElementsByTagName("n");
		int len = nl.getLength();

		// The query is converted once, before the loop, into the form it is compared against.
		if (ChineseCode.isTW())
			name = ChineseCode.toSimple(name);

		for (int i = 0; i < len; i++) {
			Node n = nl.item(i);
			Element ele = (Element) n;
			String auth = ele.getAttribute("a");
			// This is a substring test, so "Li" matches both "Li Bai" and "Li He".
			if (auth.indexOf(name) != -1) {
				String title = ele.getAttribute("t");
				String file = ele.getAttribute("f");
				Index info;
				// Only title and author are converted for display. The f attribute is a file name
				// and is passed on unchanged so getPoem can still open it.
				if (ChineseCode.isTW()) {
					info = new Index(ChineseCode.toLong(title),
							ChineseCode.toLong(auth), file);
					list.add(info);
				} else {
					info = new Index(title, auth, file);
					list.add(info);
				}
			}
		}

		return list;
	}

	/**
	 * Same scan as searchListByAuthor, but the substring test runs on the t attribute. Each hit
	 * carries its author and file name.
	 */
	public List<Index> searchListByTitle(String t) {
		List<Index> list = new ArrayList<Index>();
		Document dom = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			dom = db.parse(getClass().getClassLoader().getResourceAsStream(
					"org/vv/data/index.xml"));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		NodeList nl = dom.getElementsByTagName("n");
		int len = nl.getLength();

		if (ChineseCode.isTW())
			t = ChineseCode.toSimple(t);

		for (int i = 0; i < len; i++) {
			Node n = nl.item(i);
			Element ele = (Element) n;
			String title = ele.getAttribute("t");
			if (title.indexOf(t) != -1) {
				String auth = ele.getAttribute("a");
				String file = ele.getAttribute("f");
				Index info;
				if (ChineseCode.isTW()) {
					info = new Index(ChineseCode.toLong(title),
							ChineseCode.toLong(auth), file);
					list.add(info);
				} else {
					info = new Index(title, auth, file);
					list.add(info);
				}
			}
		}

		return list;
	}

	/**
	 * Counts index.xml entries per author and returns the (author, count) pairs with the highest
	 * count first. For example, authors A, B, A give [(A,2), (B,1)].
	 */
	public List<Entry<String, Integer>> getAuthors() {
		Map<String, Integer> amap = new HashMap<String, Integer>();
		Document dom = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			dom = db.parse(getClass().getClassLoader().getResourceAsStream(
					"org/vv/data/index.xml"));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		NodeList nl = dom.getElementsByTagName("n");
		int len = nl.getLength();
		// The name is converted before it is used as the map key. Stored spellings that toLong
		// maps to the same text are therefore counted under one key.
		if (ChineseCode.isTW()) {
			for (int i = 0; i < len; i++) {
				Node n = nl.item(i);
				Element ele = (Element) n;
				String auth = ChineseCode.toLong(ele.getAttribute("a"));
				// First occurrence stores 1, and later ones add 1 to the stored count.
				if (amap.containsKey(auth)) {
					amap.put(auth, amap.get(auth) + 1);
				} else {
					amap.put(auth, 1);
				}
			}
		} else {
			for (int i = 0; i < len; i++) {
				Node n = nl.item(i);
				Element ele = (Element) n;
				String auth = ele.getAttribute("a");
				if (amap.containsKey(auth)) {
					amap.put(auth, amap.get(auth) + 1);
				} else {
					amap.put(auth, 1);
				}
			}
		}

		// The entries are copied into a list because a HashMap has no order that can be sorted in
		// place.
		List<Entry<String, Integer>> list = new ArrayList<Entry<String, Integer>>(
				amap.entrySet());

		Collections.sort(list, new Comparator<Entry<String, Integer>>() {

			@Override
			public int compare(Entry<String, Integer> lhs,
					Entry<String, Integer> rhs) {
				// Subtracting lhs from rhs orders counts from high to low. Collections.sort is
				// stable, so authors with equal counts keep their HashMap iteration order, which
				// is not defined.
				return rhs.getValue() - lhs.getValue();

			}
		});

		return list;
	}

	/**
	 * Scans the poem file named by name and returns, in file order, the poems whose title
	 * (SEARCH_TITLE) or desc (SEARCH_DESC) contains word.
	 */
	public List<Poem> search(String name, String word, int type) {
		List<Poem> list = new ArrayList<Poem>();
		Document dom = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			dom = db.parse(getClass().getClassLoader().getResourceAsStream(
					"org/vv/data/" + name));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		NodeList nl = dom.getElementsByTagName("node");
		int len = nl.getLength();

		// The isTW() branch converts word to simple form for matching and converts each hit to
		// long form. The else branch matches and returns stored text unchanged.
		if (ChineseCode.isTW()) {
			word = ChineseCode.toSimple(word);
			for (int i = 0; i < len; i++) {
				Node item = nl.item(i);
				Element btEle = (Element) item;
				String title = btEle.getElementsByTagName("title").item(0)
						.getTextContent();
				String desc = btEle.getElementsByTagName("desc").item(0)
						.getTextContent();
				// The continue statements inside the switch apply to the enclosing for loop and
				// skip the node. break only leaves the switch and lets the node through. With no
				// matching case, nothing is skipped.
				switch (type) {
				case SEARCH_TITLE:
					if (title.indexOf(word) == -1)
						continue;
					break;
				case SEARCH_DESC:
					if (desc.indexOf(word) == -1)
						continue;
					break;
				}
				// auth is read only after the filter passes, since it is not used in the test.
				String auth = btEle.getElementsByTagName("auth").item(0)
						.getTextContent();

				// All three fields are converted so the result is entirely in long form.
				Poem p = new Poem(ChineseCode.toLong(title),
						ChineseCode.toLong(auth), ChineseCode.toLong(desc));
				list.add(p);
			}
		} else {
			for (int i = 0; i < len; i++) {
				Node item = nl.item(i);
				Element btEle = (Element) item;
				String title = btEle.getElementsByTagName("title").item(0)
						.getTextContent();
				String desc = btEle.getElementsByTagName("desc").item(0)
						.getTextContent();
				switch (type) {
				case SEARCH_TITLE:
					if (title.indexOf(word) == -1)
						continue;
					break;
				case SEARCH_DESC:
					if (desc.indexOf(word) == -1)
						continue;
					break;
				}
				String auth = btEle.getElementsByTagName("auth").item(0)
						.getTextContent();
				Poem p = new Poem(title, auth, desc);
				list.add(p);
			}
		}

		return list;
	}

	/**
	 * Builds one Catelog per item element of catelog.xml, in file order. Only the name attribute
	 * is converted under isTW(); icon and file are used as stored, because file names a resource
	 * such as those read by getList.
	 */
	public List<Catelog> getCatelogs() {

		List<Catelog> list = new ArrayList<Catelog>();
		Document dom = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			dom = db.parse(getClass().getClassLoader().getResourceAsStream(
					"org/vv/data/catelog.xml"));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		NodeList nl = dom.getElementsByTagName("item");
		int len = nl.getLength();

		if (ChineseCode.isTW()) {
			for (int i = 0; i < len; i++) {
				Element ele = (Element) nl.item(i);
				String name = ChineseCode.toLong(ele.getAttribute("name"));
				list.add(new Catelog(name, ele.getAttribute("icon"), ele
						.getAttribute("file")));
			}
		} else {
			for (int i = 0; i < len; i++) {
				Element ele = (Element) nl.item(i);
				String name = ele.getAttribute("name");
				list.add(new Catelog(name, ele.getAttribute("icon"), ele
						.getAttribute("file")));
			}
		}
		return list;
	}

	/**
	 * Returns every node of the named poem file as a Poem, in file order, with no filtering. Under
	 * isTW() all three fields are converted to long form.
	 */
	public List<Poem> getList(String filename) {
		List<Poem> list = new ArrayList<Poem>();
		Document dom = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			dom = db.parse(getClass().getClassLoader().getResourceAsStream(
					"org/vv/data/" + filename));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		NodeList nl = dom.getElementsByTagName("node");
		int len = nl.getLength();

		if (ChineseCode.isTW()) {
			for (int i = 0; i < len; i++) {
				Node item = nl.item(i);
				Element btEle = (Element) item;
				String title = btEle.getElementsByTagName("title").item(0)
						.getTextContent();
				String auth = btEle.getElementsByTagName("auth").item(0)
						.getTextContent();
				String desc = btEle.getElementsByTagName("desc").item(0)
						.getTextContent();
				Poem p = new Poem(ChineseCode.toLong(title),
						ChineseCode.toLong(auth), ChineseCode.toLong(desc));
				list.add(p);
			}
		} else {
			for (int i = 0; i < len; i++) {
				Node item = nl.item(i);
				Element btEle = (Element) item;
				String title = btEle.getElementsByTagName("title").item(0)
						.getTextContent();
				String auth = btEle.getElementsByTagName("auth").item(0)
						.getTextContent();
				String desc = btEle.getElementsByTagName("desc").item(0)
						.getTextContent();
				Poem p = new Poem(title, auth, desc);
				list.add(p);
			}
		}

		return list;
	}

	/**
	 * Lists the distinct authors of the named poem file in order of first appearance; for example,
	 * A, B, A gives [A, B]. list.contains is a linear scan, so the cost grows with the square of
	 * the node count.
	 */
	public List<String> getAuthors(String filename) {
		List<String> list = new ArrayList<String>();
		Document dom = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			dom = db.parse(getClass().getClassLoader().getResourceAsStream(
					"org/vv/data/" + filename));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		NodeList nl = dom.getElementsByTagName("node");
		int len = nl.getLength();

		// Names are converted before the duplicate check. Two stored spellings that convert to the
		// same text therefore appear once.
		if (ChineseCode.isTW()) {
			for (int i = 0; i < len; i++) {
				Node item = nl.item(i);
				String auth = ChineseCode.toLong(((Element) item)
						.getElementsByTagName("auth").item(0).getTextContent());
				if (!list.contains(auth))
					list.add(auth);
			}
		} else {
			for (int i = 0; i < len; i++) {
				Node item = nl.item(i);
				String auth = ((Element) item).getElementsByTagName("auth")
						.item(0).getTextContent();
				if (!list.contains(auth))
					list.add(auth);
			}
		}

		return list;
	}

	/**
	 * Returns the poems of the named file whose auth text equals auth exactly. The parameter is
	 * first converted to the form it is compared against.
	 */
	public List<Poem> getListByAuth(String auth, String filename) {
		List<Poem> list = new ArrayList<Poem>();
		Document dom = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			dom = db.parse(getClass().getClassLoader().getResourceAsStream(
					"org/vv/data/" + filename));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		NodeList nl = dom.getElementsByTagName("node");
		int len = nl.getLength();

		if (ChineseCode.isTW()) {
			auth = ChineseCode.toSimple(auth);
		}
		for (int i = 0; i < len; i++) {
			Node item = nl.item(i);
			Element btEle = (Element) item;
			// This is a whole-string comparison, unlike the substring tests in searchListByAuthor
			// and search. "Li" does not match "Li Bai" here.
			if (auth.equals(btEle.getElementsByTagName("auth").item(0)
					.getTextContent())) {
				// auth already equals the stored author, so it is reused below instead of being
				// read from the node again.
				String title = btEle.getElementsByTagName("title").item(0)
						.getTextContent();
				String desc = btEle.getElementsByTagName("desc").item(0)
						.getTextContent();
				// Converted as in getList, so the filtered list shows the same text.
				Poem p = ChineseCode.isTW() ? new Poem(ChineseCode.toLong(title),
						ChineseCode.toLong(auth), ChineseCode.toLong(desc)) : new Poem(title, auth, desc);
				list.add(p);
			}
		}

		return list;
	}

	/**
	 * Lists the distinct authors saved in the favourites file, in order of first appearance. A
	 * missing file gives an empty list.
	 */
	public List<String> getAuthorsFromFavorite(File file) {
		List<String> list = new ArrayList<String>();
		if (file.exists()) {
			Document dom = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				DocumentBuilder db = dbf.newDocumentBuilder();
				dom = db.parse(file);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// An unreadable file reads as an empty one.
			if (dom == null)
				return list;

			NodeList nl = dom.getElementsByTagName("node");
			int len = nl.getLength();

			// Like getAuthors(String), names are converted before the duplicate check.
			if (ChineseCode.isTW()) {
				for (int i = 0; i < len; i++) {
					Node item = nl.item(i);
					String auth = ChineseCode.toLong(((Element) item)
							.getElementsByTagName("auth").item(0)
							.getTextContent());
					if (!list.contains(auth))
						list.add(auth);
				}
			} else {
				for (int i = 0; i < len; i++) {
					Node item = nl.item(i);
					String auth = ((Element) item)
							.getElementsByTagName("auth").item(0)
							.getTextContent();
					if (!list.contains(auth))
						list.add(auth);
				}
			}
		}

		return list;
	}

	/**
	 * Returns the favourite poems whose author, in its displayed form, equals auth exactly. A
	 * missing or unreadable file gives an empty list.
	 */
	public List<Poem> getListByAuthFromFavorite(String auth, File file) {
		List<Poem> list = new ArrayList<Poem>();
		if (file.exists()) {
			Document dom = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				DocumentBuilder db = dbf.newDocumentBuilder();
				dom = db.parse(file);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// An unreadable file reads as an empty one.
			if (dom == null)
				return list;

			NodeList nl = dom.getElementsByTagName("node");
			int len = nl.getLength();

			// The file holds poems as they were shown, so with isTW() both sides are compared
			// in their toLong form, as getAuthorsFromFavorite returns them.
			if (ChineseCode.isTW()) {
				auth = ChineseCode.toLong(auth);
			}
			for (int i = 0; i < len; i++) {
				Node item = nl.item(i);
				Element btEle = (Element) item;
				String stored = btEle.getElementsByTagName("auth").item(0).getTextContent();
				// Each stored name is converted per node, so stored spellings that toLong maps to
				// the same text all match.
				if (auth.equals(ChineseCode.isTW() ? ChineseCode.toLong(stored) : stored)) {
					String title = btEle.getElementsByTagName("title").item(0)
							.getTextContent();
					String desc = btEle.getElementsByTagName("desc").item(0)
							.getTextContent();
					// Converted as in getListFromFavorite.
					Poem p = ChineseCode.isTW() ? new Poem(ChineseCode.toLong(title), auth,
							ChineseCode.toLong(desc)) : new Poem(title, auth, desc);
					list.add(p);
				}
			}
		}

		return list;
	}

	/**
	 * Returns every poem saved in the favourites file, in file order. A missing file gives an
	 * empty list.
	 */
	public List<Poem> getListFromFavorite(File file) {
		List<Poem> list = new ArrayList<Poem>();
		if (file.exists()) {
			Document dom = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				DocumentBuilder db = dbf.newDocumentBuilder();
				dom = db.parse(file);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// An unreadable file reads as an empty one.
			if (dom == null)
				return list;

			NodeList nl = dom.getElementsByTagName("node");
			int len = nl.getLength();

			// Under isTW() every field is converted to long form on the way out, whatever script
			// it was saved in.
			if (ChineseCode.isTW()) {
				for (int i = 0; i < len; i++) {
					Node item = nl.item(i);
					Element btEle = (Element) item;
					String title = btEle.getElementsByTagName("title").item(0)
							.getTextContent();
					String auth = btEle.getElementsByTagName("auth").item(0)
							.getTextContent();
					String desc = btEle.getElementsByTagName("desc").item(0)
							.getTextContent();
					Poem p = new Poem(ChineseCode.toLong(title),
							ChineseCode.toLong(auth), ChineseCode.toLong(desc));
					list.add(p);
				}
			} else {
				for (int i = 0; i < len; i++) {
					Node item = nl.item(i);
					Element btEle = (Element) item;
					String title = btEle.getElementsByTagName("title").item(0)
							.getTextContent();
					String auth = btEle.getElementsByTagName("auth").item(0)
							.getTextContent();
					String desc = btEle.getElementsByTagName("desc").item(0)
							.getTextContent();
					Poem p = new Poem(title, auth, desc);
					list.add(p);
				}
			}
		}

		return list;
	}

	/**
	 * Tells whether the favourites file already holds a node equal to poem, using Poem.equals. The
	 * stored text is compared with no conversion, so poem must hold the same text that addFavorite
	 * wrote. Returns false for a missing file and true at the first match.
	 */
	public boolean isExist(File file, Poem poem) {
		if (file.exists()) {
			Document dom = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				DocumentBuilder db = dbf.newDocumentBuilder();
				dom = db.parse(file);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// An unreadable file reads as an empty one.
			if (dom == null)
				return false;

			NodeList nl = dom.getElementsByTagName("node");
			int len = nl.getLength();

			for (int i = 0; i < len; i++) {
				Node item = nl.item(i);
				Element btEle = (Element) item;
				String title = btEle.getElementsByTagName("title").item(0)
						.getTextContent();
				String auth = btEle.getElementsByTagName("auth").item(0)
						.getTextContent();
				String desc = btEle.getElementsByTagName("desc").item(0)
						.getTextContent();
				Poem p = new Poem(title, auth, desc);
				if (p.equals(poem))
					return true;
			}
		}
		return false;
	}

	/**
	 * Appends poem as a new node to the favourites file and rewrites the file. A missing file is
	 * started as a new document with a root element. No equal entry is looked for first; a caller
	 * can use isExist to avoid duplicates. The text is saved as given, with no toSimple step.
	 */
	public void addFavorite(File file, Poem poem) {
		Document dom = null;
		Element root = null;
		try {
			if (file.exists()) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				dom = db.parse(file);
				root = dom.getDocumentElement();
			} else {
				dom = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder().newDocument();
				root = dom.createElement("root");
				dom.appendChild(root);
			}
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		// An unreadable file is left as it is, not overwritten.
		if (dom == null)
			return;
		Element ele = dom.createElement("node");
		// For an existing file, the new node goes under whatever the document element is, whatever
		// its name.
		root.appendChild(ele);

		Element titleEle = dom.createElement("title");
		Element authEle = dom.createElement("auth");
		Element descEle = dom.createElement("desc");
		// Each value goes into a CDATA section, so characters such as < and & are kept as written.
		// getTextContent returns them unchanged when the file is read back.
		titleEle.appendChild(dom.createCDATASection(poem.getTitle()));
		authEle.appendChild(dom.createCDATASection(poem.getAuthor()));
		descEle.appendChild(dom.createCDATASection(poem.getDesc()));
		ele.appendChild(titleEle);
		ele.appendChild(authEle);
		ele.appendChild(descEle);

		// The whole document is written over the file. FileOutputStream truncates the file when it
		// opens, before the transform writes.
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = null;
		BufferedWriter writer = null;
		try {
			try {
				transformer = tFactory.newTransformer();
				// This Apache-namespaced property sets a two-space indent on transformers that
				// recognise it. It works alongside INDENT below.
				transformer.setOutputProperty(
						"{http://xml.apache.org/xslt}indent-amount", "2");
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				DOMSource source = new DOMSource(dom);
				// The writer is built for UTF-8, matching the ENCODING property, so the bytes
				// agree with the encoding named in the XML declaration.
				writer = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(file), Charset.forName("UTF-8")));
				StreamResult result = new StreamResult(writer);
				transformer.transform(source, result);
			} catch (TransformerConfigurationException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (TransformerException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} finally {
			// Closing in finally releases the file even when the transform fails. Closing also
			// flushes the BufferedWriter; without it, buffered output could be lost.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Removes every node equal to poem from the favourites file, including duplicates, and then
	 * rewrites the file. A missing file makes parse throw an IOException, which leaves dom null
	 * and writes nothing.
	 */
	public void removeFavorite(File file, Poem poem) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document dom = null;
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			dom = db.parse(file);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An unreadable file is left as it is, not overwritten.
		if (dom == null)
			return;

		NodeList nl = dom.getElementsByTagName("node");
		int len = nl.getLength();

		// The NodeList is live: walking it from the end keeps the nodes not yet seen at their indexes
		// when one is removed.
		for (int i = len - 1; i >= 0; i--) {
			Node item = nl.item(i);
			Element btEle = (Element) item;
			String title = btEle.getElementsByTagName("title").item(0)
					.getTextContent();
			String auth = btEle.getElementsByTagName("auth").item(0)
					.getTextContent();
			String desc = btEle.getElementsByTagName("desc").item(0)
					.getTextContent();
			// The comparison uses stored text with no conversion, as in isExist.
			Poem p = new Poem(title, auth, desc);
			if (p.equals(poem)) {
				// The node is removed through its parent, which works whatever element holds it.
				item.getParentNode().removeChild(item);
			}
		}

		// The file is rewritten even when no node matched. Its content is the same but its
		// formatting may change.
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = null;
		BufferedWriter writer = null;
		try {
			try {
				transformer = tFactory.newTransformer();
				transformer.setOutputProperty(
						"{http://xml.apache.org/xslt}indent-amount", "2");
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				DOMSource source = new DOMSource(dom);
				writer = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(file), Charset.forName("UTF-8")));
				StreamResult result = new StreamResult(writer);
				transformer.transform(source, result);
			} catch (TransformerConfigurationException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (TransformerException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Counts poems per author in the named poem file and returns the (author, count) pairs sorted
	 * with the highest count first, like getAuthors() does for index.xml. For example, auth values
	 * A, B, B give [(B,2), (A,1)].
	 */
	public List<Entry<String, Integer>> getAuthorsFromFile(String filename) {
		Map<String, Integer> amap = new HashMap<String, Integer>();
		Document dom = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			dom = db.parse(getClass().getClassLoader().getResourceAsStream(
					"org/vv/data/" + filename));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		NodeList nl = dom.getElementsByTagName("node");
		int len = nl.getLength();

		// Under isTW() the name is converted before counting, so spellings that convert alike
		// share one count.
		if (ChineseCode.isTW()) {
			for (int i = 0; i < len; i++) {
				Node item = nl.item(i);
				String auth = ChineseCode.toLong(((Element) item)
						.getElementsByTagName("auth").item(0).getTextContent());
				if (amap.containsKey(auth)) {
					amap.put(auth, amap.get(auth) + 1);
				} else {
					amap.put(auth, 1);
				}
			}
		} else {
			for (int i = 0; i < len; i++) {
				Node item = nl.item(i);
				String auth = ((Element) item).getElementsByTagName("auth")
						.item(0).getTextContent();
				if (amap.containsKey(auth)) {
					amap.put(auth, amap.get(auth) + 1);
				} else {
					amap.put(auth, 1);
				}
			}
		}

		List<Entry<String, Integer>> list = new ArrayList<Entry<String, Integer>>(
				amap.entrySet());

		Collections.sort(list, new Comparator<Entry<String, Integer>>() {

			@Override
			public int compare(Entry<String, Integer> lhs,
					Entry<String, Integer> rhs) {
				// This is the same descending, stable ordering as in getAuthors(); equal counts
				// keep the map's undefined order.
				return rhs.getValue() - lhs.getValue();

			}
		});

		return list;

	}
}
