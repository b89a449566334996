/*
 * Builds a forest of items linked by parent sequence. add puts top-level items at the front or the
 * end of the root list and attaches other items under the first node whose sequence matches the
 * parent's. It also tracks the smallest and largest sequence seen. traverse flattens the forest in
 * pre-order, and traverseSort then orders that list with each item's compare.
 */
package com.bralatix.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class BoardCollection {
	long _max_sq;
	long _min_sq;
	ArrayList<BoardNode> _root;
	/**
	 * Every sequence ever accepted by add; remove does not clear entries, so a removed sequence
	 * cannot be added again.
	 */
	Set<Long> _sequences;

	public BoardCollection() {
		_max_sq = Long.MIN_VALUE;
		_min_sq = Long.MAX_VALUE;
		_root = new ArrayList<BoardNode>();
		_sequences = new HashSet<Long>();
	}

	public long getMaxSequence() {
		return _max_sq;
	}

	public long getMinSequence() {
		return _min_sq;
	}

	/**
	 * Depth-first search from currentNode: children without children of their own are compared
	 * directly, the rest are searched recursively, and the first match wins.
	 */
	private BoardNode findParent(BoardNode currentNode, long sequence) {
		BoardNode result = null;
		if (currentNode.getItem().getSequence() == sequence) {
			result = currentNode;
		} else {
			for (int i = 0; currentNode.getChilds() != null && i < currentNode.getChilds().size(); i++) {
				BoardNode childNode = currentNode.getChilds().get(i);
				if (childNode.getChilds() != null && childNode.getChilds().size() > 0) {
					BoardNode t = findParent(childNode, sequence);
					if (t != null) {
						result = t;
						break;
					}
				} else if (childNode.getItem().getSequence() == sequence) {
					result = childNode;
					break;
				}
			}
		}
		return result;
	}

	public class BoardNode {

		protected BoardNode _parent;
		protected BaseItem _item;
		protected ArrayList<BoardNode> _childs;

		public BoardNode(BoardNode parentNode, BaseItem item) {
			_parent = parentNode;
			_item = item;
		}

		public BaseItem getItem() {
			return _item;
		}

		public BoardNode getParentNode() {
			return _parent;
		}

		public ArrayList<BoardNode> getChilds() {
			return _childs;
		}
	}

	public void add(BaseItem item, boolean isNew) {
		long sequence = item.getSequence();
		// Duplicates are ignored. The sequence and min/max are recorded before placement, so a
		// child whose parent is not in the tree is dropped yet still counts as seen.
		if (!_sequences.contains(sequence)) {
			_sequences.add(new Long(sequence));
			if (sequence < _min_sq) {
				_min_sq = sequence;
			}
			if (sequence > _max_sq) {
				_max_sq = sequence;
			}
			{
				BoardNode found = null;
				if (item.hasParent()) {
					if (_root.size() > 0) {
						for (int i = 0; i < _root.size(); i++) {
							BoardNode root = _root.get(i);
							found = findParent(root, item.getParentSequence());
							if (found != null) {
								break;
							}
						}
						if (found != null) {
							if (found.getChilds() == null) {
								found._childs = new ArrayList<BoardNode>();
							}
							found._childs.add(new BoardNode(found, item));
						}
					}
				} else {
					// For top-level items, isNew puts the node first and otherwise last; found is
					// still null here, so root nodes have no parent.
					if (isNew) {
						_root.add(0, new BoardNode(found, item));
					} else {
						_root.add(new BoardNode(found, item));
					}
				}
			}
		}
	}

	/**
	 * Same search as findParent, reading the fields directly.
	 */
	private BoardNode find(BoardNode currentNode, long sequence) {
		BoardNode result = null;
		if (currentNode._item.getSequence() == sequence) {
			result = currentNode;
		} else {
			for (int i = 0; currentNode._childs != null && i < currentNode._childs.size(); i++) {
				BoardNode childNode = currentNode._childs.get(i);
				if (childNode._childs != null && childNode._childs.size() > 0) {
					BoardNode t = find(childNode, sequence);
					if (t != null) {
						result = t;
						break;
					}
				} else if (childNode._item.getSequence() == sequence) {
					result = childNode;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Unlinks only the first match across the roots, taking its subtree with it; min and max are
	 * not recomputed.
	 */
	public void remove(long sequence) {
		for (int i = 0; i < _root.size(); i++) {
			BoardNode root = _root.get(i);
			BoardNode node = find(root, sequence);
			if (node != null) {
				if (node._parent != null) {
					node._parent._childs.remove(node);
				} else {
					_root.remove(node);
				}
				break;
			}
		}
	}

	/**
	 * Adds the node, then each child in order, recursing into children that have their own. The
	 * helper always returns null, so the t != null branch adds nothing and each item appears once.
	 */
	private BoardNode traverse(BoardNode currentNode, ArrayList<BaseItem> array) {
		BoardNode result = null;
		array.add(currentNode._item);
		for (int i = 0; currentNode._childs != null && i < currentNode._childs.size(); i++) {
			BoardNode childNode = currentNode._childs.get(i);
			if (childNode._childs != null && childNode._childs.size() > 0) {
				BoardNode t = traverse(childNode, array);
				if (t != null) {
					array.add(t._item);
				}
			} else {
				array.add(childNode._item);
			}
		}
		return result;
	}

	/**
	 * Returns null rather than an empty list when there are no roots.
	 */
	public ArrayList<BaseItem> traverse() {
		ArrayList<BaseItem> array = null;
		if (_root.size() == 0) {
			array = null;
		} else {
			array = new ArrayList<BaseItem>();
			for (int i = 0; i < _root.size(); i++) {
				BoardNode node = _root.get(i);
				traverse(node, array);
			}
		}
		return array;
	}

	public ArrayList<BaseItem> traverseSort() {
		ArrayList<BaseItem> array = null;
		if (_root.size() == 0) {
			array = null;
		} else {
			array = new ArrayList<BaseItem>();
			for (int i = 0; i < _root.size(); i++) {
				BoardNode node = _root.get(i);
				traverse(node, array);
			}
			Comparator<BaseItem> comparator = new Comparator<BaseItem>() {
				@Override
				public int compare(BaseItem obj1, BaseItem obj2) {
					return obj1.compare(obj2);
				}
			};
			// Collections.sort is stable, so items whose compare returns 0 keep their tree order.
			Collections.sort(array, comparator);
		}
		return array;
	}
}
