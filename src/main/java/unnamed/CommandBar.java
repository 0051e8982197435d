/*
 * Draws a bottom bar with a left and a right command label, plus, for each side, an optional
 * vertical container of command widgets that slides up above the bar. Key presses arrive in
 * handleKey, which does one of three things: fires onClickLeft or onClickRight, clicks the focused
 * child of an open container, or starts a slide through setLeftState or setRightState.
 * processEvents then moves the shared slideStart/slideOffset pair on each call until the slide
 * ends. renderAt draws the sliding container at slideOffset, then the bar and its two commands on
 * top. Command and text positions are cached with -1 meaning not computed; doLayout clears all of
 * them, and the label setters clear only the command box positions.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import net.prinevo.bemobile.ui.core.Widget;

public final class CommandBar extends Widget {
	/**
	 * Text shown on the left command while neither side is open or opening; a null or blank value
	 * hides the left command.
	 */
	private String leftLabel;

	/**
	 * Replaces leftLabel while either side is in state 0 or 2; the constructor sets it to
	 * "Select".
	 */
	private String leftFocusedLabel;

	private String rightLabel;

	private String rightFocusedLabel;

	/**
	 * Cached screen positions of the label text and the command boxes; -1 means not yet computed,
	 * and renderAt fills them in on its next draw.
	 */
	private int leftTextX;
	private int leftTextY;
	private int rightTextX;
	private int rightTextY;
	private int leftCommandX;
	private int leftCommandY;
	private int rightCommandX;
	private int rightCommandY;

	/**
	 * Set while the matching key is held down; they switch getLeftCommand and getRightCommand to
	 * the focused style.
	 */
	private boolean leftPressed;
	private boolean rightPressed;

	private WidgetContainer leftContainer;
	private WidgetContainer rightContainer;

	/**
	 * Per-side container state: 0 sliding open, 1 sliding closed, 2 open with the container
	 * focused, 3 closed. Both sides start at 3.
	 */
	private int leftState;
	private int rightState;

	/**
	 * Zero means default: 60 pixels wide, and as tall as the bar itself.
	 */
	private int commandWidth;
	private int commandHeight;

	private StyledItem containerStyle;
	private StyledItem itemStyle;

	/**
	 * Slide target and current offset, shared by both sides; renderAt adds slideOffset to the y of
	 * whichever container it draws.
	 */
	private int slideStart;
	private int slideOffset;

	public CommandBar(String name) {
		super(name);
		this.leftLabel = "";
		this.leftFocusedLabel = "";
		this.rightLabel = "";
		this.rightFocusedLabel = "";
		this.leftTextX = -1;
		this.leftTextY = -1;
		this.rightTextX = -1;
		this.rightTextY = -1;
		this.leftCommandX = -1;
		this.leftCommandY = -1;
		this.rightCommandX = -1;
		this.rightCommandY = -1;
		this.leftPressed = false;
		this.rightPressed = false;
		this.leftContainer = null;
		this.rightContainer = null;
		this.leftState = 3;
		this.rightState = 3;
		this.commandWidth = 0;
		this.commandHeight = 0;
		this.containerStyle = null;
		this.itemStyle = null;
		this.slideStart = -1;
		this.slideOffset = -1;

		this.setHeight(20);
		this.leftFocusedLabel = "Select";
		this.rightFocusedLabel = "Close";
		this.containerStyle = StyleRegistry.INSTANCE.getStyle("commandBarContainer");
		this.itemStyle = StyleRegistry.INSTANCE.getStyle("commandBarItem");

	}

	// Creates the container holding the left commands.
	private void createLeftContainer() {
		this.leftContainer = new WidgetContainer(String.valueOf(this.getName()) + "LeftCmdContainer");
		this.leftContainer.setParent(this);
		this.leftContainer.setAutoExpand(true);
		this.leftContainer.setWidth(".5");
		this.leftContainer.setLayout("vertical");
		this.leftContainer.setStyle(this.containerStyle);
	}

	// Creates the container holding the right commands.
	private void createRightContainer() {
		this.rightContainer = new WidgetContainer(String.valueOf(this.getName()) + "RightCmdContainer");
		this.rightContainer.setParent(this);
		this.rightContainer.setAutoExpand(true);
		this.rightContainer.setWidth(".5");
		this.rightContainer.setLayout("vertical");
		this.rightContainer.setStyle(this.containerStyle);
	}

	/**
	 * Either side being open or opening (state 0 or 2) puts the focused labels on both commands,
	 * so the left reads Select and the right reads Close while a container is up.
	 */
	private String getLeftText() {
		return ((this.leftState == 2) || (this.leftState == 0) || (this.rightState == 2) || (this.rightState == 0))
				? this.leftFocusedLabel
				: this.leftLabel;
	}

	public final void setLeftText(final String leftLabel) {
		this.leftLabel = leftLabel;
		if (this.leftLabel == null) {
			return;
		}
		// Widens the shared command width to the label width plus 2 pixels, and never shrinks it.
		// With the default 60 and a 70-pixel label, commandWidth becomes 72.
		if (this.getRightCommand().getFont().getStringWidth(this.leftLabel) > this.getCommandWidth()) {
			this.commandWidth = this.getRightCommand().getFont().getStringWidth(this.leftLabel) + 2;
		}
		// Only the box position is reset here; the cached text position stays until doLayout
		// clears it.
		this.leftCommandY = -1;
		this.leftCommandX = -1;
	}

	private boolean hasLeftLabel() {
		return (this.leftLabel != null) && (this.leftLabel.trim().length() > 0);
	}

	private String getRightText() {
		return ((this.leftState == 2) || (this.leftState == 0) || (this.rightState == 2) || (this.rightState == 0))
				? this.rightFocusedLabel
				: this.rightLabel;
	}

	public final void setRightText(final String rightLabel) {
		this.rightLabel = rightLabel;
		if (this.rightLabel == null) {
			return;
		}
		if (this.getRightCommand().getFont().getStringWidth(this.rightLabel) > this.getCommandWidth()) {
			this.commandWidth = this.getRightCommand().getFont().getStringWidth(this.rightLabel) + 2;
		}
		this.rightCommandY = -1;
		this.rightCommandX = -1;
	}

	// Whether a non-blank right label is set.
	private boolean hasRightLabel() {
		return (this.rightLabel != null) && (this.rightLabel.trim().length() > 0);
	}

	/**
	 * A stored width of 0 falls back to 60, so setCommandWidth(0) restores the default.
	 */
	private int getCommandWidth() {
		if (this.commandWidth == 0) {
			return 60;
		}
		return this.commandWidth;
	}

	public final void setCommandWidth(int commandWidth) {
		this.commandWidth = commandWidth;
	}

	/**
	 * Zero falls back to the bar height, which is 20 after construction.
	 */
	private int getCommandHeight() {
		if (this.commandHeight == 0) {
			return this.getHeight();
		}
		return this.commandHeight;
	}

	public final void setCommandHeight(int commandHeight) {
		this.commandHeight = commandHeight;
	}

	/**
	 * The style is looked up through this widget's style on every call; renderAt skips drawing a
	 * command when this lookup yields null.
	 */
	private Style getLeftCommand() {
		return this.leftPressed ? this.getStyle().getStyle("focusedLeftCommand")
				: this.getStyle().getStyle("leftCommand");
	}

	private Style getRightCommand() {
		return this.rightPressed ? this.getStyle().getStyle("focusedRightCommand")
				: this.getStyle().getStyle("rightCommand");
	}

	/**
	 * A side counts as shown only once it has at least one child, so an empty container never
	 * slides or takes focus.
	 */
	private boolean isRightContainerShown() {
		return (this.rightContainer != null) && this.rightContainer.hasChildren();
	}

	public final int getRightItemCount() {
		if (this.rightContainer == null) {
			return 0;
		}
		return this.rightContainer.getChildCount();
	}

	public final void setRightPanelStyle(final StyledItem itemStyle) {
		if (this.rightContainer == null) {
			this.createRightContainer();
		}
		this.rightContainer.setStyle(itemStyle);
		this.layoutRightContainer();
	}

	public final void addRightCommand(final Widget widget) {
		if (widget == null) {
			return;
		}
		if (this.rightContainer == null) {
			this.createRightContainer();
		}
		// A widget still using the style named after its own type gets the shared commandBarItem
		// style; a widget given any other style keeps it.
		if (widget.getStyle().getName().equals(widget.getTypeName())) {
			widget.setStyle(this.itemStyle);
		}
		this.rightContainer.addChild(widget);
		this.layoutRightContainer();
	}

	/**
	 * Right-aligns the container within the bar and sets its y to minus its own height, so it sits
	 * above that origin. With bar width 240 and container width 120, it lands at x 120.
	 */
	private void layoutRightContainer() {
		if (this.rightContainer != null) {
			this.rightContainer.setPosition(this.getWidth() - this.rightContainer.getWidth(),
					-this.rightContainer.getHeight());
		}
	}

	private boolean isLeftContainerShown() {
		return (this.leftContainer != null) && this.leftContainer.hasChildren();
	}

	public final int getLeftItemCount() {
		if (this.leftContainer == null) {
			return 0;
		}
		return this.leftContainer.getChildCount();
	}

	public final void setLeftPanelStyle(final StyledItem itemStyle) {
		if (this.leftContainer == null) {
			this.createLeftContainer();
		}
		this.leftContainer.setStyle(itemStyle);
		this.layoutLeftContainer();
	}

	public final void addLeftCommand(final Widget widget) {
		if (widget == null) {
			return;
		}
		if (this.leftContainer == null) {
			this.createLeftContainer();
		}
		if (widget.getStyle().getName().equals(widget.getTypeName())) {
			widget.setStyle(this.itemStyle);
		}
		this.leftContainer.addChild(widget);
		this.layoutLeftContainer();
	}

	/**
	 * The left container lines up with the bar's own x rather than with 0.
	 */
	private void layoutLeftContainer() {
		if (this.leftContainer != null) {
			this.leftContainer.setPosition(this.getX(), -this.leftContainer.getHeight());
		}
	}

	/**
	 * With no children this does nothing at all, not even storing the new state.
	 */
	private void setLeftState(final int leftState) {
		if (!this.isLeftContainerShown()) {
			return;
		}
		if ((this.leftState = leftState) == 2) {
			this.leftContainer.setFocused(true, true);
		} else
			if (leftState == 0) {
				// Opening: the target is parent height minus bar height, and the slide starts one
				// bar height lower. With a parent of 320 and a bar of 20, the offset goes from 320
				// toward 300.
				this.slideStart = this.getParent().getHeight() - this.getHeight();
				this.slideOffset = this.slideStart + this.getHeight();
			} else
				if (leftState == 1) {
					// Closing: the slide runs from the bar's top toward just past the bottom of
					// the parent. With a parent of 320, a bar of 20 and a container of 60, the
					// offset goes from 300 toward 382; focus is dropped as the close starts.
					this.slideStart = this.getParent().getHeight() + this.leftContainer.getHeight() + 2;
					this.slideOffset = this.getParent().getHeight() - this.getHeight();
					this.leftContainer.setFocused(false, true);
				} else
					if (leftState == 3) {
						this.leftContainer.setFocused(false, true);
					}
	}

	private void setRightState(final int rightState) {
		if (!this.isRightContainerShown()) {
			return;
		}
		if ((this.rightState = rightState) == 2) {
			this.rightContainer.setFocused(true, true);
		} else
			if (rightState == 0) {
				// Same slide arithmetic as the left side, writing the same shared fields.
				this.slideStart = this.getParent().getHeight() - this.getHeight();
				this.slideOffset = this.slideStart + this.getHeight();
			} else
				if (rightState == 1) {
					this.slideStart = this.getParent().getHeight() + this.rightContainer.getHeight() + 2;
					this.slideOffset = this.getParent().getHeight() - this.getHeight();
					this.rightContainer.setFocused(false, true);
				} else
					if (rightState == 3) {
						this.rightContainer.setFocused(false, true);
					}
	}

	@Override
	public final void hide() {
		// Clears both pressed flags and forces both sides closed; a side with no children keeps
		// its current state because the state setter returns early.
		super.hide();
		this.rightPressed = false;
		this.leftPressed = false;
		this.setLeftState(3);
		this.setRightState(3);
	}

	@Override
	public final void setParent(final Widget widget) {
		// The width is copied from the parent once, when the bar is attached.
		super.setParent(widget);
		if (widget != null) {
			this.setWidth(widget.getWidth());
		}
	}

	@Override
	public final void processEvents() {
		super.processEvents();
		// Containers receive events only while they have children.
		if (this.isLeftContainerShown()) {
			this.leftContainer.processEvents();
		}
		if (this.isRightContainerShown()) {
			this.rightContainer.processEvents();
		}
		// Each call moves slideOffset by Layout.scaledDifference toward slideStart; when they
		// meet, state 0 becomes 2 and state 1 becomes 3. The left slide is advanced first, and the
		// right only while the left is not sliding, because both use the same fields.
		if ((this.leftState == 0) || (this.leftState == 1)) {
			this.slideOffset += Layout.scaledDifference(this.slideStart, this.slideOffset);
			if (this.slideOffset == this.slideStart) {
				if (this.leftState == 0) {
					this.setLeftState(2);
				} else
					if (this.leftState == 1) {
						this.setLeftState(3);
					}
			}
		} else
			if ((this.rightState == 0) || (this.rightState == 1)) {
				this.slideOffset += Layout.scaledDifference(this.slideStart, this.slideOffset);
				if (this.slideOffset == this.slideStart) {
					if (this.rightState == 0) {
						this.setRightState(2);
					} else
						if (this.rightState == 1) {
							this.setRightState(3);
						}
				}
			}
	}

	@Override
	public final Widget findByName(final String name) {
		// These two reserved names return the containers directly, which is null if a container
		// was never created.
		if (name.equals("leftCommandContainer")) {
			return this.leftContainer;
		}
		if (name.equals("rightCommandContainer")) {
			return this.rightContainer;
		}
		return super.findByName(name);
	}

	@Override
	public final boolean handleKey(final int gameAction, final int keyCode) {
		// Key code -6 drives the left side and is always consumed, whatever it ends up doing.
		if (keyCode == -6) {
			this.leftPressed = true;
			if (this.leftState == 2) {
				// The left key acts on whichever side is open. It calls fireEvent("onClick") on
				// the focused child and then closes that side.
				this.leftContainer.getFocusedChild().fireEvent("onClick");
				this.setLeftState(1);
			} else
				if (this.rightState == 2) {
					this.rightContainer.getFocusedChild().fireEvent("onClick");
					this.setRightState(1);
				} else
					if (((this.leftState == 3) || (this.leftState == 1)) && this.isLeftContainerShown()
							&& (this.rightState != 1)) {
						// Opening the left side needs children and no right-side close in
						// progress; otherwise a non-blank left label fires onClickLeft instead.
						this.setLeftState(0);
					} else
						if (this.hasLeftLabel()) {
							this.fireEvent("onClickLeft");
						}
			return true;
		}
		// Key code -7 never clicks a child. It closes an open or opening side, checking the left
		// first. Failing that, it opens the right side if that side has children and the left is
		// not closing, or else fires onClickRight for a non-blank label.
		if (keyCode == -7) {
			this.rightPressed = true;
			if ((this.leftState == 2) || (this.leftState == 0)) {
				this.setLeftState(1);
			} else
				if ((this.rightState == 2) || (this.rightState == 0)) {
					this.setRightState(1);
				} else
					if (((this.rightState == 3) || (this.rightState == 1)) && this.isRightContainerShown()
							&& (this.leftState != 1)) {
						this.setRightState(0);
					} else
						if (this.hasRightLabel()) {
							this.fireEvent("onClickRight");
						}
			return true;
		}
		// With both sides closed, other keys are left for other handlers. During any open state or
		// slide they are consumed, and only a side in state 2 actually receives them.
		if ((this.leftState == 3) && (this.rightState == 3)) {
			return false;
		}
		if (this.leftState == 2) {
			this.leftContainer.handleKey(gameAction, keyCode);
		} else
			if (this.rightState == 2) {
				this.rightContainer.handleKey(gameAction, keyCode);
			}
		return true;
	}

	@Override
	public final boolean handleKeyUp(final int gameAction, final int keyCode) {
		if (gameAction == -6) {
			// Releases clear the pressed flags, switching the commands back to their unfocused
			// style.
			this.leftPressed = false;
			return true;
		}
		if (gameAction == -7) {
			this.rightPressed = false;
			return true;
		}
		return false;
	}

	@Override
	protected final void doLayout() {
		// Clears every cached position so renderAt recomputes them from the new geometry, then
		// re-lays out and repositions each container that has children.
		this.rightTextY = -1;
		this.rightTextX = -1;
		this.leftTextY = -1;
		this.leftTextX = -1;
		this.rightCommandY = -1;
		this.rightCommandX = -1;
		this.leftCommandY = -1;
		this.leftCommandX = -1;
		if (this.isLeftContainerShown()) {
			this.leftContainer.layout();
			this.layoutLeftContainer();
		}
		if (this.isRightContainerShown()) {
			this.rightContainer.layout();
			this.layoutRightContainer();
		}
	}

	@Override
	public final String getTypeName() {
		return "commandBar";
	}

	@Override
	public final Widget copy() {
		return null;
	}

	@Override
	public final void renderAt(final Graphics graphics, final int offsetX, final int offsetY, final int layer) {
		// At most one container is drawn, with the left taking priority, shifted down by
		// slideOffset. It is drawn before the bar, so the bar and its commands paint over it.
		if (this.leftState != 3) {
			this.leftContainer.renderAt(graphics, offsetX, this.slideOffset + offsetY, layer);
		} else
			if (this.rightState != 3) {
				this.rightContainer.renderAt(graphics, offsetX, this.slideOffset + offsetY, layer);
			}
		super.renderAt(graphics, offsetX, offsetY, layer);
		if (this.hasLeftLabel() && (this.getLeftCommand() != null)) {
			// The box top is raised by however much the command is taller than the bar. With
			// commandHeight 30, bar height 20 and y 300, the box starts at 290.
			if ((this.leftCommandX == -1) || (this.leftCommandY == -1)) {
				this.leftCommandX = this.getX();
				this.leftCommandY = this.getY() - (this.getCommandHeight() - this.getHeight());
			}
			if ((this.leftTextX == -1) || (this.leftTextY == -1)) {
				int x = this.getX() + this.getStyle().getPaddingLeft();
				int y = this.getY() - (this.getCommandHeight() - this.getHeight()) + this.getStyle().getPaddingTop();
				final TextRenderer animation = this.getLeftCommand().getFont();
				if (this.getStyle().getHorizontalAlign() == 1) {
					x += this.getCommandWidth() - (animation.getStringWidth(this.getLeftText())
							- this.getStyle().getPaddingRight()) >> 1;
				} else
					if (this.getStyle().getHorizontalAlign() == 2) {
						x += this.getCommandWidth() - animation.getStringWidth(this.getLeftText());
					}
				// Example for centering: commandHeight 20, paddings of 2 and 2 and a font height
				// of 12 give (20 - 16) >> 1 = 2, which is added to y.
				if (this.getStyle().getVerticalAlign() == 1) {
					// Halves the space left after top and bottom padding and text height, as a vertical
					// offset.
					y += this.getCommandHeight()
							- (this.getStyle().getPaddingTop() + this.getStyle().getPaddingBottom() + animation.getHeight())
							>> 1;
				} else
					if (this.getStyle().getVerticalAlign() == 2) {
						y += this.getCommandHeight() - animation.getHeight();
					}
				this.leftTextX = x;
				this.leftTextY = y;
			}
			// Border, background and text use the style current for this frame, so holding the key
			// changes the look without moving anything.
			this.drawBorder(graphics, this.getLeftCommand(), this.leftCommandX + offsetX, this.leftCommandY + offsetY,
					this.getCommandWidth(), this.getCommandHeight());
			this.drawStyle(graphics, this.getLeftCommand(), this.leftCommandX + offsetX, this.leftCommandY + offsetY,
					this.getCommandWidth(), this.getCommandHeight());
			this.getLeftCommand().getFont().drawString(graphics, this.getLeftText(), this.leftTextX, this.leftTextY);
		}
		if (this.hasRightLabel() && (this.getRightCommand() != null)) {
			if ((this.rightCommandX == -1) || (this.rightCommandY == -1)) {
				// The right box sits flush with the bar's right edge. With width 240 and the
				// default command width of 60, it starts 180 pixels right of the bar's x.
				this.rightCommandX = this.getX() + (this.getWidth() - this.getCommandWidth());
				this.rightCommandY = this.getY() - (this.getCommandHeight() - this.getHeight());
			}
			if ((this.rightTextX == -1) || (this.rightTextY == -1)) {
				int x = this.getX() + this.getX() + (this.getWidth() - this.getCommandWidth());
				int y = this.getY() - (this.getCommandHeight() - this.getHeight())
						+ this.getStyle().getPaddingTop();
				final TextRenderer animation = this.getRightCommand().getFont();
				if (this.getStyle().getHorizontalAlign() == 1) {
					x += this.getCommandWidth() - (animation.getStringWidth(this.getRightText())
							- this.getStyle().getPaddingRight()) >> 1;
				} else
					if (this.getStyle().getHorizontalAlign() == 2) {
						x += this.getCommandWidth() - animation.getStringWidth(this.getRightText());
					}
				if (this.getStyle().getVerticalAlign() == 1) {
					y += this.getCommandHeight()
							- (this.getStyle().getPaddingTop() + this.getStyle().getPaddingBottom()
									+ animation.getHeight()) >> 1;
				} else
					if (this.getStyle().getVerticalAlign() == 2) {
						y += this.getCommandHeight() - animation.getHeight();
					}
				this.rightTextX = x;
				this.rightTextY = y;
			}
			// Drawn after the left command, so where the two boxes overlap on a narrow bar, the
			// right one paints on top.
			this.drawBorder(graphics, this.getRightCommand(), this.rightCommandX + offsetX, this.rightCommandY + offsetY,
					this.getCommandWidth(), this.getCommandHeight());
			this.drawStyle(graphics, this.getRightCommand(), this.rightCommandX + offsetX, this.rightCommandY + offsetY,
					this.getCommandWidth(), this.getCommandHeight());
			this.getRightCommand().getFont().drawString(graphics, this.getRightText(), this.rightTextX,
					this.rightTextY);
		}
	}
}
