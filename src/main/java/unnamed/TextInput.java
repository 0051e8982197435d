package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A focusable text field widget with multi-tap keypad input.
 */
public class TextInput extends BaseWidget {


	/**
	 * Multi-tap characters for each keypad digit
	 */
	private static final String[] KEYPAD_CHARS = { " 0", ".,?!1@'-_():/*%#+<>=", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

	/**
	 * The input mode: 0 alphanumeric, 1 numeric, 2 password, 3 email,
	 * 4 telephone, 5 postcode, 6 username, 7 ascii
	 */
	private int inputMode = 0;

	/** The maximum character count */
	private int maxLength = 30;

	/** The minimum character count */
	private int minLength = -1;

	/** The cursor blink interval */
	private int blinkInterval = 500;

	/** The multitap timeout */
	private int multiTapTimeout = 600;

	/** The digit hold timeout */
	private int holdTimeout = 1000;

	/** The text character buffer */
	private char[] buffer;

	/** The cursor position */
	private int cursor;

	/** The buffer used contents */
	private int length;

	/** The horizontal pixel offset of the cursor */
	private int scrollX;

	/**
	 * Index of the first buffer character that the cursor offset is measured from. It moves right
	 * until the cursor fits inside the field.
	 */
	private int scrollStart;

	/** The last keypress */
	private int lastKey;

	/** The cursor flag */
	private boolean cursorVisible;

	/** The last key cycle position */
	private int keyCycle;

	/** The last keypress time */
	private long lastKeyTime;

	/** The caps lock status */
	private boolean upperCase;

	/** The replacement mode flag */
	private boolean replaceOnType;

	/** Input state **/
	private int validity = 0;

	/** The last focus change time */
	private long lastUpdate = System.currentTimeMillis();

	/** The last blink update time */
	private long lastBlinkTime = 0L;

	/** Creates a new TextInput instance with the specified id */
	public TextInput(String name) {
		super(name);

		setFocusable(true);// a text input field is focusable by default
		replaceOnType = false;
		// One spare slot beyond maxLength lets the shift loop in handleKey write buffer[length]
		// when length equals maxLength - 1.
		buffer = new char[maxLength + 1];
		length = 0;
		cursor = 0;
		scrollStart = 0;
	}

	public final Style getRenderStyle() {
		if (style == null) {
			return null;
		} else if (validity == 1 && style.hasStyle("notValid")) {
			return style.getStyle("notValid");
		} else if (validity == 2 && style.hasStyle("valid")) {
			return style.getStyle("valid");
		} else {
			return super.getRenderStyle();
		}
	}

	public void setFocused(boolean enable, boolean isKeyEvent) {
		lastUpdate = System.currentTimeMillis();
		lastBlinkTime = lastUpdate;
		super.setFocused(enable, isKeyEvent);
		if (focused) {
			validateLength();
		}
	}

	/** Returns the widget type */
	public String getTypeName() {
		return "textField";
	}

	/** Sets the TextField value from the specified String */
	public final void setText(String text) {
		super.setText(text);

		// Text longer than maxLength is truncated, and the cursor is placed at the end of what was
		// kept.
		length = cursor = Math.min(text.length(), maxLength);
		scrollStart = 0;
		for (int k = 0; k < cursor; k++)// create the buffer
			buffer[k] = text.charAt(k);
		getRenderStyle().getFont().getCharsWidth(buffer);
		scrollX = getRenderStyle().getFont().getCharsWidth(buffer);
		validateLength();
	}

	/**
	 * Returns the String representation of the buffer contents
	 * 
	 * @return the input history
	 */
	public final String getText() {
		return new String(buffer, 0, length);
	}

	/** Processes a key press */
	public boolean handleKey(int gameKey, int keyCode) {
		boolean paintFlag;

		// space, backspace and letter keys switch to direct character entry
		if ((keyCode == ' ') || (keyCode == 8)
				|| ((keyCode >= 'a') && (keyCode <= 'z')))
			replaceOnType = true;

		// repeatFlag means the same digit pressed again within multiTapTimeout, which cycles the
		// last character. Numeric mode never cycles. In email and username modes '0' never cycles
		// either, nor does '1' in the modes without characters for it (password, telephone,
		// postcode), so each press inserts a new character.
		int elapsed = (int) (System.currentTimeMillis() - lastKeyTime);
		boolean repeatFlag = (inputMode != 1) && (elapsed < multiTapTimeout)
				&& (keyCode == lastKey) && !replaceOnType
				&& ((keyCode != '0') || ((inputMode != 6) && (inputMode != 3)))
				&& ((keyCode != '1') || ((inputMode != 2) && (inputMode != 4) && (inputMode != 5)));

		if ((keyCode == 2) || (keyCode == -3) || (keyCode == 5) || (keyCode == -4)) {
			// 2 and -3 move the cursor left, 5 and -4 move it right
			if ((keyCode == 2) || (keyCode == -3)) {
				if (cursor > 0)
					cursor--;
				if (cursor < scrollStart)
					scrollStart = cursor;
			} else if (cursor < length)
				cursor++;

			getRenderStyle().getFont().getCharsWidth(buffer, scrollStart, length - scrollStart);
			scrollX = getRenderStyle().getFont().getCharsWidth(buffer, scrollStart, cursor - scrollStart);

			// The usable width is the widget width less the metric insets and 2 pixels. The view
			// scrolls one character at a time until the cursor offset fits.
			while(scrollStart < cursor && scrollX > (getWidth() - (getStyle().getPaddingRight() + getStyle().getPaddingLeft()) - 2)) {
				scrollStart++;
				scrollX = getRenderStyle().getFont().getCharsWidth(buffer, scrollStart, cursor - scrollStart);
			}

			paintFlag = true;
		} else if (keyCode == '#') {
			upperCase = !upperCase;
			paintFlag = true;
		} else if ((keyCode == -8) || (keyCode == 8)) {
			// backspace
			if ((cursor > 0) && (((cursor - 1) >= 0) && ((cursor - 1) < maxLength))) {
				// Deletes the character before the cursor by shifting the tail of the buffer left
				// by one.
				for (int k = (cursor - 1); (k < (length - 1)); k++)
					buffer[k] = buffer[k + 1];
				cursor--;
				length--;

				// The view is pulled back one character so that text stays visible after a
				// deletion.
				if(scrollStart > 0)
					scrollStart--;
				getRenderStyle().getFont().getCharsWidth(buffer, scrollStart, length - scrollStart);
				scrollX = getRenderStyle().getFont().getCharsWidth(buffer, scrollStart, cursor - scrollStart);
			}
			paintFlag = true;
		} else if (keyCode == 10) {
			paintFlag = super.handleKey(gameKey, keyCode);
		} else {
			paintFlag = false;

			if (repeatFlag
					&& ((keyCode >= '0') && (keyCode <= '9'))) {
				// cycle through the characters of the repeated key
				String keyChars = "";

				if (keyCode == '1') {
					switch (inputMode) {
					case 0:
						keyChars = KEYPAD_CHARS[1];
						break;

					case 3:
						keyChars = ".1@-_+";
						break;

					case 6:
						keyChars = "1_";
						break;

					case 7:
						keyChars = ".,?!1@'-_():/*%#+<>=\"$&;\\[]^`|{}~";
						break;

					default:
						break;
					}
				} else {
					// Indexes the keypad table by digit. For example '2' gives "abc2", and a
					// second quick press shows 'b'.
					keyChars = KEYPAD_CHARS[keyCode - '0'];
				}

				// The first press used cycle position 0, so the pre-increment moves to the next
				// character. The modulo wraps the cycle, and the change replaces the character
				// just typed.
				setCharAt(keyChars.charAt(++keyCycle % keyChars.length()), cursor - 1);
				paintFlag = true;
			} else {
				keyCycle = 0;

				if ((cursor <= maxLength)
						&& ((keyCode == ' ')
								|| ((keyCode >= 'a') && (keyCode <= 'z')) || ((keyCode >= '0') && (keyCode <= '9')))) {
					char newChar = ' ';

					// Key '1' in password, telephone or postcode mode falls through and inserts a
					// space.
					if (keyCode == '1') {
						switch (inputMode) {
						case 0:
							newChar = KEYPAD_CHARS[1].charAt(0);
							break;

						case 1:
							newChar = "0123456789".charAt(1);
							break;

						case 3:
							newChar = ".1@-_+".charAt(0);
							break;

						case 6:
							newChar = "1_".charAt(0);
							break;

						case 7:
							newChar = ".,?!1@'-_():/*%#+<>=\"$&;\\[]^`|{}~".charAt(0);
							break;

						default:
							break;
						}
					} else if ((inputMode != 1) && ((inputMode != 6) || (keyCode != '0')) && ((inputMode != 3) || (keyCode != '0')))
						newChar = replaceOnType ? (char) keyCode : " .adgjmptw".charAt(keyCode - '0');
					else
						newChar = replaceOnType ? (char) keyCode : "0123456789".charAt(keyCode - '0');

					// insert at the cursor, shifting the following text right
					int pos = cursor;
					// When the buffer is full the keypress is dropped but still reports a repaint.
					if ((length < maxLength) && ((pos >= 0) && (pos < maxLength))) {
						for (int k = length; k > pos; k--)
							buffer[k] = buffer[k - 1];
						length++;
						cursor++;
						setCharAt(newChar, pos);
					} else
						keyCode = 0; // a dropped key starts no multi-tap cycle on the last character
					paintFlag = true;
				}
			}
		}

		lastKey = keyCode;
		setPressed(true);
		lastKeyTime = System.currentTimeMillis();
		handle(createEvent(10));
		validateLength();

		return paintFlag;
	}

	/** Processes a key release */
	public boolean handleKeyUp(int gameKey, int keyCode) {
		setPressed(false);
		return true;
	}

	/** Updates the blink value */
	public void processEvents() {
		long time = System.currentTimeMillis();

		if ((int) (time - lastBlinkTime) > blinkInterval) {
			lastBlinkTime = time;
			cursorVisible = !cursorVisible;
		}

		// a digit key held long enough replaces the multi-tap character with the digit
		if (isPressed() && (lastKeyTime > 0) && (cursor > 0) && ((int) (time - lastKeyTime) > holdTimeout) && (lastKey >= '0') && (lastKey <= '9')) {
			buffer[cursor - 1] = "0123456789".charAt(lastKey - '0');
			getRenderStyle().getFont().getCharsWidth(buffer, 0, length);
			scrollX = getRenderStyle().getFont().getCharsWidth(buffer, 0, cursor);
			setPressed(false);
			lastKeyTime = time;
		}
		super.processEvents();
	}

	/**
	 * Draws the editable textfield
	 * 
	 * @param g
	 *            the graphics context to render to
	 */
	protected void paintText(Graphics g) {
		// Shown from the first scrolled-in character; password mode shows a star per character.
		String shown = (inputMode == 2) ? new String(new char[length]).replace('\0', '*') : getText();
		getRenderStyle().getFont().drawStringWrapped(g, shown.substring(scrollStart), textX, textY, getWidth() - (getStyle().getPaddingRight() + getStyle().getPaddingLeft()), getHeight(), 0);
		if (focused && cursorVisible) {
			int cursorX = textX + getRenderStyle().getFont().getStringWidth(shown.substring(scrollStart, cursor));
			g.setStrokeStyle(Graphics.SOLID);
			g.setColor(0x000000);
			g.drawLine(cursorX, getStyle().getPaddingTop() + 6, cursorX, getHeight() - (getStyle().getPaddingBottom() + 6));
			g.drawLine(cursorX, getStyle().getPaddingTop() + 6, cursorX, getHeight() - (getStyle().getPaddingBottom() + 6));
		}
	}

	/** Element-specific attribute parsing */
	public boolean applyAttribute(String attribute, String value) {
		boolean processed = false;

		if (!super.applyAttribute(attribute, value)) {
			processed = true;
			if (attribute.equals("minLength")) {
				minLength = StringUtil.parseIntOrNegative(value);
			} else if (attribute.equals("maxLength")) {
				int newMax = StringUtil.parseIntOrNegative(value);
				// Only a positive, changed value resizes the buffer. On a shrink the contents are
				// cut off, and length and cursor are clamped to what was kept.
				if (newMax != maxLength && newMax > 0) {
					maxLength = newMax;
					char[] newBuffer = new char[maxLength + 1];
					System.arraycopy(buffer, 0, newBuffer, 0, Math.min(buffer.length, newBuffer.length));
					buffer = newBuffer;
					length = Math.min(length, maxLength);
					cursor = Math.min(cursor, maxLength);
					scrollStart = Math.min(scrollStart, cursor);
				}
			} else if (attribute.equals("inputMode")) {
				// An unrecognised mode name leaves the current mode unchanged.
				if (value.equals("alphanumeric")) {
					inputMode = 0;
				} else if (value.equals("ascii")) {
					inputMode = 7;
				} else if (value.equals("email")) {
					inputMode = 3;
				} else if (value.equals("numeric")) {
					inputMode = 1;
				} else if (value.equals("password")) {
					inputMode = 2;
				} else if (value.equals("postcode")) {
					inputMode = 5;
				} else if (value.equals("telephone")) {
					inputMode = 4;
				} else if (value.equals("username")) {
					inputMode = 6;
				}
			} else
				processed = false;
		}
		return processed;
	}

	/**
	 * Sets a character in the buffer, applying the caps lock status
	 * 
	 * @param ch
	 *            the character to set
	 * @param pos
	 *            the position to place ch at
	 */
	private void setCharAt(char ch, int pos) {
		// Positions outside 0 to maxLength - 1 are ignored. When caps lock is on, only a to z are
		// uppercased.
		if ((pos >= 0) && (pos < maxLength)) {
			char upperChar = ch;
			if (upperCase)
				if ((upperChar >= 'a') && (upperChar <= 'z'))
					upperChar = (char) ('A' + (upperChar - 'a'));
			buffer[pos] = upperChar;
			getRenderStyle().getFont().getCharsWidth(buffer, scrollStart, length - scrollStart);
			scrollX = getRenderStyle().getFont().getCharsWidth(buffer, scrollStart, cursor - scrollStart);
			while(scrollStart < cursor && scrollX > (getWidth() - (getStyle().getPaddingRight() + getStyle().getPaddingLeft()) - 2)) {
				scrollStart++;
				scrollX = getRenderStyle().getFont().getCharsWidth(buffer, scrollStart, cursor - scrollStart);
			}
		}
	}

	/**
	 * Update the widget validity indicator
	 */
	private void validateLength() {
		String text = getText();
		// Sets the too-short state, or the valid state once the text is long enough. With minLength
		// at 0 or below, validity keeps its earlier value.
		if (minLength > 0) {
			if (text.length() < minLength) {// notvalid
				validity = 1;
				return;
			}
			if (text.length() == 0) {
				return;
			}
			validity = 2;
		}
	}
}
