/*
 * Doubly linked node that holds one Widget in the item list that MiniApp keeps.
 */
package net.prinevo.bemobile.ui.core;

final class ItemNode {

	public Widget item;
	public ItemNode next;
	public ItemNode previous;

	public ItemNode(MiniApp owner, Widget item) {

		this.item = item;

	}

}
