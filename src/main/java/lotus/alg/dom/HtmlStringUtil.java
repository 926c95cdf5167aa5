package lotus.alg.dom;

import java.util.regex.Pattern;

/**
 * 文本输出辅助类
 */
public class HtmlStringUtil
{
	static final Pattern WHITE_SPACES = Pattern.compile("[\\s\\u00A0]+");

	/**
	 * The text as a browser shows it: each run of white space, non-breaking spaces included,
	 * becomes one space.
	 */
	public static String trimHtmlText(String text)
	{
		return WHITE_SPACES.matcher(text).replaceAll(" ");
	}
}
