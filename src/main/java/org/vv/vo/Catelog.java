/*
 * Read-only holder for one category: a display name, the drawable name for its icon, and the data
 * file that is passed on when the category is opened.
 */
package org.vv.vo;

/**
 * catelog.xml 中的一个分类：名称、图标、数据文件
 */
public class Catelog {
	private String name;
	private String icon;
	private String file;

	public Catelog(String name, String icon, String file) {
		this.name = name;
		this.icon = icon;
		this.file = file;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public String getFile() {
		return file;
	}
}
