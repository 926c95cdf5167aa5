/*
 * Parses well-formed HTML strings with the standard XML parser and checks NodeUtil and
 * NodeIterator on the DOM: inner text, preorder walking with subtree skipping, HTML output with
 * tag and attribute filters, the link above a node, the BASE url, and sub-URLs collected under
 * four filter flags.
 */
package lotus.alg.dom;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DomTest {
	/**
	 * An XML parser, so the test pages must be well formed, with empty elements closed by "/>".
	 */
	static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/**
	 * The javascript: and "#top" anchors must never appear among the sub-URLs.
	 */
	static final String PAGE = "<HTML><HEAD><BASE href=\"http://base.example/dir/\"/><LINK href=\"s.css\"/>"
			+ "<SCRIPT src=\"a.js\">var x = 1;</SCRIPT></HEAD><BODY><IMG src=\"i.png\"/><A href=\"p.htm\"><B>p</B></A>"
			+ "<A href=\"javascript:void(0)\">j</A><A href=\"#top\">t</A><IFRAME src=\"f.htm\"></IFRAME></BODY></HTML>";

	@Test
	public void innerTextLeavesOutScriptAndCollapsesWhiteSpace() throws Exception {
		// Newline, tab and spaces become one space, the two &#160; become another, and the SCRIPT
		// and STYLE text is dropped.
		Document doc = parse("<HTML><BODY><P>Hello,\n\t <B>big</B>&#160;&#160;world</P>"
				+ "<SCRIPT>var x = 1;</SCRIPT><STYLE>p {}</STYLE></BODY></HTML>");
		assertEquals("Hello, big world", NodeUtil.getInnerText(doc.getDocumentElement()));
	}

	@Test
	public void nodeIteratorVisitsInDocumentOrderAndSkipsSubtrees() throws Exception {
		Document doc = parse("<A><B><C/>t</B><D><E/></D></A>");
		List<String> names = new ArrayList<String>();
		NodeIterator it = new NodeIterator(doc.getDocumentElement());
		while (it.hasNext()) names.add(it.next().getNodeName());
		// Preorder: a node comes before its children and the text node of B comes after C.
		assertEquals(Arrays.asList("A", "B", "C", "#text", "D", "E"), names);

		names.clear();
		it = new NodeIterator(doc.getDocumentElement());
		while (it.hasNext()) {
			Node n = it.next();
			names.add(n.getNodeName());
			// skip(B) drops B's children C and the text, so D follows B.
			if (n.getNodeName().equals("B")) it.skip(n);
		}
		assertEquals(Arrays.asList("A", "B", "D", "E"), names);
	}

	@Test
	public void htmlOutputFiltersTagsAndAttributes() throws Exception {
		Node div = parse("<DIV id=\"d\" class=\"c\"><SCRIPT>x</SCRIPT><P>hi</P><BR/></DIV>").getDocumentElement();
		// The filters match "script" and "CLASS" regardless of case; each nesting level adds one
		// space, each line starts with CRLF, and BR gets no end tag.
		assertEquals("\r\n<DIV id=\"d\">\r\n <P>\r\n  hi\r\n </P>\r\n <BR>\r\n</DIV>",
				NodeUtil.getOuterHtml(div, "", new String[] { "script" }, new String[] { "CLASS" }));
		// Without a tag filter the SCRIPT child is written too.
		assertEquals("\r\n<SCRIPT>\r\n x\r\n</SCRIPT>\r\n<P>\r\n hi\r\n</P>\r\n<BR>", NodeUtil.getInnerHtml(div));
		assertEquals("\r\n<P>\r\n hi\r\n</P>\r\n<BR>", NodeUtil.getInnerHtml(div, new String[] { "SCRIPT" }));
	}

	@Test
	public void linksAndBaseUrl() throws Exception {
		Document doc = parse(PAGE);
		Node b = NodeUtil.getFirstNodeByTag(doc, "B");
		// The text inside B has no href of its own; the href of the enclosing A is returned.
		assertEquals("p.htm", NodeUtil.getLink(b.getFirstChild()));
		// An IMG outside any anchor gives "", not null.
		assertEquals("", NodeUtil.getLink(NodeUtil.getFirstNodeByTag(doc, "IMG")));
		assertNull(NodeUtil.getFirstNodeByTag(doc, "TABLE"));
		assertEquals(new URL("http://base.example/dir/"), NodeUtil.getBaseUrl(doc));
		// No BASE element gives null.
		assertNull(NodeUtil.getBaseUrl(parse("<HTML><HEAD/></HTML>")));
	}

	@Test
	public void subUrlsUseBaseAndEachFilter() throws Exception {
		Document doc = parse(PAGE);
		URL page = new URL("http://page.example/x.htm");
		String base = "http://base.example/dir/";
		// With no flag set, all five sub-URLs resolve against the BASE href, not the page url, in
		// document order.
		assertEquals(Arrays.asList(base + "s.css", base + "a.js", base + "i.png", base + "p.htm", base + "f.htm"),
				NodeUtil.getHtmlSubUrl(page, doc, false, false, false, false));
		// The first flag drops the script src, the second the css link, the third the image and
		// the fourth the anchors and frames.
		assertEquals(Arrays.asList(base + "s.css", base + "i.png", base + "p.htm", base + "f.htm"),
				NodeUtil.getHtmlSubUrl(page, doc, true, false, false, false));
		assertEquals(Arrays.asList(base + "a.js", base + "i.png", base + "p.htm", base + "f.htm"),
				NodeUtil.getHtmlSubUrl(page, doc, false, true, false, false));
		assertEquals(Arrays.asList(base + "s.css", base + "a.js", base + "p.htm", base + "f.htm"),
				NodeUtil.getHtmlSubUrl(page, doc, false, false, true, false));
		assertEquals(Arrays.asList(base + "s.css", base + "a.js", base + "i.png"),
				NodeUtil.getHtmlSubUrl(page, doc, false, false, false, true));
		// Without BASE the relative src resolves against the page url.
		assertEquals(Arrays.asList("http://page.example/i.png"),
				NodeUtil.getHtmlSubUrl(page, parse("<HTML><BODY><IMG src=\"i.png\"/></BODY></HTML>"), false, false, false, false));
	}
}
