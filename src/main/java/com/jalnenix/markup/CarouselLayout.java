/*
 * Lays out and paints a carousel on top of BarrelView. layoutItems centres the selected child in
 * the element's inner area, moves the start position back by the sizes of half the children, and
 * hands that start to the superclass. paintItem draws the selected child normally and every other
 * image child at a reduced size, using a cache of scaled images and swapping the scaled image in
 * only while that child is painted. Each call to layout empties the cache, so the next paint
 * rebuilds it.
 */
package com.jalnenix.markup;

import javax.microedition.lcdui.Image;

public final class CarouselLayout extends BarrelView {
    /**
     * Size, in percent of the original image, used for every image child that is not selected; 100
     * would draw all items unscaled.
     */
    private int scalePercent = 50;
    /**
     * Scaled copies indexed by child position in the parent; null means not yet built, and entries
     * for non-image children stay null.
     */
    private Image[] scaledImages = null;

    public CarouselLayout(final Object[] element,
                        final String alignment,
                        final String textOverride,
                        final boolean vertical,
                        final int scalePercent,
                        final String animation) {
        // The second superclass argument is half the child count, rounded down: 7 children give 3,
        // 1 child gives 0.
        super(element, //
                  CanvasRenderer.getChildren(element).size()>>1, 
                  alignment,
                  textOverride,
                  animation,
                  vertical);
        this.scalePercent = scalePercent;
    }

    public final void layout(final Object[]widget, final int x, final int y, final int w, final int h) {
        super.layout(widget, x, y, w, h);
        // Dropping the cache after each layout makes the next paintItem call rebuild it.
        scaledImages = null;
    }
    
    // Implementation
    
    final void paintItem(final Object[][]children, final int index, final GraphicsContext g) {
        final Object[] element = children[index];
        // The selected item is drawn at full size and takes the plain paint branch below.
        final int itemScalePercent = index==selectedIndex ? 100 : scalePercent;

        // Memoize the scaled images of the image items.
        if (scaledImages == null) {
            // The cache covers every sibling of the painted element, so the first paint after a
            // layout scales all image children at once.
            final Object[] carouselWidget = CanvasRenderer.getParent(element);
            int size = CanvasRenderer.getChildren(carouselWidget).size();
            scaledImages = new Image[size];
            
            for(int i=0; i<size; i++) {
                final Object[] child = CanvasRenderer.getChild(carouselWidget, i);
                if (isImageItem(child)) {
                    final Image image = CanvasRenderer.getImage(child);
                    
                    // Integer arithmetic truncates: a 75 x 33 image at 50 percent becomes 37 x 16.
                    int iw = image.getWidth() * scalePercent / 100;
                    int ih = image.getHeight() * scalePercent / 100;
                    
                    scaledImages[i] = ImageUtil.scale(image, iw, ih);
                }
            }
        }
        
        if (itemScalePercent != 100 && isImageItem(element)) {
            Image image = CanvasRenderer.getImage(element);
            final int baseX = CanvasRenderer.getX(element);
            final int baseY = CanvasRenderer.getY(element);

            // The element's image and position change only for this paint; the finally block puts
            // them back even if painting throws, so layout and later paints see the original
            // state.
            try {
                final Image scaledImage = scaledImages[index];
                // center the scaled image in the item.
                final int x = (CanvasRenderer.getWidth(element) - scaledImage.getWidth())/2; 
                final int y = (CanvasRenderer.getHeight(element) - scaledImage.getHeight())/2;
                CanvasRenderer.setImage(element, scaledImage);
                // Example: an 80 pixel wide item holding a 40 pixel scaled image is shifted 20
                // pixels right.
                CanvasRenderer.layoutElement(element, baseX + x, baseY + y, 1, 1);
                CanvasRenderer.paint(element, g);
            } finally {
                // restore the original image and position.
                CanvasRenderer.setImage(element, image);
                CanvasRenderer.layoutElement(element, baseX, baseY, 1, 1);
            }
        } else {
            CanvasRenderer.paint(element, g);
        }
    }
    
    /**
     * @param element element to inspect
     * @return true for image item kinds
     */
    private static boolean isImageItem(final Object[] element) {
        // Kinds 13, 23 and 24 count as image items; any other kind is painted without scaling.
        switch (CanvasRenderer.getKind(element)) {
        case 13:
        case 23:
        case 24:
            return true;
        }
        return false;
    }
    
    /**
     * Lay out a carousel. Center the selected item in the visible area, shift the start position back by half of
     * the items.
     * 
     * @param index index of the first item
     * @param children elements to move along
     */
    final void layoutItems(final int index, final int x, final int y, final Object[][] children) {
        // Border insets are used as left, top, right and bottom, chosen by the high part of the
        // element's flags.
        final int[] insets = CanvasRenderer.borderSizes[CanvasRenderer.unpackHigh(CanvasRenderer.getFlags(super.element))];
        int innerWidth = CanvasRenderer.getWidth(super.element) - insets[0] - insets[2];
        int innerHeight = CanvasRenderer.getHeight(super.element) - insets[1] - insets[3];

        // the selection's position
        int bx = CanvasRenderer.getX(super.element) + innerWidth/2 - CanvasRenderer.getWidth(children[selectedIndex])/2;
        int by = CanvasRenderer.getY(super.element) + innerHeight/2 - CanvasRenderer.getHeight(children[selectedIndex])/2;
        
        // Example: element at x 0, width 200, insets of 2 on each side and a selected item 40 wide
        // give bx = 0 + 196/2 - 20 = 78, then 80 after adding the left inset.
        bx += insets[0];
        by += insets[1];
        
        final int count = children.length;
        
        // Steps back over half the children, starting at index and wrapping past the end: with 5
        // children and index 3, the widths (or heights when vertical) of children 3 and 4 are
        // subtracted.
        for(int i = 0; i < count/2; i++) {
            // wrap the index around the first item 
            final int wrapped = (i + index) % count;
            
            if (super.vertical) {
                by -= CanvasRenderer.getHeight(children[wrapped]);
            } else {
                bx -= CanvasRenderer.getWidth(children[wrapped]);
            }
        }
        
        // The superclass places the children from this shifted start.
        super.layoutItems(index, bx, by, children);
    }
}
