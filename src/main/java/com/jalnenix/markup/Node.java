package com.jalnenix.markup;

/**
 * Animation attached at e[2] of an element: scheduled when the element is painted, and painting it.
 */
abstract class Node extends ScheduledTask {

    Node(Object[] element) {
        super(element);
    }

    /** @return true once the animation has ended (it is not scheduled again). */
    boolean isDone() {
        return false;
    }

    /** Paints the element e (the element this node belongs to). */
    void paint(Object[] e, GraphicsContext g) {
        CanvasRenderer.paintContent(e, g);
    }

    /** Marks the element's area for repainting. */
    final void repaint() {
        int[] m = CanvasRenderer.getMeta(element);
        CanvasRenderer.paintRegion(element, m[1], m[2], m[3], m[4]);
    }
}
