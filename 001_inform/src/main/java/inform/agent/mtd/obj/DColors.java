package inform.agent.mtd.obj;

/**
 * Named colours of style properties, as 0x00BBGGRR values; "none" is no colour.
 */
public class DColors
{
    /**
     * Lies above 0xFFFFFF, so it cannot equal any real 0x00BBGGRR colour.
     */
    public static final int NONE = 0x1FFFFFFF;

    /**
     * VALUES[i] pairs with NAMES[i]. Because of the BBGGRR order, "red" is 0x0000FF.
     */
    public static final int[] VALUES = {
        NONE, 0x000000, 0xFFFFFF, 0x808080, 0xC0C0C0, 0x0000FF, 0x000080, 0x00FF00,
        0x008000, 0xFF0000, 0x800000, 0x00FFFF, 0x008080, 0xFF00FF, 0x800080, 0xFFFF00, 0x808000 };

    public static final String[] NAMES = {
        "none", "black", "white", "gray", "silver", "red", "maroon", "lime",
        "green", "blue", "navy", "yellow", "olive", "fuchsia", "purple", "aqua", "teal" };
}
