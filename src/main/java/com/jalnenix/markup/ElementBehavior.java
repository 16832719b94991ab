package com.jalnenix.markup;

/**
 * Behaviour of a wrapped element kind (0x2000 | tag index), stored at e[4]; it also keeps the 3 action labels.
 */
abstract class ElementBehavior {
	/** Action labels: 0 = oe|os (fire), 1 = of (focus), 2 = ob (blur). */
	private final String[] labels = new String[3];

	abstract boolean isFocusable(Object[] e);

	/** The child (may be null) got the focus. */
	abstract void updateState(Object[] e, Object[] child);

	/** The focus leaves the element. */
	abstract void resetState(Object[] e);

	/**
	 * first: enter from the first child, else from the last. check: fail while the target is not
	 * in view.
	 */
	abstract boolean tryFocus(Object[] e, boolean first, boolean check);

	/** True when the element stretches along the axis (true = vertically, false = horizontally). */
	abstract boolean stretches(Object[] e, boolean vertical);

	abstract int getLevel(Object[] e);

	/** action = MIDP game action (1 UP, 6 DOWN, 2 LEFT, 5 RIGHT, 8 FIRE); false when not handled. */
	abstract boolean handleCommand(Object[] e, int key, int action);

	abstract void layout(Object[] e, int x, int y, int w, int h);

	abstract void paint(Object[] e, GraphicsContext g);

	abstract String getText(Object[] e);

	abstract void setText(Object[] e, String s);

	String getActionLabel(int slot) {
		// slot must be 0 to 2.
		return labels[slot];
	}

	void setActionLabel(int slot, String s) {
		labels[slot] = s;
	}
}
