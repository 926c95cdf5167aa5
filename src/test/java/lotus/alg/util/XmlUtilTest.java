package lotus.alg.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class XmlUtilTest {
	@Test
	public void escapesEntitiesAndDropsIllegalChars() {
		assertEquals("&lt;a href=&quot;x&quot;&gt;Tom &amp; Jerry&apos;s&lt;/a&gt;",
				XmlUtil.escapeXml("<a href=\"x\">Tom & Jerry's</a>"));
		assertEquals("a\tb\r\nc中", XmlUtil.escapeXml("a\u0000\tb\r\n\u0008c\uFFFE中"));
	}
}
