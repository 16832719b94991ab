package com.jalnenix.markup;

/**
 * Nearest-neighbour image scaling. Reasonably fast, low quality.
 */
public final class ImageScaler {
    /**
     * Scale image.
     * 
     * @param aSrc source RGB array
     * @param aSrcW source width
     * @param aSrcH source height
     * @param aDst destination RGB array
     * @param aDstW destination width
     * @param aDstH destination height
     */
    public static void scaleImage(
            final int[] aSrc, 
            final int aSrcW,
            final int aSrcH,
            final int[] aDst, 
            final int aDstW, 
            final int aDstH) {
        // Steps are in 16.16 fixed point, so a 100-pixel source and a 50-pixel destination give
        // 0x20000, every second pixel. A destination size of 0 divides by zero, and source sizes
        // of 32768 or more overflow the shift.
        final int xRatio = (aSrcW<<16) / aDstW;
        final int yRatio = (aSrcH<<16) / aDstH;
        
        int srcY = 0;
        int dstPos = 0;
        
        for (int y=0; y<aDstH; y++) {
            int srcRow = aSrcW*(srcY>>16);
            int srcX = 0;
            for (int x=0; x<aDstW; x++) {
                // Both arrays are row-major; aDst must hold at least aDstW*aDstH entries.
                aDst[dstPos + x] = aSrc[srcRow+(srcX>>16)];
                srcX += xRatio;
            }
            srcY += yRatio;
            dstPos += aDstW;
        }
    }
    
}
