/*
 * Interprets a linked chain of EventAction objects, choosing the work for each action by its
 * function name: showing, hiding and switching widgets, copying values between widgets, caching
 * data, navigating back, loading or installing mini-app scenes, and building Request objects that
 * bindAndSend fills in and hands to TaskRunner. Widget references start with "$". Those beginning
 * "$root" are resolved by findRootWidget, starting from the current scene's items, and all others
 * by findWidget, starting from the host's current view. processShowAction pushes a back history
 * onto the rootNode/currentNode chain, and the "back" branch pops it again. Actions marked as
 * templates are collected during the walk, and their contexts get onSuccess only after the whole
 * chain has run.
 */
package net.prinevo.bemobile.ui.core;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.DateHelper;
import unnamed.DelimitedNode;
import unnamed.EventAction;
import unnamed.FadeEffect;
import unnamed.ImageOverlay;
import unnamed.ImageNode;
import unnamed.Request;
import unnamed.StringUtil;
import unnamed.TaskRunner;
import unnamed.Transition;
import unnamed.TreeNode;
import unnamed.ValueNode;

public final class ActionInterpreter {

	/**
	 * Newest entry in the back history: its stored value is the name of the last recorded view,
	 * and getParent leads back toward rootNode.
	 */
	private TreeNode currentNode = null; 
	/**
	 * Head of the back history, holding the scene's defaultKey; it is created on the first
	 * recorded show and has no parent of its own.
	 */
	private TreeNode rootNode = null;
	private UIManager host;
	private BeMobile mobile;
	
	public ActionInterpreter(BeMobile mobile, UIManager host) {
		this.mobile = mobile;
		this.host = host;
	}

	/**
	 * Runs each action in turn, following getNext until null. success is never changed, so the
	 * method always returns true. The "exit" branch returns at once, so it skips the actions after
	 * it and the template callbacks.
	 */
	public final boolean execute(EventAction actions) {
		boolean success = true;
		Widget target = null, inView;
		EventAction action;
		Vector mutableActions = null;
		
		action = actions;

		while(action != null) {
			
			// a break out of this statement skips the rest of the current action only
			actionBlock:
			if(action.getFunctionName().equals("show")) {
				processShowAction(action);
			}
			else if(action.getFunctionName().equals("hide")) {
				
				// As in every branch below, a named param takes precedence over the positional
				// argument at the same slot.
				String view = (action.getParam("view") == null ? null : action.getParam("view").getText());
				if(view == null) {
					view = (action.getArgument(0) == null ? null : action.getArgument(0).getText());
				}
				target = null;
				// With no view given, the host's current view is hidden.
				if(view == null) {
					target = host.getCurrentView();
				}
				else {
					target = findWidget(view, action);
				}
				
				if(target != null) {

					// A view on the host's view stack (a dialog) is dismissed through the host so it
					// can update its own state; any other widget is simply made invisible.
					if(host.isStacked(target)) {
						host.dismissView(target);
					}
					else {						
						target.setVisible(false);
					}
					
					// The payload is still written into the widget after it has been hidden.
					if(action.hasPayload()) {
						target.setValue(action.getPayload());
					}		
				}
			}
			else if(action.getFunctionName().equals("switch")) {
				
				String outView = (action.getParam("outView") == null ? null : action.getParam("outView").getText());
				String inViewName = (action.getParam("inView") == null ? null : action.getParam("inView").getText());
				String transitionName = (action.getParam("transition") == null ? null : action.getParam("transition").getText());
				// Positional order is outView, inView, transition; both views must resolve, and
				// inView is only looked up once the out view has been found.
				if(outView == null) {
					outView = (action.getArgument(0) == null ? null : action.getArgument(0).getText());
				}
				if(outView != null) {
					if(inViewName == null) {
						inViewName = (action.getArgument(1) == null ? null : action.getArgument(1).getText());
					}
					if(inViewName != null) {
						if(transitionName == null) {
							transitionName = (action.getArgument(2) == null ? null : action.getArgument(2).getText());
						}						
						target = findWidget(outView, action);
						inView = (target == null ? null : findWidget(inViewName, action));
						if(target != null && inView != null) {
							target.setVisible(false);
							inView.setVisible(true);
							if(transitionName != null) {
								// createTransition returns null while another transition is
								// pending or for an unknown name, so the value handed to the host
								// may be null.
								Transition transition = createTransition(transitionName, target, inView);
								host.setPendingTransition(transition);
							}
							if(action.hasPayload()) {
								inView.setValue(action.getPayload());
							}
						}
					}
				}
			}
			else if(action.getFunctionName().equals("bind")) {

				// Copies a value from src into dest. A src starting "$this" with a Request context
				// takes the request's result, any other "$" path reads a widget, and plain text is
				// used as the value itself.
				String src = (action.getParam("src") == null ? null : action.getParam("src").getText());
				String dest = (action.getParam("dest") == null ? null : action.getParam("dest").getText());
				Object value = null;
				Widget node = null;
				if(src == null) {
					src = (action.getArgument(0) == null ? null : action.getArgument(0).getText());
				}
				if(dest == null) {
					dest = (action.getArgument(1) == null ? null : action.getArgument(1).getText());
				}
				if(src != null && dest != null) {
					
					src = src.trim();
					dest = dest.trim();
										
					if(src.indexOf("$this") == 0 && action.getContext() instanceof Request) {
						value = ((Request) action.getContext()).getResult();
					}
					else {

						if(src.indexOf("$") == 0) {

							node = null;	
														
							if(isRootReference(src)) {
								node = findRootWidget(src);
							}
							else {
								node = findWidget(src, action);
							}
							
							if(node != null) {
								
								// Text after the last '.', skipping one character (the '$'), e.g.
								// "$form.$name" gives "name"; with no '.' the index is -1, so only
								// the leading '$' is dropped.
								String fieldName = src.substring(src.lastIndexOf(".".toCharArray()[0]) + 2);
								
								if(src.indexOf(".") == -1) {
									// A widget's data source, when present, is preferred over its
									// plain value.
									value = (node.getDataSource() != null ? node.getDataSource() : node.getValue());
								}
								else {
									if(fieldName.equals(node.getName())) {
										value = (node.getDataSource() != null ? node.getDataSource() : node.getValue());
									}
									else {
										String widgetField = src.substring(src.lastIndexOf(".".toCharArray()[0]) + 1, src.length()); 
										value = "wip";
									}
								}								
							}
							else {			
								// The label covers only the if-chain, so leaving it here still
								// runs the template check and moves on to the next action.
								break actionBlock;							
							}
							
						}
						else {
							value = src;
						}
					}
					
					// Only a "$" reference is accepted as a destination; a literal dest is
					// ignored.
					if(value != null && dest.indexOf("$") == 0) {
						node = null;
						
						if(isRootReference(dest)) {
							node = findRootWidget(dest);
						}
						else {
							node = findWidget(dest, action);
						}
						
						if(node != null) {
							String fieldName = dest.substring(dest.lastIndexOf(".".toCharArray()[0]) + 2);
							if(dest.indexOf(".") == -1) {
								node.setValue(value);
							}
							else {
								if(fieldName.equals(node.getName())) {
									node.setValue(value);
								}
								else {
									String widgetField = dest.substring(dest.lastIndexOf(".".toCharArray()[0]) + 1, dest.length());
									// Sets the named attribute, so value must be a String here.
									node.applyAttribute(widgetField, (String) value);
								}
							}
						}
					}

				}
			}
			else if(action.getFunctionName().equals("reset")) {
				// reset actions are ignored
			}
			else if(action.getFunctionName().equals("exit")) {
				
				// If a non-default scene is active, exit loads the default scene and returns
				// without destroying; on the default scene it sets state 1, resets the scene and
				// then calls destroyImpl; with no scene it calls destroyImpl directly.
				if(host.getCurrentScene() != null) {

					// if the current scene is not the default, go back to the default scene
					if(!host.getCurrentScene().getUrl().equals(this.mobile.getDefaultAdfPath())) {
						
						MiniApp defaultScene = new MiniApp(host, this.mobile.getDefaultAdfPath());
						host.setScene(defaultScene);
						
						return true;
					}
					else {
						host.setState(1);
						host.getCurrentScene().reset();						
					}
				}
				mobile.destroyImpl();
				return true;
			}
			else if(action.getFunctionName().equals("store")) {
				
				// Without a cacheKey param, the key is the URL built by the context, which must
				// then be a Request or the cast throws ClassCastException.
				String cacheKey = (action.getParam("cacheKey") == null ? ((Request) action.getContext()).buildUrl() : action.getParam("cacheKey").getText());
				String src = (action.getParam("src") == null ? null : action.getParam("src").getText());
				String expCache = (action.getParam("cacheExpire") == null ? null : action.getParam("cacheExpire").getText());
				Object value = null;
				Widget node = null;
				
				if(cacheKey != null && src != null) {
					if(src.indexOf("$this") == 0 && action.getContext() instanceof Request) {
						value = ((Request) action.getContext()).getResult();
					}
					else {
						if(src.indexOf("$") == 0) {
							node = findWidget(src, action);
							if(node != null) {
								if(src.indexOf(".") == -1) {
									value = node.getValue();
								}
								else {
									// Tests whether the segment after the last '.' (past its '$') is
									// the found widget's name, which here means reading its data
									// rather than a named field.
									if(src.substring(src.lastIndexOf(".".toCharArray()[0]) + 2).equals(node.getName())) {
										value = node.getValue();
									}
									else {
										String widgetField = src.substring(src.lastIndexOf(".".toCharArray()[0]) + 1, src.length()); 
										value = "wip";
									}
								}
							}
							else {
								break actionBlock;
							}
						}
						else {
							value = src;
						}
					}
					// The value is wrapped as a TreeNode: a TreeNode is used as is, an Image goes
					// into an ImageNode and a String into a DelimitedNode; any other type leaves
					// this action without storing.
					if(value != null) {
						TreeNode cacheNode = null;
						if(value instanceof TreeNode) {
							cacheNode = (TreeNode) value;
						}
						else if(value instanceof Image) {
							cacheNode = new ImageNode(cacheKey);
							cacheNode.store(value);
						}
						else if(value instanceof String) {
							cacheNode = new DelimitedNode(cacheKey, (String) value);
						}
						else {
							break actionBlock;
						}
						// Storing is itself a request, sent with the "appStore" protocol, the
						// cache key as its URL and the node's id as its data type.
						Request storeRequest = new Request("tempStoreRequest");
						storeRequest.setUrl(cacheKey);
						storeRequest.setProtocol("appStore");
						storeRequest.setDataType(cacheNode.getId());
						storeRequest.setContent(cacheNode);
						storeRequest.setExpiration(expCache);
						this.bindAndSend(action, storeRequest);
					}					
				}
								
			}
			else if(action.getFunctionName().equals("load")) {
				System.out.println("!!!!processLoadAction");
			}			
			else if(action.getFunctionName().equals("back")) {
				
				// Back rewrites this action into a "show" and runs it, which changes the action
				// object for later runs as well. With history, the parent entry's name becomes the
				// view and currentNode moves up, cutting its next link. Once currentNode is
				// rootNode, which has no parent, no view param is added.
				if(host.getPreviousView() != null) {
					action.setFunctionName("show");
					
					if(currentNode != null) {
						if(currentNode.getParent() != null) {
							action.addParam("view", "$root.$" + currentNode.getParent().getValue());
							if(currentNode != null) {
								currentNode = currentNode.getParent();
								if(currentNode != null) {
									currentNode.setNext(null);
								}
							}
						}
					}
					else {
						action.addParam("view", "$root.$" + host.getPreviousView().getName());
					}
					this.processShowAction(action);
				}
				
			}
			else if(action.getFunctionName().equals("install")) {

				// A "$" reference is replaced by the String value of the widget it names; a
				// missing widget or a non-String value skips the install.
				String adfResourcePath = (action.getParam("adf") == null ? null : action.getParam("adf").getText());
				if(adfResourcePath == null) {
					adfResourcePath = (action.getArgument(0) == null ? null : action.getArgument(0).getText());
				}				
				if(adfResourcePath != null) {
					if(this.isVariableReference(adfResourcePath)) {
						Widget adfWidget;
						if(this.isRootReference(adfResourcePath)) {
							adfWidget = this.findRootWidget(adfResourcePath);
						}
						else {
							adfWidget = this.findWidget(adfResourcePath, action);	
						}
						if(adfWidget == null || !(adfWidget.getValue() instanceof String)) {
							System.out.println("ActionInterpreter.processInstallAction - unable to find widget (1)");
							break actionBlock;
						}
						adfResourcePath = (String) adfWidget.getValue();
					}
					MiniApp miniApp = new MiniApp(host, adfResourcePath);
					miniApp.install(adfResourcePath);
				}
								
			}
			else if(action.getFunctionName().equals("uninstall")) {
				
				String adfResourcePath = (action.getParam("adf") == null ? null : action.getParam("adf").getText());
				if(adfResourcePath == null) {
					adfResourcePath = (action.getArgument(0) == null ? null : action.getArgument(0).getText());
				}				
				if(adfResourcePath != null) {
					if(this.isVariableReference(adfResourcePath)) {
						Widget adfWidget;
						if(this.isRootReference(adfResourcePath)) {
							adfWidget = this.findRootWidget(adfResourcePath);
						}
						else {
							adfWidget = this.findWidget(adfResourcePath, action);	
						}
						if(adfWidget == null || !(adfWidget.getValue() instanceof String)) {
							System.out.println("ActionInterpreter.processInstallAction - unable to find widget (1)");
							break actionBlock;
						}
						adfResourcePath = (String) adfWidget.getValue();
					}					
					MiniApp miniApp = new MiniApp(host, adfResourcePath);
					miniApp.uninstall();
				}
								
			}
			else if(action.getFunctionName().equals("request")) {

				String url = (action.getParam("url") == null ? null : action.getParam("url").getText());
				String protocol =  (action.getParam("protocol") == null ? null : action.getParam("protocol").getText());
				String dataType =  (action.getParam("dataType") == null ? null : action.getParam("dataType").getText());
				if(action.getParam("dataTypeParams") != null) {
					action.getParam("dataTypeParams");
				}
				if(action.getParam("cache") != null) {
					action.getParam("cache");
				}
				if(action.getParam("cacheKey") != null) {
					action.getParam("cacheKey");
				}
				
				// All three params are required here; the reserved-key pass in bindAndSend may
				// still overwrite them from the action's params.
				if(url != null && protocol != null && dataType != null) {
										
					Request request = new Request(url, url, protocol, dataType);

					this.bindAndSend(action, request);
				}				
				
			}
			else if(action.getFunctionName().equals("miniApp")) {
				
				// The adf path is taken from "adf", then from "id", then from the first argument.
				String adfResourcePath = (action.getParam("adf") == null ? null : action.getParam("adf").getText());
				if(adfResourcePath == null) {
					adfResourcePath = (action.getParam("id") == null ? null : action.getParam("id").getText());
				}				
				if(adfResourcePath == null) {
					adfResourcePath = (action.getArgument(0) == null ? null : action.getArgument(0).getText());
				}
				
				if(adfResourcePath != null) {
					if(this.isVariableReference(adfResourcePath)) {
						
						Widget adfWidget;
						if(this.isRootReference(adfResourcePath)) {
							adfWidget = this.findRootWidget(adfResourcePath);
						}
						else {
							adfWidget = this.findWidget(adfResourcePath, action);	
						}
						if(adfWidget == null || !(adfWidget.getValue() instanceof String)) {
							System.out.println("ActionInterpreter.processLoadMiniAppAction - unable to find widget (1)");
							break actionBlock;	
						}
						adfResourcePath = (String) adfWidget.getValue();
					}					
					MiniApp miniApp = new MiniApp(host, adfResourcePath);
					
					host.setScene(miniApp);
				}
								
			}	
			
			
			else if(action.getFunctionName().equals("defaultMiniApp")) {
				
				MiniApp miniApp = new MiniApp(UIManager.instance, mobile.getDefaultAdfPath());
					
				host.setScene(miniApp);
				
			}	
			
			
			else if(action.getFunctionName().equals("sysout")) {
				this.processSysoutAction(action);
			}	
			else {
				// Any other name is looked up as a request attribute of the current scene, which
				// must exist. Binding works on what request.copy() returns rather than on the
				// scene's stored request; if the attribute is null, bindAndSend gets null and
				// returns at once.
				if(host.getCurrentScene().hasAttribute(action.getFunctionName())) {
									
					String functionName = action.getFunctionName();
					
					Request result = null;
					MiniApp scene = host.getCurrentScene();	
					
					Request request = scene.getAttribute(functionName);
					if(request != null) {
						result = request.copy();
					}
					
					this.bindAndSend(action, result);
				}
			}
			
			// Template actions are kept so that each one's context receives onSuccess after the
			// whole chain has run.
			if(action.isTemplate()) {
				if(mutableActions == null) {
					mutableActions = new Vector(4);
				}
				mutableActions.addElement(action);
			}
			
			action = action.getNext();
		
		}
		
		if(mutableActions != null) {
			Enumeration enumeration = mutableActions.elements();
			while(enumeration.hasMoreElements()) {
				action = (EventAction) enumeration.nextElement();
				if(action.getContext() != null) {
					action.getContext().onSuccess(action);
				}
			}
		}
		return success;
	}

	private static void processSysoutAction(EventAction action) {
		if(action.getParams() != null) {
			// Params are walked from getTail along getNext.
			ValueNode param = action.getParams().getTail();
			while(param != null) {
				System.out.println("ActionInterpreter.processSysoutAction(); " + param.getKey() + ", " + param.getText());
				param = param.getNext();
			}						
		}
		else {
			System.out.println("ActionInterpreter.processSysoutAction(); no parameters exist");
		}
	}
	
	
	/**
	 * Fills in a request in two passes and then queues it. The first pass rewrites the request's
	 * own parameters: date expressions, values taken from same-named action params, and "$"
	 * references. The second pass copies the action's reserved-key params into request fields.
	 * Caching is set up after both passes, and the action's children become the request's actions.
	 */
	private void bindAndSend(EventAction action, Request request) {
		
		if(action == null || request == null) {
			return;
		}
		
		if(action.hasPayload()) {
			request.setContent(action.getPayload());
		}
		if(request.getParameters() != null) {
			ValueNode vTN = request.getParameters().getTail();
			while(vTN != null) {
				String name = vTN.getKey();
				String expr = vTN.getText();
				if(name.equals("data") || name.equals("formValue")) {
					// data values are bound in the second pass
				}
				else if(expr != null && this.startsWithDate(expr)) {
					String newVal = resolveDateOffset(expr);
					if(newVal != null) {
						vTN.setValue(newVal);
					}
					else {
						vTN.setValue("");
					}					
				}
				else if(expr == null && action.getParams() != null) {
					ValueNode eVTN = action.getParams().getTail();
					while(eVTN != null) {
						String eName = eVTN.getKey();
						String eExpr = eVTN.getText();
						if(eName != null && eExpr != null) {
							if(name.equals(eName)) {
								if(startsWithDate(eExpr)) {
									String newVal = resolveDateOffset(eExpr);
									if(newVal != null) {
										vTN.setValue(newVal);
									}
									else {
										vTN.setValue("");
									}					
								}
								else if(isVariableReference(eExpr)) {
									Widget variable = null;
									
									String varRef = eExpr;
									boolean idRef = false;
									int idIndex;
									// A ".id" suffix asks for the widget's name instead of its
									// value, e.g. "$form.id" looks up "$form" and stores its name.
									if((idIndex = eExpr.indexOf(".id")) > 0) {
										idRef = true;
										varRef = eExpr.substring(0, idIndex);
									}
									if(this.isRootReference(varRef)) {
										variable = this.findRootWidget(varRef);
									}
									else {
										variable = this.findWidget(varRef, action);
									}								
									if(variable != null) {
										if(idRef) {
											
											System.out.println("!!!============>value:" + variable.getName());
											
											vTN.setValue(variable.getName());
										}
										else {
											
											System.out.println("value:" + variable.getValue());
											
											vTN.setValue(variable.getValue());
										}
									}																		
								}
								else {
	
									System.out.println("valueB:" + eExpr);
									
									vTN.setValue(eExpr);
								}								
							}
						}						
						eVTN = eVTN.getNext();
					}
				}
				else if(this.isVariableReference(expr)) {
					Widget variable = null;
					if(this.isRootReference(expr)) {
						variable = this.findRootWidget(expr);
					}
					else {
						variable = this.findWidget(expr, action);
					}
					if(variable != null) {
						vTN.setValue(variable.getValue());
					}
				}
				vTN = vTN.getNext();
			}			
		}		
		if(action.getParams() != null) {
			Object value;
			ValueNode vTN = action.getParams().getTail();
			while(vTN != null) {
				String name = vTN.getKey();
				// Only keys accepted by Request.isReservedKey are copied into request fields.
				if(Request.isReservedKey(name)) {
					String expr = vTN.getText();				
					value = vTN.getValue();				
					TreeNode tN = null;
					// A "$" param is resolved to a widget: its data source and value are both
					// taken, and a String value also replaces expr, so e.g. a url param can name a
					// widget whose value holds the URL.
					if(this.isVariableReference(expr)) {
						Widget variable = null;
						if(this.isRootReference(expr)) {
							variable = this.findRootWidget(expr);
						}
						else {
							variable = this.findWidget(expr, action);
						}						
						if(variable != null) {
							tN = variable.getDataSource();
							value = variable.getValue();							
							if(variable.getValue() instanceof String) {
								expr = (String) variable.getValue();
							}
						}						
					}
					// At least one of expr, data source or value must be present for the field to
					// be set.
					if(name != null && (expr != null || tN != null || value != null)) {
						if(name.equals("url")) {
							request.setUrl(expr);
						}
						else if(name.equals("protocol")) {
							request.setProtocol(expr);
						}
						else if(name.equals("dataType")) {							
							request.setDataType(expr);
						}
						else if(name.equals("dataTypeParams")) {
							request.setDataName(expr);
						}
						else if(name.equals("cache")) {
							request.setCached(StringUtil.isTrue(expr));
						}
						else if(name.equals("cacheKey")) {
							request.setCacheKey(expr);
						}
						else if(name.equals("data")) {
							// The data source tree is sent in preference to the widget's plain
							// value.
							if(tN != null) {
								request.setContent(tN);
							}
							else {
								request.setContent(value);								
							}
						}
					}
				}
				vTN = vTN.getNext();
			}
		}	
		
		// A custom cache key takes precedence over the URL built from the request.
		if(request.isCached()) {
			
			String cacheKey = request.buildUrl();
			if(request.getCacheKey() != null) {
				cacheKey = request.getCacheKey();
			}			
			
			// A cache hit turns the request into a read from the app store under that key, and
			// clears its parameters.
			if(host.getCurrentScene().getStore().contains(cacheKey)) {
				
				// serve the request from the app store
				request.setProtocol("appStore");
				request.setUrl(cacheKey);
				if(request.getParameters() != null) {
					request.getParameters().clear();
				}			
			}
			else {
				
				// store the response once it arrives
				EventAction storeAction = new EventAction("onDataReceived");
				storeAction.setFunctionName("store");
				storeAction.addParam("cacheKey", cacheKey);
				storeAction.addParam("cacheExpire", request.getExpiration());
				storeAction.addParam("src", "$this");				
				request.addActionAt("onDataReceived", storeAction, true);
			}			
		}
		
		// the caller's children ("x = ..." binds, "[event]:" actions) listen on the request
		request.setActions(action.getChildren());
		// Queued only after every field and parameter has been bound.
		TaskRunner.INSTANCE.enqueue(request);
	}
	
	/**
	 * Positional order is view, transition, dialog, bgOpacity; opacity stays -1 when no bgOpacity
	 * is given.
	 */
	private void processShowAction(EventAction action) {
		String viewName = (action.getParam("view") == null ? null : action.getParam("view").getText());
		String transitionName = (action.getParam("transition") == null ? null : action.getParam("transition").getText());
		String isDialog = (action.getParam("dialog") == null ? null : action.getParam("dialog").getText());
		String bgOpacity = (action.getParam("bgOpacity") == null ? null : action.getParam("bgOpacity").getText());
		if(viewName == null) {
			viewName = (action.getArgument(0) == null ? null : action.getArgument(0).getText());
		}
		if(viewName == null) {
			return;
		}
		Widget inView;
		Transition transition = null;
		if(transitionName == null) {
			transitionName = (action.getArgument(1) == null ? null : action.getArgument(1).getText());
		}
		if(isDialog == null) {
			isDialog = (action.getArgument(2) == null ? null : action.getArgument(2).getText());
		}
		boolean dialog = StringUtil.isTrue(isDialog);
		if(bgOpacity == null) {
			bgOpacity = (action.getArgument(3) == null ? null : action.getArgument(3).getText());
		}
		int opacity = -1;
		if(bgOpacity != null) {
			opacity = StringUtil.parseIntOrNegative(bgOpacity);
		}
		// A name that is a scene item (a "$root" reference reduced to its last name) is shown
		// through the host; any other name is treated as a nested widget and simply made visible.
		if(this.host.getCurrentScene() != null 
				&& this.host.getCurrentScene().hasItem( (this.isRootReference(viewName) ? this.extractWidgetName(viewName) : viewName))
				) {
			inView = this.host.getCurrentScene().getItem((this.isRootReference(viewName) ? this.extractWidgetName(viewName) : viewName));			
			// Showing the view that is already current does nothing, and adds no history entry.
			if(inView != host.getCurrentView()) {
				String semanticView = viewName;
				if(viewName.indexOf("$root") == 0) {
					// 36 is the character code of '$', so "$root.$home" gives "home".
					semanticView = semanticView.substring(semanticView.lastIndexOf(36) + 1, semanticView.length());
				}				
				// record the view in the back history; a dialog is dismissed by hide, not by back
				if(!dialog && (currentNode == null || !semanticView.equals(currentNode.getValue()))
						&& !(semanticView.indexOf("loading") == 0)) {					
					if(rootNode == null) {
						rootNode = new DelimitedNode();
						rootNode.store(host.getCurrentScene().defaultKey);						
						currentNode = new DelimitedNode();
						currentNode.store(semanticView);
						currentNode.setParent(rootNode);						
						rootNode.setNext(currentNode);
					}
					else {
						DelimitedNode newNode = new DelimitedNode();
						newNode.store(semanticView);
						currentNode.setNext(newNode);
						newNode.setParent(currentNode);						
						currentNode = newNode;
					}
				}
				if(action.hasPayload()) {
					inView.setValue(action.getPayload());
				}
				if(transitionName != null) {
					// The transition runs from the current view to the new one.
					transition = createTransition(transitionName, host.getCurrentView(), inView);					
					host.showView(inView, transition, dialog, opacity);
				}
				else {
					host.showView(inView, null, dialog, opacity);
				}
			}
		}
		else {			
			Widget widget = null;
			if(this.isRootReference(viewName)) {
				 widget = this.findRootWidget(viewName);
			}
			else {
				 widget = this.findWidget(viewName, action);	
			}			
			if(widget != null) {
				// A widget that is already visible is left as is, and then gets no payload or
				// transition.
				if(!widget.isVisible()) {
					widget.setVisible(true);
					if(transitionName != null) {
						transition = createTransition(transitionName, null, widget);						
						host.setPendingTransition(transition);		            
					}
					if(action.hasPayload()) {
						widget.setValue(action.getPayload());
					}					
				}
			}			
		}		
	}
		
	/**
	 * Returns null while another transition is pending or when the name contains neither "slide"
	 * nor "fade". Slide names get an ImageOverlay with an alignment chosen per direction; a slide
	 * name other than these three keeps the default alignment.
	 */
	private Transition createTransition(String transitionName, Widget sourceW, Widget targetW) {		
		Transition transition = null;
		if(this.host.getPendingTransition() == null && transitionName != null) {
			if(transitionName.indexOf("slide") != -1) {
				transition = new ImageOverlay();
				transition.setBounds(sourceW, targetW);
				if(transitionName.equals("slideDown")) {
					((ImageOverlay) transition).setAlignment(3);
				}
				else if(transitionName.equals("slideUp")) {
					((ImageOverlay) transition).setAlignment(2);					
				}
				else if(transitionName.equals("slideRight")) {
					((ImageOverlay) transition).setAlignment(1);					
				}
			}
			else if(transitionName.indexOf("fade") != -1) {
				transition = new FadeEffect(500);
				transition.setBounds(sourceW, targetW);
			}
		}
		return transition;
	}

	/**
	 * Resolves paths such as "$root.$menu.$list": the first piece is a scene item, and each later
	 * piece is looked up by findByName in the last widget found. A piece that is not found is
	 * skipped, and the previous widget is kept. var must go on past "$root" by at least one
	 * character, or the substring throws.
	 */
	private Widget findRootWidget(String var) {
		if(var != null && var.indexOf("$root") == 0) {
			var = var.trim();
			Widget widget = null;			
			Widget parent = null;
			//remove $root
			String remainder = var.substring("$root".length() + 1, var.length());
			String[] pieces = null;
			if(remainder.indexOf(".") != -1) {
				pieces = StringUtil.split(remainder, ".");
			}
			else {
				pieces = new String[1];
				pieces[0] = remainder;
			}
			for(int i = 0; i < pieces.length; i++) {
				var = pieces[i];
				if(var != null) {
					if(var != null && var.length() != 0) {
						// Any piece containing '$' loses its first character, which is taken to be
						// that '$'.
						if(var.indexOf("$") != -1) {
							var = var.substring(1, var.length()).trim();
						}
						if(i == 0) {
							// no scene while one loads: events its widgets fire then find nothing
							widget = (host.getCurrentScene() == null ? null : host.getCurrentScene().getItem(var));
							parent = widget;
						}
						else {
							Widget newPar = null;
							if(var.equals("focused") && parent != null) {
								newPar = parent.findByName("focused");
							}
							else if(widget != null && parent == null) {
								newPar = widget.findByName(var);
							} else if(parent != null) {
								newPar = parent.findByName(var);
							}
							if(newPar != null) {
								parent = newPar;
							}							
						}						
					}					
				}				
			}
			return parent;
		}
		else {
			return null;
		}
	}
	
	/**
	 * True only for a non-blank string starting with "$root"; null or blank gives false.
	 */
	private static boolean isRootReference(String source) {
		if(source != null && source.trim().length() != 0) {
			if(source != null && source.indexOf("$root") == 0) {
				return true;
			}
			else {
				return false;
			}
		}
		return false;
	}

	/**
	 * e.g. "$root.$home" gives "home", and "$root.$form.x" gives "form" (the text between the last
	 * '$' and the '.' after it).
	 */
	private static String extractWidgetName(String var) {
		int dotIndex = var.lastIndexOf(".".charAt(0));
		int dollarIndex = var.lastIndexOf("$".charAt(0));
		if(dotIndex == -1 && dollarIndex == -1) {
			return var;
		}
		if(dotIndex > dollarIndex) {			
			var = var.substring(dollarIndex + 1, dotIndex);
		}
		else {
			var = var.substring(dollarIndex + 1);
		}
		return var;
	}
	
	private static boolean startsWithDate(String source) {
		if(source.indexOf("date") == 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * "date+7" gives an offset of 7 and "date" gives 0, i.e. the current day. The part after '+'
	 * must be a plain integer, or parseInt throws NumberFormatException.
	 */
	private static String resolveDateOffset(String dateOffsetExpr) {
		int offset = 0;
		String[] components;
		if(dateOffsetExpr.indexOf("+") > 0) {
			components = StringUtil.split(dateOffsetExpr, "+");
			if(components[1] != null) {
				offset = Integer.parseInt(components[1]);				
			}
		}		
		return DateHelper.formatDateAfterDays(offset);
	}
	
	private static boolean isVariableReference(String source) {
		if(source == null) {
			return false;
		}
		if(source.indexOf("$") == 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Turns a reference into an absolute "$root." path, using the found widget's getPath. Each
	 * piece is tried first as a scene item, then under the current view, and after that under the
	 * last widget found. The input is returned unchanged if nothing resolves, and null is returned
	 * if there is no current view or scene.
	 */
	public final String resolvePath(String v) {

		if(v != null && host.getCurrentView() != null && host.getCurrentScene() != null) {
			
			Widget root = host.getCurrentView();
			
			String var = v;
			StringBuffer path = new StringBuffer();
			path.append("$root");
			Widget widget = null;
			Widget parent = null;
			String key = null;
			// Only the first character is removed, on the assumption that it is the '$'.
			if(var.indexOf("$") != -1) {
				var = var.substring(1, var.length()).trim();
			}
			String[] pieces = null;
			if(var.indexOf(".") != -1) {
				pieces = StringUtil.split(var, ".");
			}
			else {
				pieces = new String[1];
				pieces[0] = var;
			}
			for(int i = 0; i < pieces.length; i++) {
				var = pieces[i];
				if(var.indexOf("$") != -1) {
					var = var.substring(1, var.length()).trim();					
				}

				Widget newPar = null;
				if(var.equals("focused") && parent != null) {
					newPar = parent.findByName("focused");
				}
				else if(host.getCurrentScene().hasItem(var)) {
					newPar = host.getCurrentScene().getItem(var);
				}
				else if(root != null
						&& parent == null) {
					newPar = root.findByName(var);
				} else if(parent != null) {
					newPar = parent.findByName(var);
				} else {
					key = var;				
				}
				if(newPar != null) {
					parent = newPar;
				}

			}
			if(parent != null) {
				path.append(".");
				path.append(parent.getPath());
				if(key != null) {
					path.append(".");
					path.append(key.trim());
				}
				return path.toString();
			}
			else {
				return v;
			}			
		}
		else {
			return null;
		}
	}
	
	/**
	 * Resolves a reference from the host's current view; "this" means the action's context when
	 * that context is a Widget. In a dotted path each piece is searched under the last widget
	 * found, and pieces that miss are skipped. Only the first character of the whole string is
	 * stripped, so later pieces reach findByName unchanged.
	 */
	private Widget findWidget(String v, EventAction action) {
		// "$root." paths name a scene view first
		if(isRootReference(v)) {
			return findRootWidget(v);
		}
		Widget root = host.getCurrentView();
		
		Widget r = null;
		String var = v;
		if(var == null) {		
			return null;
		}
		if(var.indexOf("$") != -1) {
			var = var.substring(1, var.length()).trim();
		}
		if(var.indexOf(".") != -1) {
			
			String[] pieces = StringUtil.split(var, ".");
			for(int i = 0; i < pieces.length; i++) {
				var = pieces[i];
				Widget newPar = null;
				if(var.equals("this") && action.getContext() instanceof Widget) {
					newPar = (Widget) action.getContext();
				}
				else if(var.equals("focused") && r != null) {
					newPar = r.findByName("focused");
				}
				else if(root != null
						&& r == null) {
					// Until a widget is found, each piece is searched from the current view.
					newPar = root.findByName(var);
				} else if(r != null) {
					newPar = r.findByName(var);					
				} 
				if(newPar != null) {
					r = newPar;
				}
			}			
		}
		else {	
			if(var.equals("this") && action.getContext() instanceof Widget) {
				r = (Widget) action.getContext();
			}
			else if(root != null) {
				r = root.findByName(var);	
			}			
		}
		
		return r;
	}
}
