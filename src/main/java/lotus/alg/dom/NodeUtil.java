/*
 * Turns a DOM tree into indented HTML text, with tag names and attribute names that can be
 * filtered out. It also collects the visible text, finds the enclosing link of a node and finds
 * the first node with a given tag. Those searches use NodeIterator. getHtmlSubUrl combines them,
 * taking the page's BASE href or the page URL and listing the script, stylesheet, image, anchor
 * and frame URLs resolved against it.
 */
package lotus.alg.dom;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 节点输出辅助类
 */
public class NodeUtil
{
	public static String getInnerHtml(Node root)
	{
		return getInnerHtml(root, null);
	}

	public static String getInnerHtml(Node root, String[] filterTags)
	{
		return getInnerHtmlWithCorrectUrl(root, filterTags, null);
	}

	public static String getInnerHtmlWithCorrectUrl(Node root,
			String[] filterTags, String[] filterProperties)
	{
		if (root == null)
		{
			return "";
		}
		StringBuilder str = new StringBuilder();

		String inner;

		NodeList li = root.getChildNodes();
		for (int i = 0; i < li.getLength(); i++)
		{
			// Each child starts with empty indentation, and root's own tag is not written.
			inner = getOuterHtml(li.item(i), "", filterTags, filterProperties);
			str.append(inner);
		}
		return str.toString();
	}

	public static String getOuterHtml(Node root, String before)
	{
		return getOuterHtml(root, before, null, null);
	}

	public static String getOuterHtml(Node root, String before,
			String[] filterTags, String[] filterProperties)
	{
		short type = root.getNodeType();

		// Default인 DOCUMENT_NODE가 생길수있으므로 무시해야 한다.
		String nodeName = root.getNodeName();
		// A matching name, compared ignoring case, drops the node and its whole subtree.
		if (filterTags != null)
		{
			for (String filterTag : filterTags)
			{
				if (nodeName.equalsIgnoreCase(filterTag))
				{
					return "";
				}
			}
		}

		if (type == Node.TEXT_NODE)
		{
			// Whitespace-only text is dropped; other text is written untrimmed on a new line after
			// the indentation.
			String value = root.getNodeValue().trim();
			if (value.length() > 0)
			{
				return "\r\n" + before + root.getNodeValue();
			}
			else
			{
				return "";
			}
		}
		else if (type != Node.ELEMENT_NODE)
		{
			// Comments, CDATA and other non-element nodes produce nothing.
			return "";
		}
		StringBuilder ret = new StringBuilder();
		String cs;
		ret.append("\r\n");
		ret.append(before);
		ret.append('<');
		ret.append(root.getNodeName());

		NamedNodeMap as = root.getAttributes();
		if (as != null)
		{
			Node node;
			String propertyName;
			for (int i = 0; i < as.getLength(); i++)
			{
				node = as.item(i);
				propertyName = node.getNodeName();
				if (filterProperties != null)
				{
					boolean isFiltered = false;
					for (String prop : filterProperties)
					{
						if (propertyName.equalsIgnoreCase(prop))
						{
							isFiltered = true;
							break;
						}
					}
					if (isFiltered)
					{
						continue;
					}
				}
				ret.append(" ");
				ret.append(propertyName);
				// An attribute with an empty value is written as its bare name, e.g. checked=""
				// becomes " checked".
				if (node.getNodeValue() != null
						&& node.getNodeValue().length() > 0)
				{
					ret.append('=');
					ret.append('"');
					ret.append(node.getNodeValue());
					ret.append('"');
				}
			}
		}
		ret.append('>');

		Node child = root.getFirstChild();
		while (child != null)
		{
			// Each nesting level adds one space of indentation. Example: DIV > P > "hi" gives
			// \r\n<DIV>\r\n <P>\r\n  hi\r\n </P>\r\n</DIV>.
			cs = getOuterHtml(child, before + " ", filterTags, filterProperties);
			if (cs != null)
			{
				ret.append(cs);
			}
			child = child.getNextSibling();
		}

		// The TreeMap lookup is case-sensitive, so only uppercase names such as "BR" skip the end
		// tag.
		if (!m_noEndTagMap.containsKey(root.getNodeName()))
		{
			ret.append("\r\n");
			ret.append(before);

			ret.append("</");
			ret.append(root.getNodeName());
			ret.append('>');
		}

		return ret.toString();
	}

	// 不需要结束标签的元素
	static String[] m_notNeedEndTag = { "AREA", "BASE", "BASEFONT", "BR",
			"COL", "FRAME", "HR", "IMG", "INPUT", "ISINDEX", "LINK", "META",
			"PARAM" };
	/**
	 * Used as a set; the keys are the names without end tags.
	 */
	static Map<String, Object> m_noEndTagMap = new TreeMap<String, Object>();
	static
	{
		for (String str : m_notNeedEndTag)
		{
			m_noEndTagMap.put(str, str);
		}
	}

	public static String getInnerText(Node root)
	{
		// Returning null makes the parent loop skip these elements, so their content never enters
		// the text.
		if (root.getNodeName().equalsIgnoreCase("SCRIPT")
				|| root.getNodeName().equalsIgnoreCase("STYLE")
				|| root.getNodeName().equalsIgnoreCase("NOSCRIPT")
				|| root.getNodeName().equalsIgnoreCase("NOFRAMESET"))
		{
			return null;
		}
		if (root.getNodeType() == Node.TEXT_NODE)
		{
			return HtmlStringUtil.trimHtmlText(root.getNodeValue());
		}
		else
		{
			// Nodes without children, such as comments, yield an empty string here.
			StringBuilder ret = new StringBuilder();
			Node child = root.getFirstChild();
			String cs;
			while (child != null)
			{
				cs = getInnerText(child);
				if (cs != null)
				{
					ret.append(cs);
				}
				child = child.getNextSibling();
			}
			return ret.toString();
		}
	}

	public static String getLink(Node node)
	{
		String ret = "";
		while (node != null)
		{
			// Walks up from the node itself to the nearest A element. The first A found ends the
			// search, even without an href, and then "" is returned.
			if (node.getNodeType() == Node.ELEMENT_NODE
					&& node.getNodeName().equalsIgnoreCase("A"))
			{
				Node attr = node.getAttributes().getNamedItem("href");
				if (attr != null)
				{
					ret = attr.getNodeValue();
				}
				break;
			}
			else
			{
				node = node.getParentNode();
			}
		}
		return ret;
	}

	/**
	 * 查找第一个指定标签的节点，没有找到返回null
	 */
	public static Node getFirstNodeByTag(Node root, String tag)
	{
		NodeIterator iter = new NodeIterator(root);
		Node node;
		while (iter.hasNext())
		{
			node = iter.next();
			// The name comparison is case-sensitive, and the iterator yields root itself first.
			if (tag.equals(node.getNodeName()))
			{
				return node;
			}
		}
		return null;
	}

	// 取HEAD中BASE标签的href作为基准地址
	public static URL getBaseUrl(Node root)
	{
		// HEAD is searched anywhere under root, and BASE only inside the first HEAD. getAttribute
		// gives "" for a missing href, which leads to null here.
		Node head = NodeUtil.getFirstNodeByTag(root, "HEAD");
		if (head != null)
		{
			Node base = NodeUtil.getFirstNodeByTag(head, "BASE");
			if (base != null)
			{
				Element e = (Element) base;
				String href = e.getAttribute("href");
				if (!href.isEmpty())
				{
					try
					{
						return new URL(href);
					}
					catch (MalformedURLException e1)
					{
						e1.printStackTrace();
					}
				}
			}
		}
		return null;
	}

	// filterA,filterXX决定过滤，返回的下载链接里没有它们
	public static LinkedList<String> getHtmlSubUrl(URL url, Node root,
			boolean filterJs, boolean filterCss, boolean filterImg,
			boolean filterA)
	{
		// Without a usable BASE href, relative links resolve against the page URL.
		URL baseUrl = getBaseUrl(root);
		if (baseUrl == null)
		{
			baseUrl = url;
		}
		LinkedList<String> ret = new LinkedList<>();
		NodeIterator iter = new NodeIterator(root);
		Node n;
		while (iter.hasNext())
		{
			n = iter.next();
			if (n.getNodeType() != Node.ELEMENT_NODE)
			{
				continue;
			}
			try
			{
				String src = null, href = null;
				Node attr = n.getAttributes().getNamedItem("src");
				if (attr != null)
				{
					src = attr.getNodeValue().trim();
					if (src.startsWith("jscript") || src.startsWith("javascript") || src.startsWith("#"))
					{
						src = null;
					}
					else
					{
						src = new URL(baseUrl, src).toString();
					}
				}
				attr = n.getAttributes().getNamedItem("href");
				if (attr != null)
				{
					href = attr.getNodeValue().trim();
					if (href.startsWith("jscript") || href.startsWith("javascript") || href.startsWith("#"))
					{
						href = null;
					}
					else
					{
						href = new URL(baseUrl, href).toString();
					}
				}
				// Elements with neither a usable src nor a usable href add nothing.
				if (src == null && href == null)
				{
					continue;
				}
				// Node names are matched exactly in uppercase, so lowercase "link" elements are
				// not collected.
				if ("LINK".equals(n.getNodeName()))
				{
					if (!filterCss)
					{
						if (href != null)
						{
							ret.add(href);
						}
						continue;
					}
				}
				else if ("SCRIPT".equals(n.getNodeName()))
				{
					if (!filterJs)
					{
						if (src != null)
						{
							ret.add(src);
						}
						continue;
					}
				}
				else if ("IMG".equals(n.getNodeName()))
				{
					if (!filterImg)
					{
						if (src != null)
						{
							ret.add(src);
						}
						continue;
					}
				}
				else if ("A".equals(n.getNodeName()))
				{
					if (!filterA)
					{
						if (href != null)
						{
							ret.add(href);
						}
						continue;
					}
				}
				else if ("IFRAME".equals(n.getNodeName()))
				{
					// IFRAME sources fall under the same filterA flag as anchors.
					if (!filterA)
					{
						if (src != null)
						{
							ret.add(src);
						}
					}
				}

			}
			catch (MalformedURLException e)
			{
				// A malformed URL drops both attributes of this element, and the walk continues
				// with the next node.
				e.printStackTrace();
			}
		}
		return ret;
	}

}
