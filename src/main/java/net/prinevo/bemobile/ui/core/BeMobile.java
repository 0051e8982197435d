/*
 * Abstract MIDlet that serves as the application's entry point. The constructor stores itself in a
 * static field, startApp binds the singleton UIManager on first call and creates the
 * ActionInterpreter, and the pause and destroy callbacks forward to that manager. Factory methods
 * map type strings to transports, data items and data stores. A chain of mini-app index entries,
 * linked through getParent and setNext, is cached in a field and saved under the key "miniapps" in
 * a shared store created on first use.
 */
package net.prinevo.bemobile.ui.core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppStore;
import unnamed.BluetoothService;
import unnamed.DataListener;
import unnamed.DataStoreLoader;
import unnamed.DelimitedNode;
import unnamed.FileDataStore;
import unnamed.HttpService;
import unnamed.HttpsTransport;
import unnamed.ImageNode;
import unnamed.ObjectValue;
import unnamed.DataStore;
import unnamed.RmsDataStore;
import unnamed.SmsTransport;
import unnamed.SocketTransport;
import unnamed.TcpConnection;
import unnamed.Transport;
import unnamed.TreeNode;
import unnamed.XmlDataItem;

public abstract class BeMobile extends MIDlet
{
	
	/**
	 * Set by the constructor, so getInstance returns the most recently constructed MIDlet.
	 */
	private static BeMobile instance;
	
	private UIManager uiManager;
	
	private ActionInterpreter actionInterpreter;
	
	/**
	 * Runs as a field initializer during construction, passing this MIDlet before the constructor
	 * body executes.
	 */
	private Display display = Display.getDisplay(this);
	
	/**
	 * Set by pauseApp; startApp calls resume only when it is set, so the first start never resumes
	 * the UI.
	 */
	private boolean paused = false;
	
	private DataStore sharedDataStore = null;
	
	/**
	 * Cached head of the index chain; null until read from the shared store, or after the last
	 * entry is removed.
	 */
	private XmlDataItem miniAppIndex = null;
	
	public BeMobile()
	{
		instance = this;
	}
	
	/**
	 * Called by UIManager on its loop thread just before it loads the default scene.
	 */
	protected void onInit()
	{}
	
	public UIManager getUIManager()
	{
		return this.uiManager;
	}
	
	public ActionInterpreter getActionInterpreter()
	{
		return this.actionInterpreter;
	}
	
	/**
	 * Matching is case-sensitive; an unknown type returns null, and a null type throws.
	 */
	public Transport getService(final String type, final DataListener listener)
	{
		if (type.equals("http"))
		{
			return new HttpService(listener);
		}
		else
		{
			if (type.equals("https"))
			{
				return new HttpsTransport(listener);
			}
			else
			{
				if (type.equals("tcp"))
				{
					return new TcpConnection(listener);
				}
				else
				{
					if (type.equals("socket"))
					{
						return new SocketTransport(listener);
					}
					else
					{
						if (type.equals("bluetooth"))
						{
							return new BluetoothService(listener);
						}
						else
						{
							if (type.equals("sms"))
							{
								return new SmsTransport(listener);
							}
							else
							{
								if (type.equals("appStore"))
								{
									return new AppStore(listener);
								}
								else
								{
									if (type.equals("dataStore"))
									{
										return new DataStoreLoader(listener);
									}
									else
									{
										return null;
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * The value is the delimiter for "string" and the include-tags setting for "xml"; it is
	 * ignored for other types, and an unknown type returns null.
	 */
	public TreeNode getDataItem(final String type, final String value)
	{
		if (type.equals("string"))
		{
			final DelimitedNode item = new DelimitedNode();
			if (value != null)
			{
				item.setDelimiter(value);
			}
			return item;
		}
		else
		{
			if (type.equals("object"))
			{
				return new ObjectValue();
			}
			else
			{
				if (type.equals("xml"))
				{
					final XmlDataItem item = new XmlDataItem();
					if (value != null)
					{
						item.setIncludeTags(value);
					}
					return item;
				}
				else
				{
					if (type.equals("image"))
					{
						return new ImageNode();
					}
					else
					{
						return null;
					}
				}
			}
		}
	}
	
	/**
	 * "rms" is matched ignoring case but "file" is not, so "FILE" falls through and ends up as an
	 * RMS store via the fallback below.
	 */
	public DataStore getDataStore(final String type, final String name)
	{
		DataStore store = null;
		if (type.equalsIgnoreCase("rms"))
		{
			store = new RmsDataStore(name);
		}
		else
		{
			if (type.equals("file"))
			{
				store = new FileDataStore(name);
			}
		}
		// fall back to RMS when the requested store is unknown or unusable
		if (store == null || !store.isReady())
		{
			store = new RmsDataStore(name);
		}
		return store;
	}
	
	public DataStore getDataStore(final String name)
	{
		return this.getDataStore("file", name);
	}
	
	/**
	 * Created lazily under the name "sharedds" as a file store, falling back to RMS; not
	 * synchronized.
	 */
	public DataStore getSharedDataStore()
	{
		if (this.sharedDataStore == null)
		{
			this.sharedDataStore = this.getDataStore("sharedds");
		}
		return this.sharedDataStore;
	}
	
	/**
	 * With no stored index the new entry becomes the whole chain; if the head has the same adfUrl
	 * it is replaced in place; otherwise the new entry is appended at the tail. The head is then
	 * cached and the chain's load(null) result is saved.
	 */
	public void addMiniAppIndex(final XmlDataItem newIndex)
	{
		XmlDataItem index;
		if ((index = this.getMiniAppIndex()) == null)
		{
			index = newIndex;
		}
		else
		{
			final String adfUrl = (String) newIndex.lookup("/adfUrl");
			if (index.lookup("/adfUrl").equals(adfUrl))
			{
				if (index.getParent() != null)
				{
					final TreeNode node = index.getParent();
					index.unlink();
					index = newIndex;
					newIndex.setParent(node);
					node.setNext(newIndex);
				}
				else
				{
					index = newIndex;
				}
			}
			else
			{
				// The head's url differs here, so this removal cannot change the head; it keeps
				// each adfUrl unique in the chain.
				if (this.getMiniAppIndex(adfUrl) != null)
				{
					this.removeMiniAppIndex(adfUrl);
				}
				// Follows getParent links to the tail, then links the new entry after it in both
				// directions.
				XmlDataItem last = index;
				TreeNode node = index.getParent();
				while (node != null)
				{
					last = (XmlDataItem) node;
					node = last.getParent();
				}
				last.setParent(newIndex);
				newIndex.setNext(last);
			}
		}
		this.miniAppIndex = index;
		this.getSharedDataStore().putPermanent("miniapps", index.load(null));
	}
	
	/**
	 * Unlinks the first entry whose adfUrl matches and rewrites the stored list, or removes it when
	 * no entry is left; returns false when nothing matched.
	 */
	public boolean removeMiniAppIndex(final String adfUrl)
	{
		boolean removed = false;
		TreeNode index;
		if ((index = this.getMiniAppIndex()) != null)
		{
			for (TreeNode node = index; node != null; node = node.getParent())
			{
				if (node.lookup("/adfUrl") != null && ((String) node.lookup("/adfUrl")).equals(adfUrl))
				{
					node.unlink();
					removed = true;
					// When the head itself matched, the cached head moves to that node's getParent
					// link.
					if (index == node)
					{
						this.miniAppIndex = (XmlDataItem) node.getParent();
					}
					break;
				}
			}
		}
		// Also reached when nothing was stored, which removes the key and returns false.
		if (this.miniAppIndex == null)
		{
			this.getSharedDataStore().remove("miniapps");
			return removed;
		}
		this.getSharedDataStore().putPermanent("miniapps", this.miniAppIndex.load(null));
		return removed;
	}
	
	public XmlDataItem getMiniAppIndex(final String adfUrl)
	{
		TreeNode index;
		if ((index = this.getMiniAppIndex()) != null)
		{
			for (TreeNode node = index; node != null; node = node.getParent())
			{
				if (node.lookup("/adfUrl") != null && ((String) node.lookup("/adfUrl")).equals(adfUrl))
				{
					return (XmlDataItem) node;
				}
			}
		}
		return null;
	}
	
	/**
	 * Parses the stored bytes into a fresh item on first access; later calls return the cached
	 * head.
	 */
	public XmlDataItem getMiniAppIndex()
	{
		if (this.miniAppIndex == null && this.getSharedDataStore().contains("miniapps"))
		{
			final byte[] bytes = this.getSharedDataStore().get("miniapps");
			(this.miniAppIndex = new XmlDataItem()).save(null, bytes);
		}
		return this.miniAppIndex;
	}
	
	public Display getDisplay()
	{
		return this.display;
	}
	
	public static BeMobile getInstance()
	{
		return BeMobile.instance;
	}
	
	protected String getDefaultAdfPath()
	{
		return "/default_adf.xml";
	}
	
	protected int getBackgroundColor()
	{
		// 16777215 is 0xFFFFFF, white in RGB.
		return 16777215;
	}
	
	protected String getLoadingText()
	{
		return "Loading";
	}
	
	protected String getLogoPath()
	{
		return "/gfx/bm_logo.png";
	}
	
	/**
	 * destroyApp already calls notifyDestroyed; the exception it declares is silently ignored.
	 */
	public void destroyImpl()
	{
		try
		{
			this.destroyApp(false);
			this.notifyDestroyed();
		}
		catch (MIDletStateChangeException ex)
		{}
	}
	
	/**
	 * Only the first call initialises the UI, which also starts its loop thread.
	 */
	protected void startApp()
	{
		if (this.uiManager == null)
		{
			this.uiManager = UIManager.instance;
			this.uiManager.init(this);
			this.actionInterpreter = new ActionInterpreter(this, this.uiManager);
		}
		if (this.paused)
		{
			this.paused = false;
			this.uiManager.resume();
		}
	}
	
	protected void pauseApp()
	{
		this.paused = true;
		this.uiManager.suspend();
		this.notifyPaused();
	}
	
	protected void destroyApp(final boolean unconditional) throws MIDletStateChangeException
	{
		// The unconditional flag is ignored; the loop is told to stop and the display is cleared.
		this.uiManager.stop();
		this.display.setCurrent(null);
		this.notifyDestroyed();
	}
}
