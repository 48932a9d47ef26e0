/**
 * Groups sprite ids into horizontal and vertical roll sets of three.
 */
public interface SpriteIds {
  static final int[] horizontalRollIds = { 1, 23, 24 };
  static final int[] verticalRollIds = { 25, 26, 27 };
}
