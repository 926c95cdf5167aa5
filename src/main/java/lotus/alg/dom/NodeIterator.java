/*
 * Walks a DOM subtree in pre-order without recursion, returning the root first and then moving
 * through first-child, next-sibling and parent links. The state is the node last returned plus a
 * flag that, once false, stays false. skip lets a caller jump past the rest of a subtree.
 */
package lotus.alg.dom;

import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * 深度遍历一个node的所有子树，无递归
 */
public class NodeIterator implements Iterator<Node>
{
	Node	m_root;
	/**
	 * Node last returned by next; null before the first call.
	 */
	Node	m_last;
	boolean	m_hasNext;

	public NodeIterator(Node root)
	{
		m_root = root;
		m_hasNext = true;
	}

	@Override
	public boolean hasNext()
	{
		if (m_hasNext)
		{
			// The flag is cleared first, so once a check finds no further node, every later call
			// also returns false.
			m_hasNext = false;
			if (m_root != null)
			{
				if (m_last == null)
				{
					m_hasNext = true;
				}
				else
				{
					if (!m_last.hasChildNodes())
					{
						Node n = m_last;
						// Climbs from the last node toward root looking for a next sibling; root's
						// own siblings are never reached, so the walk stays inside root.
						while (n != m_root)
						{
							if (n.getNextSibling() != null)
							{
								m_hasNext = true;
								break;
							}
							n = n.getParentNode();
						}
					}
					else
					{
						m_hasNext = true;
					}
				}
			}
		}
		return m_hasNext;
	}

	@Override
	public Node next()
	{
		if (!m_hasNext)
		{
			return null;
		}

		Node next = null;
		if (m_last == null)
		{
			m_last = m_root;
		}
		else
		{
			if (m_last.hasChildNodes())
			{
				m_last = m_last.getFirstChild();
			}
			else
			{
				next = m_last.getNextSibling();
				if (next == null)
				{
					// 向上回溯，找到有下一个兄弟的节点
					while (m_last != m_root)
					{
						next = m_last.getNextSibling();
						if (next != null)
						{
							m_last = next;
							break;
						}
						else
						{
							m_last = m_last.getParentNode();
						}
					}

					if (m_last == m_root)
					{
						m_hasNext = false;
						return null;
					}
				}
				else
				{
					m_last = next;
				}
			}
		}

		return m_last;
	}

	@Override
	public void remove()
	{

	}

	public void skip(Node node)
	{
		if (!m_hasNext)
		{
			return;
		}
		// Acts only when node is the last returned node or one of its ancestors below root. Moving
		// to node's deepest last descendant makes the following next leave node's subtree.
		// Example: after returning DIV, skip(DIV) jumps to the last leaf of DIV, so next goes to
		// DIV's next sibling.
		if (isDescent(node, m_last))
		{
			Node last = node;
			while (last.hasChildNodes())
			{
				last = last.getLastChild();
			}
			m_last = last;
		}
	}

	private boolean isDescent(Node ancester, Node node)
	{
		if (ancester == null || node == null)
		{
			return false;
		}
		Node cur = node;
		// The loop stops at root without testing it, so skip(root) does nothing.
		while (cur != m_root)
		{
			if (cur == ancester)
			{
				return true;
			}
			cur = cur.getParentNode();
		}
		return false;
	}
}
