/*
 * Runs one mini app through install, uninstall and load, driven by the installing and uninstalling
 * flags. install, uninstall and refresh only set state and queue this object on TaskRunner.
 * activate then downloads the ADF and images or parses it through ProjectLoader. release reads the
 * same flags to fire the matching events, so the flags must not change between the two calls.
 * initialise links the given widgets into an ItemNode list searched by name, and reset drops the
 * list, stores and image references so the object can be used again.
 */
package net.prinevo.bemobile.ui.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.Actionable;
import unnamed.CallbackListener;
import unnamed.DelimitedNode;
import unnamed.EventAction;
import unnamed.EventDispatcher;
import unnamed.HttpService;
import unnamed.ImageManager;
import unnamed.ImageResource;
import unnamed.ImageNode;
import unnamed.ItemTable;
import unnamed.ProjectLoader;
import unnamed.DataStore;
import unnamed.Request;
import unnamed.TaskRunner;
import unnamed.XmlDataItem;

public final class MiniApp extends EventDispatcher implements CallbackListener, Actionable {

	/**
	 * These two flags pick the branch that activate and release take; reset clears both.
	 */
	private boolean installing = false;
	private boolean uninstalling = false;

	private String displayName;
	private String vendor;
	private String version;
	private String description;
	private String icon; // icon resource path

	/**
	 * A value starting with "http" is read back from adfStore by openAdfStream; any other value is
	 * opened as a classpath resource.
	 */
	private String url;

	private ItemTable eventHandler;
	/**
	 * Null until the first addResource call. Install downloads each path into ImageManager, and
	 * uninstall and reset remove the images again.
	 */
	private Vector resources = null;

	/**
	 * Used with getDataStoreName to look up the app's data store; reset sets it to null.
	 */
	private String storeType = "rms";
	/**
	 * Set only when initialise receives a non-empty item list; refresh enqueues only while this is
	 * false.
	 */
	private boolean initialised = false;
	protected String defaultKey;
	private String secondaryKey;
	private String tertiaryKey;
	private Vector subItems;
	private Vector itemList;
	private Hashtable attributes;
	/**
	 * Head of the item list. New nodes are pushed at the head, so the list runs in reverse order
	 * of itemList.
	 */
	private ItemNode firstNode;
	private Widget defaultItem;
	private Widget secondaryItem;
	private DataStore dataStore = null;
	private DataStore adfStore = null;
	private UIManager host;

	public MiniApp(UIManager host, String url) {
		super(url);

		this.host = host;
		this.url = url;

		this.eventHandler = new ItemTable(this, this);

		// The store is looked up by the constructor's url; install(url) changes this.url but keeps
		// this store.
		adfStore = BeMobile.getInstance().getDataStore(this.url);

	}

	/**
	 * @param url location of the ADF file, either an http URL or a packaged resource path
	 */
	public final void install(String url) {

		this.url = url;
		this.installing = true;
		TaskRunner.INSTANCE.enqueue(this);

	}

	public final void uninstall() {

		uninstalling = true;
		TaskRunner.INSTANCE.enqueue(this);

	}

	/**
	 * Queues a reload while the MiniApp is not yet initialised.
	 */
	public final void refresh() {

		if (!initialised) {

			if (url != null) {

				// Neither flag is set here, so activate and release take their plain load
				// branches.
				TaskRunner.INSTANCE.enqueue(this);

			}

		}

	}

	/**
	 * Cleans up references to nodes, stores and resources.
	 */
	public final void reset() {

		// Each step sets the next node's previous to the current node's previous, which is already
		// null, so all back links are cleared and forward links stay; A<->B<->C ends as A->B->C.
		for (ItemNode p = firstNode; p != null; p = p.next) {

			ItemNode q = p;

			if (p.next != null) {

				q.next.previous = q.previous;

			}

			if (q.previous != null) {

				q.previous.next = q.next;

			}

		}

		// Dropping the head detaches the whole list from this MiniApp.
		firstNode = null;

		secondaryItem = null;
		defaultItem = null;
		storeType = null;

		defaultKey = null;
		secondaryKey = null;
		tertiaryKey = null;

		subItems = null;
		itemList = null;

		// Each image is removed under both its name and its path.
		if (this.resources != null) {

			ImageManager mgr = ImageManager.INSTANCE;

			for (Enumeration eResource = resources.elements(); eResource.hasMoreElements();) {
				ImageResource ir = (ImageResource) eResource.nextElement();

				mgr.removeImage(ir.getName());
				mgr.removeImage(ir.getPath());

			}

			resources = null;

		}

		if (this.dataStore != null) {

			this.dataStore = null;
		}

		if (this.adfStore != null) {

			this.adfStore = null;

		}

		// With the flags cleared, the object can be installed or loaded again.
		initialised = false;
		installing = false;
		uninstalling = false;

	}

	/**
	 * Links the parsed items and picks the default and secondary items by key.
	 */
	public final void initialise(String defaultKey, String secondaryKey, String tertiaryKey, Vector subItems, Vector itemList) {

		this.defaultKey = defaultKey;
		this.secondaryKey = secondaryKey;
		this.tertiaryKey = tertiaryKey;

		this.subItems = subItems;
		this.itemList = itemList;

		// The store name is the inherited name plus "AppData", e.g. "news" gives "newsAppData".
		this.dataStore = BeMobile.getInstance().getDataStore(this.storeType, this.getDataStoreName());

		if (this.itemList != null && this.itemList.size() != 0) {

			for (Enumeration k = this.itemList.elements(); k.hasMoreElements();) {

				Widget item = (Widget) k.nextElement();

				// Names are matched case-insensitively. A matching item replaces the widget in the
				// existing node instead of adding a node.
				if (this.hasItem(item.getName()) == true) {

					ItemNode node = this.findNode(item.getName());

					node.item = item;

				} else {

					ItemNode newNode = new ItemNode(this, item);

					if (this.firstNode != null) {

						this.firstNode.previous = newNode;
						newNode.next = this.firstNode;

					}

					this.firstNode = newNode;

				}

				// The keys are compared with the current head, which is the new item only when it
				// was pushed. Matching is case-sensitive, and when defaultKey equals secondaryKey
				// only defaultItem is set.
				if (this.defaultKey != null && this.firstNode.item.getName().equals(this.defaultKey)) {
					this.defaultItem = this.firstNode.item;

				} else if (this.secondaryKey != null && this.firstNode.item.getName().equals(this.secondaryKey)) {

					this.secondaryItem = this.firstNode.item;

				}

				if (this.tertiaryKey != null && this.firstNode.item.getName().equals(this.tertiaryKey) == true) {

					// the tertiary item is not used

				}

			}

			// Initialised is only set when itemList has entries; an empty or null list still fires
			// onStart but leaves refresh() able to enqueue again.
			this.itemList = null;
			this.initialised = true;

		}

		// onStart fires whether or not the list had entries.
		fireEvent("onStart");

	}

	public final void addResource(ImageResource imageResource) {

		if (resources == null) {
			resources = new Vector();
		}

		// Duplicates are kept, so an image added twice is fetched and removed twice.
		resources.addElement(imageResource);

	}

	private String getDataStoreName() {

		StringBuffer b = new StringBuffer();
		b.append(this.getName());
		b.append("AppData");
		return b.toString();

	}

	public final String getDisplayName() {

		return displayName;

	}

	public final void setDisplayName(String displayName) {

		this.displayName = displayName;

	}

	public final void setVendor(String vendor) {

		this.vendor = vendor;

	}

	public final void setVersion(String version) {

		this.version = version;

	}

	public final void setDescription(String description) {

		this.description = description;


	}

	public final void setIcon(String icon) {

		this.icon = icon;

	}

	public final void setStoreType(String storeType) {

		this.storeType = storeType;

	}

	public final String getUrl() {

		return url;

	}

	public final InputStream openAdfStream() {

		InputStream in = null;

		if (url.indexOf("http") == 0) {

			DataStore store = BeMobile.getInstance().getDataStore(url);
			in = new ByteArrayInputStream(store.get("adf"));

		} else {

			// packaged with the application
			in = this.getClass().getResourceAsStream(this.url);

		}

		return in;

	}

	public final DataStore getStore() {
		return this.dataStore;
	}

	public final boolean isInitialised() {

		return initialised;

	}

	public final Widget getDefaultItem() {

		return defaultItem;

	}

	public final Widget getSecondaryItem() {
		return this.secondaryItem;
	}

	public final Enumeration getSubItems() {

		// Returns null rather than an empty enumeration, so callers must check for null.
		if (subItems == null || subItems.size() == 0) {

			return null;

		}

		return subItems.elements();

	}

	public final Hashtable getAttributes() {

		// The table is created lazily here; hasAttribute never creates it.
		if (this.attributes == null) {

			this.attributes = new Hashtable();

		}

		return this.attributes;

	}

	public final boolean hasAttribute(String key) {

		if (key == null || this.attributes == null || this.attributes.size() == 0) {

			return false;

		}

		return this.attributes.containsKey(key);

	}

	public final Request getAttribute(String key) {

		if (this.hasAttribute(key)) {

			// Stored values are cast to Request, so any other value type throws
			// ClassCastException.
			return (Request) this.attributes.get(key);

		}

		return null;

	}

	public final Widget getItem(String name) {

		ItemNode node;

		if ((node = this.findNode(name)) != null) {

			return node.item;

		}

		return null;

	}

	public final boolean hasItem(String name) {

		// This is a linear scan from the head, so when names repeat the node pushed last wins.
		for (ItemNode p = firstNode; p != null; p = p.next) {

			if (p.item.getName().equalsIgnoreCase(name)) {

				return true;

			}

		}

		return false;

	}

	private ItemNode findNode(String name) {

		for (ItemNode p = firstNode; p != null; p = p.next) {

			if (p.item.getName().equalsIgnoreCase(name)) {

				return p;

			}

		}

		return null;

	}

	/**
	 * Runs the queued install or load.
	 */
	public final void activate() {

		// Install downloads and caches the ADF before parsing its resources only, as uninstall
		// does to find its images; any other run parses the whole ADF.
		if (this.installing == true) {

			// Success is judged by the store's contents below, not by a return value.
			this.downloadAndStoreADF();

			// Without a stored ADF there is nothing to install.
			if (!adfStore.contains("adf")) {
				// installing stays true on this return, so a following release still takes the
				// install branch.
				return;
			}

			try {

				// A load failure fires onError, but the image download and the index entry below
				// still run.
				ProjectLoader.instance.load(this, true);

			} catch (Exception e) {

				e.toString();

				if (this.fireEvent("onError")) {

				}

			}

			if (this.resources != null) {

				int failures = 0;

				ImageManager mgr = ImageManager.INSTANCE;

				// Each image is fetched with an empty request to its path. The body is saved
				// through ImageNode under the response protocol, and the decoded Image is retained
				// under that path. A failed fetch leaves the image out.
				for (Enumeration e = resources.elements(); e.hasMoreElements();) {

					ImageResource ir = (ImageResource) e.nextElement();

					HttpService s = new HttpService(null);
					s.setUrl(ir.getPath());

					if (s.sendEmpty()) {

						byte[] body = s.getResponse();

						ImageNode downloaded = new ImageNode(ir.getPath());
						downloaded.save(s.getProtocol(), body);

						mgr.retain(ir.getPath(), (Image) downloaded.getValue());

					} else {

						failures += 1;

					}

				}

			}

			BeMobile bm = BeMobile.getInstance();

			// Builds the index entry keyed by url. desc falls back to displayName, and icon falls
			// back to the bundled default when it is null or blank.
			XmlDataItem node = new XmlDataItem(this.url);

			node.appendChild(new DelimitedNode("adfUrl", this.url));
			node.appendChild(new DelimitedNode("name", this.displayName));
			node.appendChild(new DelimitedNode("vendor", this.vendor));
			node.appendChild(new DelimitedNode("version", this.version));
			node.appendChild(new DelimitedNode("desc", (description == null)
					? this.displayName
					: description));

			if (this.icon != null && this.icon.trim().length() != 0) {

				node.appendChild(new DelimitedNode("icon", this.icon));

			} else {

				node.appendChild(new DelimitedNode("icon", "/gfx/miniapp_icon.png"));

			}

			bm.addMiniAppIndex(node);

		} else {

			try {

				// uninstall passes true, so only resources are parsed and its images can be
				// removed. refresh passes false and parses the whole ADF.
				ProjectLoader.instance.load(this, this.uninstalling);

			} catch (Exception e) {

				e.toString();

				if (this.fireEvent("onError")) {

				}

			}

		}

	}

	/**
	 * Downloads the ADF and keeps it in the ADF store.
	 */
	private void downloadAndStoreADF() {

		HttpService s = new HttpService(null);
		s.setUrl(this.url);


		if (s.sendEmpty()) {

			byte[] bytes = s.getResponse();

			// Kept permanently under "adf", where activate checks for it and openAdfStream reads
			// it.
			adfStore.putPermanent("adf", bytes);

		} else {

			System.out.println("MiniApp.DownloadAndStoreADF(); failed service.process()");

		}

	}

	/**
	 * Completes a queued install, uninstall or load.
	 */
	public final void release() {

		if (installing == true) {

			// Cleared first, so only one release after an install fires onInstalled.
			installing = false;

			fireEvent("onInstalled");

		} else if (this.uninstalling == true) {

			if (adfStore == null) {

				// adfStore is null after reset or an earlier uninstall, so it is fetched again by
				// url before clearing.
				adfStore = BeMobile.getInstance().getDataStore(url);

			}

			adfStore.clear();

			this.adfStore = null;

			// The store is null when initialise never ran; fetching it by type and name reaches
			// the same store so it can be cleared.
			if (this.dataStore == null) {

				BeMobile bm = BeMobile.getInstance();
				this.dataStore = bm.getDataStore(this.storeType, this.getDataStoreName());

			}

			this.dataStore.clear();

			this.dataStore = null;

			if (this.resources != null) {

				ImageManager mgr = ImageManager.INSTANCE;

				for (Enumeration e = resources.elements(); e.hasMoreElements();) {

					ImageResource ir = (ImageResource) e.nextElement();

					mgr.removeImage(ir.getName());
					// The image is removed by name and released by path, which is the key install
					// used for retain.
					mgr.release(ir.getPath());

				}

			}

			BeMobile bm = BeMobile.getInstance();
			bm.removeMiniAppIndex(this.url);

			// successfuly uninstalled

			fireEvent("onUninstalled");

			// reset runs after onUninstalled, so handlers still see the items and keys.
			reset();

		} else {

			// The event code is 20 when a default item exists and 21 otherwise; onLoaded follows
			// only for 20.
			int event = 20;

			if (this.defaultItem == null) {

				event = 21;

			}

			dispatch(createEvent(event, this));

			if (event == 20) {

				fireEvent("onLoaded");

			}

		}

	}

	/**
	 * Returns the table's result; the callers in activate ignore it.
	 */
	private boolean fireEvent(String event) {
		// The table dispatches the named chain; handlers are unlinked in onSuccess, not here.
		return this.eventHandler.fireEvent(event);
	}

	// ========================================================================
	// CALLBACKHANLDER IMPL
	// ========================================================================

	public final void onSuccess(EventAction action) {

		this.eventHandler.onSuccess(action);

	}

	public final void addListenerTo(String s, EventAction callback, boolean synchronised) {

		// The synchronised argument is not passed on; every entry is put with false.
		this.eventHandler.putEntry(s, callback, false);

	}

	public final void onError(EventAction action) {

		this.eventHandler.onError(action);

	}

}
