public interface SpriteIds {
  /**
   * Fixed id tables; arrays here stay mutable despite final.
   */
  static final int[] firstIds = { 1, 23, 24 };
  static final int[] secondIds = { 25, 26, 27 };
}
