/*
 * Integer resource IDs for the Fira Sans font family, one per weight and style, used to reference
 * those fonts from code.
 */
package uk.velteza.wps;

public final class R$font {
    public static final int firasans = 2131296256;
    public static final int firasans_italic = 2131296257;
    public static final int firasans_medium = 2131296258;
    public static final int firasans_mediumitalic = 2131296259;
    public static final int firasans_regular = 2131296260;
    public static final int firasans_semibold = 2131296261;
    public static final int firasans_semibolditalic = 2131296262;
}
