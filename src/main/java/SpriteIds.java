public interface SpriteIds {
  /**
   * Fixed id tables; arrays here stay mutable despite final.
   */
  static final int[] PRIMARY_IDS = { 1, 23, 24 };
  static final int[] SECONDARY_IDS = { 25, 26, 27 };
}
