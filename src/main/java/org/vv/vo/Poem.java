/*
 * One poem passed between screens, for example as the Serializable extra "poem" to
 * ContentActivity. Value equality over title, author and text lets poems loaded separately, such
 * as favourites read back from a file, compare equal to those in a category list.
 */
package org.vv.vo;

import java.io.Serializable;

/**
 * 一首诗：标题、作者、内容
 */
public class Poem implements Serializable {
	private static final long serialVersionUID = 1L;
	private String title;
	private String author;
	private String desc;

	public Poem(String title, String author, String desc) {
		this.title = title;
		this.author = author;
		this.desc = desc;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getDesc() {
		return desc;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Poem))
			return false;
		Poem p = (Poem) o;
		// Objects.equals treats two null fields as equal, so poems with missing parts still
		// compare as expected.
		return java.util.Objects.equals(title, p.title)
				&& java.util.Objects.equals(author, p.author)
				&& java.util.Objects.equals(desc, p.desc);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(title, author, desc);
	}
}
