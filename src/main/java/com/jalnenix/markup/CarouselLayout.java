package com.jalnenix.markup;

import javax.microedition.lcdui.Image;

public final class CarouselLayout extends BarrelView {
    private int scalePercent = 50;
    private Image[] scaledImages = null;

    public CarouselLayout(final Object[] element,
                        final String alignment,
                        final String textOverride,
                        final boolean vertical,
                        final int scalePercent,
                        final String animation) {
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
        scaledImages = null;
    }
    
    // Implementation
    
    final void paintItem(final Object[][]children, final int index, final GraphicsContext g0) {
        final Object[] element = children[index];
        final int scalePercent0 = index==selectedIndex ? 100 : scalePercent;

        // Memoize the scaled images of the image items.
        if (scaledImages == null) {
            final Object[] carouselWidget = CanvasRenderer.getParent(element);
            CarouselLayout carousel = this;
            int size = CanvasRenderer.getChildren(carouselWidget).size();
            carousel.scaledImages = new Image[size];
            
            for(int i=0; i<size; i++) {
                final Object[] child = CanvasRenderer.getChild(carouselWidget, i);
                if (isImageItem(child)) {
                    final Image image = CanvasRenderer.getImage(child);
                    
                    int iw = image.getWidth() * carousel.scalePercent / 100;
                    int ih = image.getHeight() * carousel.scalePercent / 100;
                    
                    carousel.scaledImages[i] = ImageUtil.scale(image, iw, ih);
                }
            }
        }
        
        if (scalePercent0 != 100 && isImageItem(element)) {
            Image image = null;
            
            image = CanvasRenderer.getImage(element);
            final int baseX1 = CanvasRenderer.getX(element);
            final int baseY1 = CanvasRenderer.getY(element);

            try {
                final Image scaledImage = scaledImages[index];
                // center the scaled image in the item.
                final int x = (CanvasRenderer.getWidth(element) - scaledImage.getWidth())/2; 
                final int y = (CanvasRenderer.getHeight(element) - scaledImage.getHeight())/2;
                CanvasRenderer.setImage(element, scaledImage);
                CanvasRenderer.layoutElement(element, baseX1 + x, baseY1 + y, 1, 1);
                CanvasRenderer.paint(element, g0);
            } finally {
                // restore the original image and position.
                CanvasRenderer.setImage(element, image);
                CanvasRenderer.layoutElement(element, baseX1, baseY1, 1, 1);
            }
        } else {
            CanvasRenderer.paint(element, g0);
        }
    }
    
    /**
     * @param element element to inspect
     * @return true for image item kinds
     */
    private static boolean isImageItem(final Object[] element) {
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
    final void layoutItems(final int index, final int dy0, final int start, final Object[][] children) {
        final int[] kind0 = CanvasRenderer.cellSizes[CanvasRenderer.unpackHigh(CanvasRenderer.getFlags(super.element))];
        int x0 = CanvasRenderer.getWidth(super.element) - kind0[0] - kind0[2];
        int y0 = CanvasRenderer.getHeight(super.element) - kind0[1] - kind0[3];

        // the selection's position
        int bx = CanvasRenderer.getX(super.element) + x0/2 - CanvasRenderer.getWidth(children[selectedIndex])/2;
        int by = CanvasRenderer.getY(super.element) + y0/2 - CanvasRenderer.getHeight(children[selectedIndex])/2;
        
        bx += kind0[0];
        by += kind0[1];
        
        final int last = children.length;
        
        for(int i = 0; i < last/2; i++) {
            // wrap the index around the first item 
            final int wrapped = (i + index) % last;
            
            if (super.vertical) {
                by -= CanvasRenderer.getHeight(children[wrapped]);
            } else {
                bx -= CanvasRenderer.getWidth(children[wrapped]);
            }
        }
        
        super.layoutItems(index, bx, by, children);
    }
}
