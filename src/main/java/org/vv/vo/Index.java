/*
 * Read-only search hit naming a poem by title and author within a data file; DataLoader.getPoem
 * resolves it to a Poem.
 */
package org.vv.vo;

/**
 * index.xml 中的一项：标题、作者、所在数据文件
 */
public class Index {
	private String title;
	private String auth;
	private String file;

	public Index(String title, String auth, String file) {
		this.title = title;
		this.auth = auth;
		this.file = file;
	}

	public String getTitle() {
		return title;
	}

	public String getAuth() {
		return auth;
	}

	public String getFile() {
		return file;
	}
}
