/*
 * Keeps items in a forest keyed by sequence: parentless items become roots, others attach under
 * the node whose sequence equals their getParentSequence. Duplicate sequences are dropped, and the
 * lowest and highest sequences seen are tracked. traverse flattens parent-before-children;
 * traverseSort flattens, then orders by BaseItem.compare. Child lists are created on the first
 * child, so they can be null.
 */
package com.evvevia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class BoardCollection {
		
	public class BoardNode {
		protected BaseItem _item;
		protected ArrayList<BoardNode> _childs;
		protected BoardNode _parent;
				
		public BoardNode(BoardNode parent, BaseItem item) {
			_parent = parent;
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
	
	/**
	 * Sentinels make the first add set both bounds; with no items the getters return
	 * Long.MIN_VALUE and Long.MAX_VALUE.
	 */
	long _max_sq, _min_sq;
	ArrayList<BoardNode> _root;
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
	 * Depth-first: checks the node itself, leaf children directly, and recurses into children that
	 * have their own children.
	 */
	private BoardNode findParent(BoardNode parent, long parent_sq) {
		if(parent.getItem().getSequence() == parent_sq)
			return parent;
		
		for(int j = 0; parent.getChilds() != null && j < parent.getChilds().size(); ++j) {
			BoardNode node = parent.getChilds().get(j);
			
			if(node.getChilds() == null || node.getChilds().size() <= 0) {
				final long ss = node.getItem().getSequence();
				if(ss == parent_sq)
					return node;
			}
			else {
				node = findParent(node, parent_sq);
				if(node != null)
					return node;
			}
		}
		
		return null;
	}
	
	public void add(BaseItem item, boolean wantToSortTime) {
		final long item_sequence = item.getSequence();
		
		// The sequence is recorded and the bounds updated before placement, so a child whose
		// parent is not found yet is dropped, and adding it again later is ignored.
		if(_sequences.contains(item_sequence))
			return;

		_sequences.add(new Long(item_sequence));

		if(item_sequence < _min_sq)
			_min_sq = item_sequence;
		if(item_sequence > _max_sq)
			_max_sq = item_sequence;

		BoardNode node = null;

		if(item.hasParent()) {
			// if there is no root node, ignore
			if(_root.size() > 0) {
				for(int j = 0; j < _root.size(); ++j) {
					node = findParent(_root.get(j), item.getParentSequence());
					if(node != null) {
						if(node.getChilds() == null)
							node._childs = new ArrayList<BoardNode>();

						node._childs.add(new BoardNode(node, item));
						
						break;
					}
				}
			}
		}
		else {
			// With wantToSortTime each new root goes first, otherwise last; node is still null, so
			// roots have no parent.
			if(wantToSortTime)
				_root.add(0, new BoardNode(node, item));
			else
				_root.add(new BoardNode(node, item));
		}
	}
	
	private BoardNode find(BoardNode node, long sq) {
		if(node._item.getSequence() == sq)
			return node;
		
		for(int j = 0; node._childs != null && j < node._childs.size(); ++j) {
			BoardNode child_node = node._childs.get(j);

			if(child_node._childs == null || child_node._childs.size() <= 0) {
				final long ss = child_node._item.getSequence();
				if(ss == sq)
					return child_node;
			}
			else {
				child_node = find(child_node, sq);
				if(child_node != null)
					return child_node;
			}
		}
		
		return null;
	}
	
	/**
	 * Removes the first node found with that sequence together with its subtree; _sequences and
	 * the bounds keep it.
	 */
	public void remove(long sq) {
		for(int i = 0; i < _root.size(); ++i) {
			BoardNode node = find(_root.get(i), sq);
			if(node != null) {
				if(node._parent != null)
					node._parent._childs.remove(node);
				else
					_root.remove(node);
				break;
			}
		}
	}
	
	private BoardNode traverse(BoardNode root, ArrayList<BaseItem> sorted) {
		// Pre-order: root 1 with child 2 (child 3) and child 4 yields 1, 2, 3, 4.
		sorted.add(root._item);

		for(int j = 0; root._childs != null && j < root._childs.size(); ++j) {
			final BoardNode node = root._childs.get(j);
			
			if(node._childs == null || node._childs.size() <= 0) {
				sorted.add(node._item);
			}
			else {
				BoardNode findChild = traverse(node, sorted);
				if(findChild != null)
					sorted.add(findChild._item);
			}
		}

		return null;
	}
	
	public ArrayList<BaseItem> traverse() {
		ArrayList<BaseItem> sorted = null;

		// Returns null, not an empty list, when there are no roots.
		if(_root.size() != 0) {	
			sorted = new ArrayList<BaseItem>();

			for(int i = 0; i < _root.size(); ++i)
				traverse(_root.get(i), sorted);
		}

		return sorted;
	}
	
	public ArrayList<BaseItem> traverseSort() {
		if(_root.size() != 0) {
			ArrayList<BaseItem> sorted = new ArrayList<BaseItem>();

			// collect all items
			for(int i = 0; i < _root.size(); ++i)
				traverse(_root.get(i), sorted);

			final Comparator<BaseItem> comparator = new Comparator<BaseItem>() {
				@Override
				public int compare(BaseItem i1, BaseItem i2) {
					// Collections.sort is stable, so with the default compare of 0 the traversal
					// order is kept.
					return i1.compare(i2);
				}
			};
			
			Collections.sort(sorted, comparator);

			return sorted;
		}

		return null;
	}
}
