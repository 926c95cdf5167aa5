package lotus.alg.conf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element of an XML settings file; settings are its attributes and child elements.
 */
public class XmlConfNode {
	Element mElement;

	XmlConfNode(Element element) {
		mElement = element;
	}

	/**
	 * @return the root element of the file
	 */
	public static XmlConfNode getInstance(String file) throws Exception {
		return new XmlConfNode(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(file)).getDocumentElement());
	}

	/**
	 * @return the first child element with that tag, or null
	 */
	public XmlConfNode getChild(String tag) {
		List<XmlConfNode> cs = getChildren(tag);
		return cs.isEmpty() ? null : cs.get(0);
	}

	/**
	 * @return all child elements with that tag, in document order
	 */
	public List<XmlConfNode> getChildren(String tag) {
		List<XmlConfNode> ret = new ArrayList<XmlConfNode>();
		for (Node n = mElement.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag)) {
				ret.add(new XmlConfNode((Element) n));
			}
		}
		return ret;
	}

	/**
	 * @return the attribute of that name, or null when it is absent
	 */
	public String getProp(String name) {
		return mElement.hasAttribute(name) ? mElement.getAttribute(name) : null;
	}

	public int getIntProp(String name) {
		return Integer.parseInt(getProp(name).trim());
	}

	public long getLongProp(String name) {
		return Long.parseLong(getProp(name).trim());
	}
}
