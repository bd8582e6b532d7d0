/**
 * Extends the LayoutTables constants with a two-value gauge offset.
 */
public interface Settings extends LayoutTables {
  public static final int[] gaugeOffset = {10, 31};
}
