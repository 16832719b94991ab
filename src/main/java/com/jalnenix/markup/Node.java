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
}
