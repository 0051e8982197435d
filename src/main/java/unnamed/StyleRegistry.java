/*
 * Holds one shared table from names to StyledItem definitions. The table is filled with built-in
 * entries when the singleton is created and again on reset. Builders set padding, spacing,
 * margins, border colours and fonts on an item's normal and focused styles, and sometimes add
 * named extra styles. createWidget maps a type keyword to a new widget, and a few types take their
 * style from the registry or a builder at that moment. isKnownWidget is a narrower, case-sensitive
 * check.
 */
package unnamed;

import java.util.Hashtable;

import net.prinevo.bemobile.ui.core.Widget;

public final class StyleRegistry {

	/**
	 * Created eagerly when the class loads, so the defaults are registered before any caller can
	 * look a style up.
	 */
	public static final StyleRegistry INSTANCE = new StyleRegistry();
	private Hashtable styles;

	private StyleRegistry() {
		styles = new Hashtable();
		// Must run after styles is assigned, because register writes into it.
		registerDefaults();
	}

	/**
	 * Each entry is stored under its key. A later register with the same key replaces the earlier
	 * entry.
	 */
	private void registerDefaults() {

		// simple base style with no styles declared
		StyledItem def = new StyledItem("defaultStyle");
		register("defaultStyle", def);

		// simple text display
		StyledItem text = new StyledItem("textWidget");
		text.setPaddingAll(2);
		text.setSpacing(2);

		text.getNormalStyle().setPadding(0);
		text.getNormalStyle().setMargin(0);

		text.getFocusedStyle().setPadding(0);
		text.getFocusedStyle().setMargin(0);

		register("textWidget", text);

		// simple text entry field
		StyledItem inputField = createTextFieldStyle();
		// createTextFieldStyle builds a new item on every call, so this entry and the button below
		// do not share an object.
		register("textField", inputField);

		// style for checkboxes, option buttons etc
		StyledItem option = new StyledItem("option");
		option.setPaddingAll(2);
		option.setSpacing(2);

		option.getNormalStyle().setPadding(0);
		option.getNormalStyle().setMargin(2);
		option.getNormalStyle().setBorderColor(0x000080ff);

		option.getFocusedStyle().setPadding(0);
		option.getFocusedStyle().setMargin(3);
		option.getFocusedStyle().setBorderColor(0x00ffffff);

		register("option", option);

		// loading indicator
		StyledItem loading = new StyledItem("loading");
		loading.setPaddingAll(2);
		loading.setSpacing(2);

		loading.getNormalStyle().setPadding(0);
		loading.getNormalStyle().setMargin(2);
		loading.getNormalStyle().setBorderColor(0x000080ff);

		loading.getFocusedStyle().setPadding(0);
		loading.getFocusedStyle().setMargin(3);
		loading.getFocusedStyle().setBorderColor(0x00ffffff);

		register("loading", loading);

		// style for a list / vertical tree view of nodes
		StyledItem item = createScrollableStyle();
		register("scrollableContainer", item);

		// a command bar
		StyledItem menu = new StyledItem("commandBar");

		Style menuNormal = menu.getNormalStyle();
		menuNormal.setBorderStyle(0x00000000, 0x00cccccc, true);

		// The left and right command styles start from the normal style with its border already
		// set. Each then sets its own border and a bold small monospace font, and each focused
		// variant is made with copy() from the same settings.
		Style left = menu.copyNormalStyle();
		left.setBorderStyle(0x00000088, 0x00ccccff, true);
		left.setFont(new SystemFont("monospace", "bold", "small", 0x00000000));
		menu.putStyle("leftCommand", left);
		menu.putStyle("focusedLeftCommand", left.copy());

		Style right = menu.copyNormalStyle();
		right.setBorderStyle(0x00000088, 0x00ccccff, true);
		right.setFont(new SystemFont("monospace", "bold", "small", 0x00000000));
		menu.putStyle("rightCommand", right);
		menu.putStyle("focusedRightCommand", right.copy());

		register("commandBar", menu);

		StyledItem commandBarContainer = new StyledItem("commandBarContainer");
		commandBarContainer.setPaddingAll(5);
		commandBarContainer.setSpacing(10);

		Style containerNormal = commandBarContainer.getNormalStyle();
		containerNormal.setBorderStyle(0xffffff, 0x000080ff, true);
		containerNormal.setMargin(1);
		containerNormal.setPadding(0);
		containerNormal.setFont(new SystemFont("proportional", "plain", "small", 0x00000000));

		register("commandBarContainer", commandBarContainer);

		// an item on the command bar
		StyledItem commandBarItem = new StyledItem("commandBarItem");
		commandBarItem.setVerticalAlign(1);
		commandBarItem.setHorizontalAlign(0);
		commandBarItem.setPaddingAll(3);

		Style commandBarItemNormal = commandBarItem.getNormalStyle();
		commandBarItemNormal.setFont(new SystemFont("proportional", "plain", "small", 0x00000000));

		Style commandBarItemFocused = commandBarItem.getFocusedStyle();
		commandBarItemFocused.setFont(new SystemFont("proportional", "bold", "small", 0x00000000));

		register("commandBarItem", commandBarItem);

		// style for drop downs
		text = new StyledItem("textField");
		text.setPaddingAll(2);
		text.setSpacing(1);

		text.getNormalStyle().setPadding(0);
		text.getNormalStyle().setMargin(1);
		text.getNormalStyle().setBorderColor(0x00ffffff);

		text.getFocusedStyle().setPadding(0);
		text.getFocusedStyle().setMargin(2);
		text.getFocusedStyle().setBorderColor(0x00ffffff);

		register("dropDown", text);

		StyledItem defaultItem = createItemStyle();
		register("item", defaultItem);

		StyledItem imageWidget = createImageStyle();
		register("imageWidget", imageWidget);

		// A second call yields a separate item, so the imageWidget and image entries can be
		// changed independently.
		StyledItem image = createImageStyle();
		register("image", image);

		StyledItem button = createTextFieldStyle();
		// Renamed so the item's own name matches its key. Its keyDown style takes the focused
		// style as parent and sets only a border colour.
		button.setName("button");

		Style onKeyDown = new Style();
		onKeyDown.setParent( button.getFocusedStyle() );
		onKeyDown.setBorderColor(0x00ffff00);
		button.putStyle( "keyDown", onKeyDown );

		register("button", button);
	}

	private static StyledItem createImageStyle() {

		StyledItem image = new StyledItem("imageWidget");
		image.setAlignment(1, 1);
		image.setPaddingAll(1);
		image.setSpacing(0);

		image.getFocusedStyle().setPadding(0);
		image.getFocusedStyle().setMargin(1);

		return image;
	}

	private static StyledItem createTextFieldStyle() {

		// simple text entry field
		StyledItem inputField = new StyledItem("textField");
		inputField.setPaddingAll(2);
		inputField.setSpacing(2);

		inputField.getNormalStyle().setPadding(0);
		inputField.getNormalStyle().setMargin(2);
		inputField.getNormalStyle().setBorderColor(0x000080ff);

		inputField.getFocusedStyle().setPadding(0);
		inputField.getFocusedStyle().setMargin(3);
		inputField.getFocusedStyle().setBorderColor(0x00ffffff);

		return inputField;
	}

	/**
	 * Public, unlike the other builders, and returns a fresh item on each call. The scroll bar and
	 * trackball colours go into integer properties under the keys shown.
	 */
	public static StyledItem createScrollableStyle() {

		// style for a list/tree
		StyledItem item = new StyledItem("scrollableContainer");
		item.setAlignment(0, 0);
		item.setSpacing(4);

		// scroll bar and trackball colours
		item.setIntProperty("scrollBarBorderColour", 0x00000000);
		item.setIntProperty("scrollBarBgHighlightColour", 0x00c0c0c0);
		item.setIntProperty("scrollBarBgColour", 0x00c0c0c0);
		item.setIntProperty("trackBallBgColour", 0x00000000);
		item.setIntProperty("trackballBgHighlightColour", 0x00808080);

		Style normal = item.getNormalStyle();
		normal.setPadding(0);
		normal.setMarginBottom(1);
		normal.setMarginLeft(1);
		normal.setMarginRight(1);
		normal.setBorderColor(0x00ffffff);

		return item;
	}

	private static StyledItem createItemStyle() {

		// style for an item of a list/tree
		StyledItem item = new StyledItem("item");
		item.setVerticalAlign(1);
		item.setHorizontalAlign(0);
		item.setPaddingAll(2);

		Style normal = item.getNormalStyle();
		normal.setFont(new SystemFont("proportional", "plain", "small", 0x00808080));
		normal.setMargin(0);

		Style focused = item.getFocusedStyle();
		focused.setFont(new SystemFont("proportional", "bold", "small", 0x00000000));
		focused.setBorderColor(0x00ffff00);

		// A new Style parented to the normal style, with its own border colour and a bold font,
		// stored under selected.
		Style selected = new Style().copy();
		selected.setParent(normal);
		selected.setBorderColor(0x00c0c0c0);
		selected.setFont(new SystemFont("proportional", "bold", "small", 0x00000000));
		item.putStyle( "selected", selected );

		return item;
	}

	/**
	 * Hashtable rejects a null name or a null style with NullPointerException.
	 */
	public final void register(String name, StyledItem style) {
		this.styles.put(name, style);
	}

	public final StyledItem getStyle(String name) {
		// Returns null for an unknown name.
		return (StyledItem) styles.get(name);
	}

	public final boolean hasStyle(String name) {
		return styles.containsKey(name);
	}

	/**
	 * Any styles that callers registered are discarded along with the old table.
	 */
	public final void reset() {
		styles = new Hashtable();
		registerDefaults();
	}

	/**
	 * Matching ignores case, and unknown types return null. label and textWidget both give a
	 * BaseWidget that takes the id as both arguments. list and expandableList both give an
	 * ExpandableList.
	 */
	public final Widget createWidget(String type, String id) {

		if (type.equalsIgnoreCase("textWidget")) {
			BaseWidget label = new BaseWidget(id, id);
			return label;
		}

		if (type.equalsIgnoreCase("imageWidget") || type.equalsIgnoreCase("image")) {
			ImageWidget image = new ImageWidget(id);
			return image;
		}

		if (type.equalsIgnoreCase("label")) {
			BaseWidget label = new BaseWidget(id, id);
			return label;
		}

		if (type.equalsIgnoreCase("textField")) {
			TextInput textInput = new TextInput(id);
			return textInput;
		}

		if (type.equalsIgnoreCase("option")) {
			CheckBox checkBox = new CheckBox(id);
			return checkBox;
		}

		if (type.equalsIgnoreCase("loading")) {
			LoadingIndicator loading = new LoadingIndicator(id);
			return loading;
		}

		if (type.equalsIgnoreCase("commandBar")) {
			return new CommandBar(id);
		}

		if (type.equalsIgnoreCase("commandBarItem")) {
			BaseWidget item = new BaseWidget(id, id);
			// The style is fetched from the registry when the widget is created, so a replaced
			// commandBarItem entry applies only to widgets made afterwards.
			item.setStyle(StyleRegistry.INSTANCE.getStyle("commandBarItem"));
			item.setSize(200, 28);
			item.setFocusable(true);
			return item;
		}

		if (type.equalsIgnoreCase("dropDown")) {
			DropDown dropDown = new DropDown(id);
			return dropDown;
		}

		if (type.equalsIgnoreCase("item")) {
			BaseWidget item = new BaseWidget(id, id);
			// Builds a fresh item style for every widget instead of using the registered item
			// entry, so re-registering item has no effect here.
			item.setStyle(StyleRegistry.INSTANCE.createItemStyle());
			item.setSize(-1, -1);
			item.setFocusable(true);
			return item;
		}
		
		if (type.equalsIgnoreCase("button")) {
			BaseWidget item = new BaseWidget(id, id);
			item.setStyle( StyleRegistry.INSTANCE.getStyle("button") );
			item.setFocusable(true);
			return item;
		}

		if (type.equalsIgnoreCase("expandableList")) {
			ExpandableList expandable = new ExpandableList(id);
			return expandable;
		}

		if (type.equalsIgnoreCase("list")) {
			ExpandableList expandable = new ExpandableList(id);
			return expandable;
		}

		return null;
	}

	/**
	 * Case-sensitive, unlike createWidget. It also rejects commandBar, commandBarItem and item,
	 * which createWidget accepts.
	 */
	public static boolean isKnownWidget(String node) {

		if (node.equals("label")) {
			return true;
		}

		if (node.equals("textField")) {
			return true;
		}

		if (node.equals("option")) {
			return true;
		}

		if (node.equals("loading")) {
			return true;
		}

		if (node.equals("dropDown")) {
			return true;
		}

		if (node.equals("textWidget")) {
			return true;
		}

		if (node.equals("imageWidget") || node.equals("image")) {
			return true;
		}
		
		if (node.equals("button")) {
			return true;
		}

		if (node.equals("expandableList")) {
			return true;
		}

		if (node.equals("list")) {
			return true;
		}

		return false;
	}
}
