/*
 * Decides whether a search text must be hidden and whether a url belongs to a blocked site, using
 * word lists built from bundled assets and config. Text checks first strip punctuation, digits and
 * ASCII letters. They then apply whole-text lock words, contained limit words, and white-word
 * exceptions.
 */
package ads.ui;

import android.text.TextUtils;

import com.obvito.lib.app.ESConfig;
import com.obvito.pics.search.HotWords;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The word lists are built once, at class load. Each starts with the bundled word lines (none when
 * the asset is missing), and the config entries are appended after them.
 */
public class WordFilter {
	
	private static final List<String> containsWords;
	static {
		containsWords = bundledLines("limitwords_0"); 
		containsWords.addAll(ESConfig.getList("search.filterwords.containsKey"));
	}
	
	private static final List<String> lockWords;
	static {
		lockWords = bundledLines("limitwords_1"); 
		lockWords.addAll(ESConfig.getList("search.filterwords.lockKey"));
	}
	
	private static final List<String> whiteWords;
	static {
		whiteWords = bundledLines("limitwords_w"); 
		whiteWords.addAll(ESConfig.getList("search.filterwords.whiteWords"));
	}
	
	private static final List<String> blockWebsites;
	static {
		blockWebsites = ESConfig.getList("block_websites");
		ESConfig.getList("image_limit_websites");
	}

	private static List<String> bundledLines(String assetName) {
		String[] lines = HotWords.loadWordLines(assetName);
		return lines == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(lines));
	}

	/**
	 * Matching is a substring test against the lowercased url only, so block entries need to be
	 * lowercase to match. A null url throws, because it is lowercased before the empty check.
	 */
	public static boolean isBlockedSite(String url) {
		url = url.toLowerCase();
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		for (String word : blockWebsites) {
			if (url.contains(word)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 检查内容是否是敏感内容，只有明确允许的才显示，检查的内容可以是空格
	 */
	public static boolean isRestrictedText(String text) {
		if (TextUtils.isEmpty(text)) {
			return true;
		}

		// 去掉标点符号
		String regEx = "[　`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……& amp;*（）——+|{}【】‘；：”“’。，、？|-]";

		try {
			text = text.replaceAll(regEx, "");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// 去掉数字和英文字母
			String regEx1 = "[0-9a-zA-Z]";
			text = text.replaceAll(regEx1, "");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A lock word must equal the whole stripped text; a lock word inside a longer text is
		// caught, if at all, only by the limit-word checks below.
		if (lockWords.contains(text)) {
			return true;
		}
		if (!containsLimitWord(text)) {
			return false;
		}
		// The loop body runs once, and only the first white word in list order that occurs in the
		// text is used. Example: with limit word 乙 and white word 乙丙, the text 甲乙丙 splits into 甲
		// and is allowed, while 乙丙乙 splits into an empty piece and 乙 and is restricted. split
		// treats the white word as a regex. If the text contains no white word, the method returns
		// true.
		do {
			for (String word : whiteWords) {
				if (text.contains(word)) {
					String[] divisions = text.split(word);
					for (String div : divisions) {
						if (TextUtils.isEmpty(div)) {
							continue;
						}
						if (containsLimitWord(div)) {
							return true; // 被white word分割后，任何一部分还有限定词，就被限制
						}
					}
					return false;
				}
			}
		} while (false);
		return true;
	}

	private static boolean containsLimitWord(String str) {
		for (String keyword : containsWords) {
			if (str.contains(keyword)) {
				return true;
			}
		}
		return false;
	}
}
