/*
 * Holds a vertical and a horizontal placement built from bit flags, starting at TOP and LEFT. The
 * int constructor decodes a combined style mask, setAlignment keeps FILL on both axes together,
 * and the is-methods test one axis each; parseAlignment turns a keyword into a single flag.
 */
package unnamed;

public final class Alignment {

	/**
	 * Each flag is a distinct bit, so flags can be ORed into one style; CENTER is shared by both
	 * axes.
	 */
	public static final int TOP = 8;
	public static final int BOTTOM = 32;
	public static final int CENTER = 2;
	public static final int LEFT = 1;
	public static final int RIGHT = 4;
	public static final int FILL = 64;

	private int vertical = TOP;
	private int horizontal = LEFT;

	public Alignment() {
		vertical = TOP;
		horizontal = LEFT;
	}

	/**
	 * FILL sets both axes; otherwise the style's flags pick the horizontal and vertical placement.
	 */
	public Alignment(int style) {
		// Exact match only, so FILL|LEFT (65) falls through to the LEFT branch. RIGHT|BOTTOM (36)
		// gives RIGHT and BOTTOM, and a lone CENTER (2) centres both axes.
		if (style == FILL) {
			horizontal = vertical = FILL;
		} else if ((style & LEFT) == LEFT) {
			horizontal = LEFT;
		} else if ((style & CENTER) == CENTER) {
			horizontal = CENTER;
		} else if ((style & RIGHT) == RIGHT) {
			horizontal = RIGHT;
		}

		if ((style & TOP) == TOP) {
			vertical = TOP;
		} else if ((style & CENTER) == CENTER) {
			vertical = CENTER;
		} else if ((style & BOTTOM) == BOTTOM) {
			vertical = BOTTOM;
		}
	}

	private Alignment(int vertical, int horizontal) {
		this.vertical = vertical;
		this.horizontal = horizontal;
	}

	public final void setAlignment(int vertical, int horizontal) {
		// FILL on either argument is forced onto both axes.
		if (vertical == FILL) {
			horizontal = FILL;
		}

		if (horizontal == FILL) {
			vertical = FILL;
		}

		this.vertical = vertical;
		this.horizontal = horizontal;
	}

	public final boolean isRight() {
		return horizontal == RIGHT;
	}

	public final boolean isCentre() {
		return horizontal == CENTER;
	}

	public final boolean isVerticalCentre() {
		return vertical == CENTER;
	}

	public final boolean isBottom() {
		return vertical == BOTTOM;
	}

	public final Alignment copy() {
		return new Alignment(vertical, horizontal);
	}

	public static int parseAlignment(String value) {

		// Matching is case-sensitive. Any other string, including "center", yields CENTER, and
		// null throws NullPointerException.
		if (value.equals("left")) {
			return LEFT;
		}

		if (value.equals("centre")) {
			return CENTER;
		}

		if (value.equals("right")) {
			return RIGHT;
		}

		if (value.equals("top")) {
			return TOP;
		}

		if (value.equals("bottom")) {
			return BOTTOM;
		}

		return CENTER;
	}
}
