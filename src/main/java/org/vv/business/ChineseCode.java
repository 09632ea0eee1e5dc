/*
 * Chooses between simplified and traditional Chinese text from the default locale, and converts in
 * both directions with opencc4j's ZhConverterUtil.
 */
package org.vv.business;

import java.util.Locale;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

/**
 * 简繁转换：数据以简体保存，繁体环境下显示繁体
 */
public class ChineseCode {

	/**
	 * 台湾、香港等繁体中文环境
	 */
	public static boolean isTW() {
		// Only the country is checked, not the language, so any locale whose country is TW or HK
		// counts as traditional.
		String country = Locale.getDefault().getCountry();
		return "TW".equals(country) || "HK".equals(country);
	}

	/**
	 * 繁体转简体
	 */
	public static String toSimple(String s) {
		return ZhConverterUtil.toSimple(s);
	}

	/**
	 * 简体转繁体
	 */
	public static String toLong(String s) {
		return ZhConverterUtil.toTraditional(s);
	}
}
