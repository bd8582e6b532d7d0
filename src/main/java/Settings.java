/**
 * Besides the LayoutTables constants, this adds a single two-element offset.
 */
public interface Settings extends LayoutTables {
  public static final int[] settingsOffset = {10, 31};
}
