/*
 * Supplies the app-specific parts of the BeMobile runtime: services, data items, store defaults,
 * splash settings and bitmap fonts. getService and getDataItem build their own types for the
 * constants declared here and hand every other type to the superclass. Each keeps the last object
 * it returned in a field. onInit loads five font sheets from packaged images and registers them
 * with DefinitionRegistry only if every sheet loads.
 */
package net.prinevo.gomobile.spoonfed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import net.prinevo.bemobile.ui.core.BeMobile;

import unnamed.CustomFont;
import unnamed.DataItem;
import unnamed.DataListener;
import unnamed.DefinitionRegistry;
import unnamed.FavouritesService;
import unnamed.DataStore;
import unnamed.SpoonfedService;
import unnamed.TreeNode;
import unnamed.Transport;

public class SpoonfedMobileMidlet extends BeMobile {

	public static final String SPOONFED_SERVICE = "spoonfedService";
	public static final String FAVOURITES_SERVICE = "favouritesService";
	public static final String SPOONFED_DATA_ITEM = "spoonfedDataItem";
	public static final String SPOONFED_DIRECT_INSERT_SERVICE = "directInsert";

	private Transport currentService;
	private TreeNode currentDataItem;

	public Transport getService(String type, DataListener listener) {
		// Type names match case-insensitively. Every call builds a new service and overwrites
		// currentService.
		if (SPOONFED_SERVICE.equalsIgnoreCase(type)) {
			this.currentService = new SpoonfedService(listener);
		} else if (FAVOURITES_SERVICE.equalsIgnoreCase(type)) {
			this.currentService = new FavouritesService(listener);
		} else {
			currentService = super.getService(type, listener);
		}

		return currentService;
	}

	public TreeNode getDataItem(String type, String category) {
		// This match is case sensitive, unlike getService, and a null type throws.
		if (type.equals(SPOONFED_DATA_ITEM))
			currentDataItem = new DataItem(category);
		else
			currentDataItem = super.getDataItem(type, category);

		return currentDataItem;
	}

	public DataStore getDataStore(String recordStore) {
		// The one-argument form always uses the "rms" store type.
		return getDataStore("rms", recordStore);
	}

	protected final int getBackgroundColor() {
		return 0xFFFFFF;
	}

	protected final String getLoadingText() {
		return "";
	}

	protected final String getLogoPath() {
		return "/gfx/spoonfed-logo.png";
	}

	/**
	 * All five fonts share one glyph string and word spacing 5. The big fonts pass 11 and 13 with
	 * FontData.MEDIUM, and the small ones pass 10 and 11 with FontData.SMALL.
	 */
	protected final void onInit() {
		CustomFont bigBlackFont = null;
		CustomFont bigWhiteFont = null;

		CustomFont smallBlackFont = null;
		CustomFont smallWhiteFont = null;
		CustomFont pinkFont = null;

		try {
			bigBlackFont = new CustomFont();
			bigBlackFont.configure("", "", "medium", "black",
					"!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~\u20ac,~\u2122\u00a3\u00a5\u00c6\u00a8\u00a9\u00b0\u00b4\u00ae\u00b5\u00b6\u00b8\u00d8\u00d7\u00de\u00df\u00f8\u00f7\u00fe",
					Image.createImage("/gfx/font_big_black.png"), 11, 13, false, FontData.MEDIUM);
			bigBlackFont.setWordSpacing(5);
            
            bigWhiteFont = new CustomFont();
			bigWhiteFont.configure("", "", "medium", "white",
					"!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~\u20ac,~\u2122\u00a3\u00a5\u00c6\u00a8\u00a9\u00b0\u00b4\u00ae\u00b5\u00b6\u00b8\u00d8\u00d7\u00de\u00df\u00f8\u00f7\u00fe",
					Image.createImage("/gfx/font_big_white.png"), 11, 13, false, FontData.MEDIUM);
			bigWhiteFont.setWordSpacing(5);
            
            smallBlackFont = new CustomFont();
			smallBlackFont.configure("", "", "small", "black",
					"!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~\u20ac,~\u2122\u00a3\u00a5\u00c6\u00a8\u00a9\u00b0\u00b4\u00ae\u00b5\u00b6\u00b8\u00d8\u00d7\u00de\u00df\u00f8\u00f7\u00fe",
					Image.createImage("/gfx/font_small_black.png"), 10, 11, false, FontData.SMALL);
			smallBlackFont.setWordSpacing(5);
            
            smallWhiteFont = new CustomFont();
			smallWhiteFont.configure("", "", "small", "white",
					"!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~\u20ac,~\u2122\u00a3\u00a5\u00c6\u00a8\u00a9\u00b0\u00b4\u00ae\u00b5\u00b6\u00b8\u00d8\u00d7\u00de\u00df\u00f8\u00f7\u00fe",
					Image.createImage("/gfx/font_small_white.png"), 10, 11, false, FontData.SMALL);
			smallWhiteFont.setWordSpacing(5);

			pinkFont = new CustomFont();			
			pinkFont.configure("", "", "small", "pink",
					"!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~\u20ac,~\u2122\u00a3\u00a5\u00c6\u00a8\u00a9\u00b0\u00b4\u00ae\u00b5\u00b6\u00b8\u00d8\u00d7\u00de\u00df\u00f8\u00f7\u00fe",
					Image.createImage("/gfx/pink-font.png"), 10, 11, false, FontData.SMALL);
			pinkFont.setWordSpacing(5);

		} catch (IOException ioe) {
			// If any sheet image fails to load, the method returns before the register calls, so
			// none of the five fonts is registered.
			return;
		}

		// Registration comes after every font is built, so no font is registered while another is
		// still unconfigured.
		DefinitionRegistry.getInstance().register(bigBlackFont);
		DefinitionRegistry.getInstance().register(bigWhiteFont);
        DefinitionRegistry.getInstance().register(smallBlackFont);
		DefinitionRegistry.getInstance().register(smallWhiteFont);
		DefinitionRegistry.getInstance().register(pinkFont);
	}


}
