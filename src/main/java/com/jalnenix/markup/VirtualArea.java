package com.jalnenix.markup;

/**
 * Named string slot (`va`, kind 8207), kept out of the tree and read or written as a screen variable.
 */
class VirtualArea extends BaseContext {
	private String text;

	VirtualArea(String text) {
		this.text = text;
	}

	String getText(Object[] e) {
		return text;
	}

	void setText(Object[] e, String s) {
		text = s;
	}
}
