/*
 * Holds pixel sizes for spacing, icons, list rows, dialog width, text and margins, each looked up
 * by resource id once when the class is first initialized and then kept as constants. Two values
 * are worked out instead of read: a sum of three spacings, and a text descent measured with a
 * Paint.
 */
package com.android.mixplorer.menu;

import android.graphics.Paint;

import com.android.mixplorer.AppImpl;

/**
 * Dimension pixel sizes read once from the app resources.
 */
public class Dimens {
    
    /**
     * Every initializer here dereferences AppImpl.appContext, so the app context must be set
     * before any code first touches this class; getDimensionPixelSize turns each dimension into
     * whole pixels for the current display.
     */
    public static final int SPACING_XS = AppImpl.appContext.getResources().getDimensionPixelSize(2131230773);  
    public static final int SPACING_S = AppImpl.appContext.getResources().getDimensionPixelSize(2131230774);   
    public static final int SPACING_M = AppImpl.appContext.getResources().getDimensionPixelSize(2131230775);  
    public static final int SPACING_L = AppImpl.appContext.getResources().getDimensionPixelSize(2131230776);   
    public static final int SPACING_XL = AppImpl.appContext.getResources().getDimensionPixelSize(2131230777);  
    public static final int SPACING_XXL = AppImpl.appContext.getResources().getDimensionPixelSize(2131230778);
    
    public static final int ICON_SIZE_LARGE = AppImpl.appContext.getResources().getDimensionPixelSize(2131230762);
    public static final int ICON_SIZE_MEDIUM = AppImpl.appContext.getResources().getDimensionPixelSize(2131230761); 
    public static final int ICON_SIZE_SMALL = AppImpl.appContext.getResources().getDimensionPixelSize(2131230760);    
    public static final int ICON_SIZE_TINY = AppImpl.appContext.getResources().getDimensionPixelSize(2131230759);       
    
    public static final int LIST_ITEM_HEIGHT = AppImpl.appContext.getResources().getDimensionPixelSize(2131230764);  
    public static final int DIALOG_WIDTH = AppImpl.appContext.getResources().getDimensionPixelSize(2131230783);  

    public static final int TEXT_SIZE_LARGE = AppImpl.appContext.getResources().getDimensionPixelSize(2131230730); 
    public static final int TEXT_SIZE_MEDIUM = AppImpl.appContext.getResources().getDimensionPixelSize(2131230748);
    public static final int TEXT_SIZE_SMALL = AppImpl.appContext.getResources().getDimensionPixelSize(2131230726); 
    public static final int TEXT_SIZE_TINY = AppImpl.appContext.getResources().getDimensionPixelSize(2131230745);    

    public static final int MARGIN_TINY = AppImpl.appContext.getResources().getDimensionPixelSize(2131230725);
    public static final int MARGIN_SMALL = AppImpl.appContext.getResources().getDimensionPixelSize(2131230728);
    public static final int MARGIN_MEDIUM = AppImpl.appContext.getResources().getDimensionPixelSize(2131230726);
    public static final int MARGIN_LARGE = AppImpl.appContext.getResources().getDimensionPixelSize(2131230752);
    public static final int MARGIN_XL = AppImpl.appContext.getResources().getDimensionPixelSize(2131230753);
    public static final int PADDING_DEFAULT = AppImpl.appContext.getResources().getDimensionPixelSize(2131230749); 
    
    /**
     * Reads the three spacing fields above, which are already set because static initializers run
     * top to bottom; moved above them, this sum would be built from zeros.
     */
    public static final int TOTAL_PADDING = SPACING_XXL + SPACING_XL + SPACING_M;

    /**
     * How far the info text, drawn at ICON_SIZE_LARGE, reaches below its baseline. FileItemView
     * lifts the info line by this much, so it ends at the bottom padding or sits centred in a list
     * row. Computed after ICON_SIZE_LARGE, as static initializers run in order.
     */
    public static final int INFO_TEXT_HEIGHT = infoTextHeight();

    /**
     * Sizes a throwaway Paint to ICON_SIZE_LARGE pixels and takes descent(), the positive distance
     * below the baseline; Math.ceil rounds up, so a descent of 9.2 px gives 10 and no partial
     * pixel row is lost.
     */
    private static int infoTextHeight() {
        Paint paint = new Paint();
        paint.setTextSize(ICON_SIZE_LARGE);
        return (int) Math.ceil(paint.descent());
    }
}
