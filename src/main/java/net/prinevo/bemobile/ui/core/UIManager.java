/*
 * Full-screen singleton canvas that runs one thread for input, scene switching, transitions and
 * painting. Key callbacks queue game actions and key codes into paired ring buffers, handle queues
 * events, and run drains both each frame before drawing. init must be called first because it
 * creates the buffers and event queue and starts the thread. Views are shown either as the current
 * view or as modal views stacked above it, with a screenshot of the current view drawn behind the
 * stack. The state field gates the loop: views are processed and painted only in state 0 while
 * active, otherwise a loading screen is drawn.
 */
package net.prinevo.bemobile.ui.core;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Callback;
import unnamed.Event;
import unnamed.EventAction;
import unnamed.EventQueue;
import unnamed.ImageManager;
import unnamed.ImageUtils;
import unnamed.IntRingBuffer;
import unnamed.Logger;
import unnamed.StyleRegistry;
import unnamed.StyledItem;
import unnamed.Transition;

public final class UIManager extends GameCanvas implements Callback, Runnable
{
	
	/**
	 * Built in the static initializer, so it exists before any MIDlet calls init.
	 */
	public static final UIManager instance;
	/**
	 * Zero until the loop first runs with no active view; measures the 500 ms wait before the
	 * default scene loads.
	 */
	private long startTime;
	private boolean timeoutFired;
	private Display display;
	private BeMobile app;
	private Thread thread;
	private boolean running;
	private boolean suspended;
	/**
	 * Blocks key input; set by init and whenever a transition starts, cleared when the shown view
	 * or the transition's end view reports available.
	 */
	private boolean busy;
	/**
	 * Becomes true when a non-modal view is shown while no current view exists; until then the
	 * loading screen is drawn.
	 */
	private boolean active;
	private IntRingBuffer keyPressQueue;
	private IntRingBuffer keyPressActions;
	private IntRingBuffer keyReleaseQueue;
	private IntRingBuffer keyReleaseActions;
	private Logger overlay;
	private Widget currentView;
	private Widget previousView;
	/**
	 * Modal views above the current view; the last element is the top one and receives keys.
	 */
	private Vector viewStack;
	private Transition pendingTransition;
	private MiniApp currentScene;
	/**
	 * 3 after construction and init, 2 while a scene loads, 1 while the old scene is torn down, 0
	 * once a scene is live.
	 */
	private int state;
	private EventQueue messageQueue;
	/**
	 * Picture of the current view drawn behind modal views at screenshotX and screenshotY.
	 */
	private Image screenshot;
	private int screenshotX;
	private int screenshotY;
	private Image logoImage;
	
	/**
	 * Private; the static initializer creates the only instance.
	 */
	private UIManager()
	{
		super(false);
		this.startTime = 0L;
		this.timeoutFired = false;
		this.running = true;
		this.suspended = false;
		this.busy = false;
		this.active = false;
		this.keyPressQueue = null;
		this.keyPressActions = null;
		this.keyReleaseQueue = null;
		this.keyReleaseActions = null;
		this.overlay = Logger.INSTANCE;
		this.currentView = null;
		this.previousView = null;
		this.viewStack = null;
		this.pendingTransition = null;
		this.state = 3;
		this.screenshotX = 0;
		this.screenshotY = 0;
		this.logoImage = null;
		this.setFullScreenMode(true);
	}
	
	public final void init(final BeMobile beMobile)
	{
		if (beMobile == null)
		{
			throw new IllegalArgumentException();
		}
		this.app = beMobile;
		this.display = Display.getDisplay(beMobile);
		this.display.setCurrent(this);
		// Each press is stored as a pair, key code in one buffer and game action in the other;
		// the action is put before the key code the loop peeks at, so they stay aligned.
		this.keyPressQueue = new IntRingBuffer(10);
		this.keyPressActions = new IntRingBuffer(10);
		this.keyReleaseQueue = new IntRingBuffer(10);
		this.keyReleaseActions = new IntRingBuffer(10);
		this.currentScene = null;
		this.state = 3;
		this.messageQueue = new EventQueue();
		this.busy = true;
		this.active = false;
		this.running = true;
		this.suspended = false;
		(this.thread = new Thread(this)).start();
	}
	
	/**
	 * A bg of -1 keeps the picture untinted; any other value tints it.
	 */
	private void captureScreenshot(final int bg)
	{
		if (this.currentView == null)
		{
			return;
		}
		this.screenshot = Image.createImage(this.currentView.getWidth(), this.currentView.getHeight());
		this.currentView.paintWidget(this.screenshot.getGraphics());
		this.screenshotX = this.currentView.getX();
		this.screenshotY = this.currentView.getY();
		if (bg != -1)
		{
			this.screenshot = ImageUtils.INSTANCE.tint(this.screenshot, bg);
		}
	}
	
	/**
	 * A transition, even one still pending from an earlier call, defers show and hide to the loop,
	 * which swaps views when it finishes. Modal views are pushed on the stack and the current view
	 * loses focus; non-modal views replace the current view.
	 */
	public final void showView(final Widget view, final Transition transition, final boolean modal, final int bg)
	{
		if (this.currentView == null && !modal)
		{
			this.active = true;
		}
		if (!view.isVisible())
		{
			view.setVisible(true);
		}
		if (transition != null)
		{
			this.pendingTransition = transition;
			this.busy = true;
		}
		else if (view.isAvailable())
		{
			this.busy = false;
		}
		if (modal)
		{
			if (this.viewStack == null)
			{
				this.viewStack = new Vector();
			}
			this.viewStack.addElement(view);
			if (this.currentView != null)
			{
				this.currentView.setFocused(false, false);
			}
			if (this.pendingTransition == null)
			{
				this.captureScreenshot(bg);
				view.show();
			}
			else
			{
				this.captureScreenshot(bg);
			}
		}
		else
		{
			this.previousView = this.currentView;
			this.currentView = view;
			if (this.hasStackedViews())
			{
				this.captureScreenshot(bg);
			}
			if (this.pendingTransition == null)
			{
				if (this.previousView != null)
				{
					this.previousView.hide();
				}
				if (this.currentView != null)
				{
					this.currentView.show();
				}
			}
		}
	}
	
	public final boolean isStacked(final Widget wgt)
	{
		return this.viewStack != null && this.viewStack.size() != 0 && this.viewStack.contains(wgt);
	}
	
	private boolean hasStackedViews()
	{
		return this.viewStack != null && this.viewStack.size() != 0;
	}
	
	/**
	 * The stack must exist, so a modal view must have been shown; the screenshot is dropped first
	 * to free memory, and the current view regains focus once the stack is empty.
	 */
	public final void dismissView(final Widget widget)
	{
		this.screenshot = null;
		System.gc();
		this.viewStack.removeElement(widget);
		widget.hide();
		if (!this.hasStackedViews() && this.currentView != null)
		{
			this.currentView.setFocused(true, true);
		}
	}
	
	/**
	 * The topmost modal view wins over the current view.
	 */
	public final Widget getCurrentView()
	{
		if (this.viewStack != null && this.viewStack.size() > 0)
		{
			return (Widget) this.viewStack.lastElement();
		}
		return this.currentView;
	}
	
	public final Widget getPreviousView()
	{
		return this.previousView;
	}
	
	public final Transition getPendingTransition()
	{
		return this.pendingTransition;
	}
	
	public final void setPendingTransition(final Transition pendingTransition)
	{
		this.pendingTransition = pendingTransition;
	}
	
	public final MiniApp getCurrentScene()
	{
		return this.currentScene;
	}
	
	public final void setState(final int state)
	{
		this.state = state;
	}
	
	public final int getWidth()
	{
		return super.getWidth();
	}
	
	public final int getHeight()
	{
		return super.getHeight();
	}
	
	public final void run()
	{
		long lastTime = System.currentTimeMillis();
		try
		{
			while (this.running)
			{
				// Sets lastTime to the current time, marking the start of this frame.
				lastTime += System.currentTimeMillis() - lastTime;
				if (this.suspended)
				{
					synchronized (this)
					{
						try
						{
							// Checked again under the lock, so a resume just before it isn't missed.
							if (this.suspended)
							{
								this.wait();
							}
						}
						catch (Exception ex)
						{}
					}
				}
				if (this.suspended)
				{
					continue;
				}
				if (!this.running)
				{
					break;
				}
				// A peek of -666 means no key press is queued.
				if (this.keyPressQueue.peek() != -666)
				{
					// Taken in the same order they were put, so action and key code stay paired;
					// keys arriving while busy are dropped.
					final int action = this.keyPressActions.take();
					final int keyCode = this.keyPressQueue.take();
					if (!this.busy && this.active && this.getCurrentView() != null)
					{
						this.getCurrentView().handleKey(action, keyCode);
					}
				}
				if (this.keyReleaseQueue.peek() != -666)
				{
					final int action = this.keyReleaseActions.take();
					final int keyCode = this.keyReleaseQueue.take();
					if (!this.busy && this.active && this.getCurrentView() != null)
					{
						this.getCurrentView().handleKeyUp(action, keyCode);
					}
				}
				// load the default mini app if no view was shown within half a second
				if (!this.active)
				{
					// The first inactive frame records the time; 500 ms later the default scene
					// loads exactly once, after onInit.
					if (this.startTime == 0L)
					{
						this.startTime = System.currentTimeMillis();
					}
					else if (System.currentTimeMillis() - this.startTime >= 500L && !this.timeoutFired)
					{
						this.timeoutFired = true;
						this.state = 2;
						this.app.onInit();
						this.setScene(new MiniApp(UIManager.instance, this.app.getDefaultAdfPath()));
					}
				}
				boolean eventHandled = true;
				while (this.messageQueue.hasItems())
				{
					final Event event = this.messageQueue.poll();
					// Type 20 carries a MiniApp to switch to, and 31 an EventAction for the
					// interpreter.
					if (event.type == 20)
					{
						this.setScene((MiniApp) event.value);
						eventHandled = true;
					}
					else if (event.type == 21)
					{
						// A scene with no main view gives way to the default scene, unless it is
						// the default scene itself.
						if (!((MiniApp) event.value).getUrl().equals(this.app.getDefaultAdfPath()))
						{
							this.setScene(new MiniApp(this, this.app.getDefaultAdfPath()));
						}
					}
					else if (event.type == 31)
					{
						eventHandled = this.app.getActionInterpreter().execute((EventAction) event.value);
					}
				}
				// When a transition finishes, its start view is hidden and its end view shown,
				// both are resumed, and input is re-enabled if the end view is available.
				if (this.state == 0)
				{
					if (this.pendingTransition != null && this.pendingTransition.isFinished())
					{
						if (this.pendingTransition.getStart() != null)
						{
							this.pendingTransition.getStart().hide();
						}
						if (this.pendingTransition.getEnd() != null)
						{
							this.pendingTransition.getEnd().show();
						}
						if (this.pendingTransition.getEnd() != null && this.pendingTransition.getEnd().isAvailable())
						{
							this.busy = false;
						}
						if (this.pendingTransition.getStart() != null)
						{
							this.pendingTransition.getStart().resume();
						}
						if (this.pendingTransition.getEnd() != null)
						{
							this.pendingTransition.getEnd().resume();
						}
						this.pendingTransition = null;
					}
					if (this.getCurrentView() != null && this.getCurrentView().isVisible())
					{
						this.getCurrentView().processEvents();
					}
				}
				Graphics g;
				(g = this.getGraphics()).setColor(16777215);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				if (this.active && this.state == 0)
				{
					if (this.pendingTransition != null)
					{
						if (this.getCurrentView() != null && this.getCurrentView().isVisible())
						{
							this.getCurrentView().renderAt(g, 0, 0, 0);
						}
						this.pendingTransition.paint(g);
					}
					else if (this.currentView != null && this.currentView.isVisible())
					{
						// With modal views, the screenshot, or the live current view without one,
						// is drawn first, then every stacked view from bottom to top.
						if (this.hasStackedViews())
						{
							if (this.screenshot != null)
							{
								g.drawImage(this.screenshot, this.screenshotX, this.screenshotY, 20);
							}
							else if (this.currentView != null)
							{
								this.currentView.renderAt(g, 0, 0, 0);
							}
							if (this.viewStack != null && this.viewStack.size() > 0)
							{
								final Enumeration stackedViews = this.viewStack.elements();
								while (stackedViews.hasMoreElements())
								{
									final Widget stackedView = (Widget) stackedViews.nextElement();
									stackedView.renderAt(g, 0, 0, 0);
								}
							}
						}
						else
						{
							this.currentView.renderAt(g, 0, 0, 0);
						}
					}
				}
				else
				{
					// loading screen
					g.setColor(this.app.getBackgroundColor());
					g.fillRect(0, 0, this.getWidth(), this.getHeight());
					final Font f = Font.getDefaultFont();
					final int height = f.getHeight();
					final int width = f.stringWidth(this.app.getLoadingText());
					int imgH = 0;
					if (this.logoImage == null)
					{
						this.logoImage = ImageManager.INSTANCE.loadImage(this.app.getLogoPath());
					}
					if (this.logoImage != null)
					{
						imgH = this.logoImage.getHeight();
						final int imgW = this.logoImage.getWidth();
						g.drawImage(this.logoImage, this.getWidth() - imgW >> 1, this.getHeight() - imgH >> 1, 20);
					}
					if (width != -1)
					{
						g.setColor(0);
						g.drawString(this.app.getLoadingText(), this.getWidth() - width >> 1, this.getHeight() - height - (imgH + 5) >> 1, 20);
					}
				}
				this.flushGraphics();
				// cap the frame rate at about 30 frames per second
				if ((lastTime = System.currentTimeMillis() - lastTime) < 33L)
				{
					try
					{
						Thread.sleep(33L - lastTime);
					}
					catch (Exception e)
					{}
				}
				else
				{
					try
					{
						Thread.yield();
					}
					catch (Exception e)
					{}
				}
			}
		}
		catch (Exception e2)
		{
			e2.printStackTrace();
		}
		this.overlay.info(2, "cleanup");
	}
	
	public final void keyPressed(final int keyCode)
	{
		// Keys are accepted only while a scene is live and input isn't blocked; the action is put
		// before the key code the loop peeks at.
		if (!this.busy && this.active && this.state == 0)
		{
			System.currentTimeMillis();
			this.keyPressActions.put(this.getGameAction(keyCode));
			this.keyPressQueue.put(keyCode);
		}
	}
	
	public final void keyReleased(final int keyCode)
	{
		if (!this.busy && this.active && this.state == 0)
		{
			System.currentTimeMillis();
			this.keyReleaseActions.put(this.getGameAction(keyCode));
			this.keyReleaseQueue.put(keyCode);
		}
	}
	
	/**
	 * Only clears the flag; a loop waiting while suspended keeps waiting until resume notifies it.
	 */
	protected final void stop()
	{
		this.running = false;
	}
	
	protected final void suspend()
	{
		this.suspended = true;
	}
	
	/**
	 * The flag is cleared before notifying so the woken loop sees it false.
	 */
	public final void resume()
	{
		this.suspended = false;
		synchronized (this)
		{
			try
			{
				this.notify();
			}
			catch (Exception ex)
			{}
		}
	}
	
	/**
	 * Events may come from any thread and are processed in order on the loop thread.
	 */
	public final void handle(final Event event)
	{
		this.messageQueue.addItem(event);
	}
	
	/**
	 * The old scene is reset and styles cleared first; an initialised scene registers its styled
	 * items by name and shows its secondary item, or the default item when none, with no
	 * transition; otherwise state 2 keeps the loading screen while refresh runs.
	 */
	public final void setScene(final MiniApp scene)
	{
		if (scene == null)
		{
			return;
		}
		if (this.currentScene != null)
		{
			this.state = 1;
			this.currentScene.reset();
			this.currentScene = null;
			StyleRegistry.INSTANCE.reset();
			System.gc();
		}
		if (scene.isInitialised())
		{
			final StyleRegistry registry = StyleRegistry.INSTANCE;
			this.state = 0;
			this.currentScene = scene;
			Enumeration itemsIt = null;
			if ((itemsIt = this.currentScene.getSubItems()) != null)
			{
				while (itemsIt.hasMoreElements())
				{
					final StyledItem item = (StyledItem) itemsIt.nextElement();
					registry.register(item.getName(), item);
				}
			}
			if (this.currentScene.getSecondaryItem() == null)
			{
				this.showView(this.currentScene.getDefaultItem(), null, false, -1);
			}
			else
			{
				this.showView(this.currentScene.getSecondaryItem(), null, false, -1);
			}
		}
		else
		{
			this.state = 2;
			scene.refresh();
		}
	}
	
	public final boolean isReady()
	{
		// Always reports ready.
		return true;
	}
	
	static
	{
		instance = new UIManager();
	}
}
