package net.prinevo.bemobile.ui.core;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.DateUtil;
import unnamed.DelimitedNode;
import unnamed.EventAction;
import unnamed.FadeEffect;
import unnamed.ImageOverlay;
import unnamed.ImageResource2;
import unnamed.ItemPairRenderer;
import unnamed.Request;
import unnamed.StringUtil;
import unnamed.TaskRunner;
import unnamed.Transition;
import unnamed.TreeNode;
import unnamed.ValueNode;

public final class ActionInterpreter {

	private TreeNode currentNode = null; 
	private TreeNode rootNode = null;
	private UIManager host;
	private BeMobile mobile;
	
	public ActionInterpreter(BeMobile mobile, UIManager host) {
		this.mobile = mobile;
		this.host = host;
	}

	/**
	 * Runs a linked chain of actions in order. Each type reads named parameters first and falls
	 * back to positional arguments. Always returns true; exit and scene changes return early and
	 * skip the remaining actions and owner notifications.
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
			if(action.getType().equals("show")) {
				processShowAction(action);
			}
			else if(action.getType().equals("hide")) {
				
				String view = (action.getParam("view") == null ? null : action.getParam("view").getText());
				if(view == null) {
					view = (action.getArgument(0) == null ? null : action.getArgument(0).getText());
				}
				target = null;
				if(view == null) {
					target = host.getRoot();
				}
				else {
					target = findWidget(view, action);
				}
				
				if(target != null) {

					// The root view is hidden through the host so it can update its own state; any
					// other widget is simply made invisible.
					if(host.isRoot(target)) {
						host.hideRoot(target);
					}
					else {						
						target.setVisible(false);
					}
					
					if(action.hasPayload()) {
						target.setData(action.getPayload());
					}		
				}
			}
			else if(action.getType().equals("switch")) {
				
				String outView = (action.getParam("outView") == null ? null : action.getParam("outView").getText());
				String inView2 = (action.getParam("inView") == null ? null : action.getParam("inView").getText());
				String transitionName = (action.getParam("transition") == null ? null : action.getParam("transition").getText());
				if(outView == null) {
					outView = (action.getArgument(0) == null ? null : action.getArgument(0).getText());
				}
				if(outView != null) {
					if(inView2 == null) {
						inView2 = (action.getArgument(1) == null ? null : action.getArgument(1).getText());
					}
					if(inView2 != null) {
						if(transitionName == null) {
							transitionName = (action.getArgument(2) == null ? null : action.getArgument(2).getText());
						}						
						target = findWidget(outView, action);
						// The incoming view is looked up only when the outgoing one exists.
						inView = (target == null ? null : findWidget(inView2, action));
						if(target != null && inView != null) {
							target.setVisible(false);
							inView.setVisible(true);
							if(transitionName != null) {
								Transition transition = createTransition(transitionName, target, inView);
								host.startTransition(transition);
							}
							if(action.hasPayload()) {
								inView.setData(action.getPayload());
							}
						}
					}
				}
			}
			else if(action.getType().equals("bind")) {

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
										
					if(src.indexOf("$this") == 0 && action.getOwner() instanceof Request) {
						value = ((Request) action.getOwner()).getResponse();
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
								
								// The field name is taken from two characters past the last '.',
								// skipping the '$' that prefixes each segment; e.g.
								// "$root.$list.$item" gives "item". If the name equals the found
								// widget's own name, the widget's data is read; otherwise the tail
								// names a property.
								String fieldName = src.substring(src.lastIndexOf(".".toCharArray()[0]) + 2);
								
								if(src.indexOf(".") == -1) {
									value = node.getData();
								}
								else {
									if(fieldName.equals(node.getName())) {
										value = node.getData();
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
					
					if(value != null && dest.indexOf("$") == 0) {
						node = null;
						
						if(isRootReference(dest)) {
							node = findRootWidget(dest);
						}
						else {
							node = findWidget(dest, action);
						}
						
						if(node != null) {
							// Same rule as for the source: a tail matching the widget's name
							// writes its data, any other tail is set as a string property, so a
							// non-string value would fail the cast.
							String fieldName = dest.substring(dest.lastIndexOf(".".toCharArray()[0]) + 2);
							if(dest.indexOf(".") == -1) {
								node.setData(value);
							}
							else {
								if(fieldName.equals(node.getName())) {
									node.setData(value);
								}
								else {
									String widgetField = dest.substring(dest.lastIndexOf(".".toCharArray()[0]) + 1, dest.length());
									node.setProperty(widgetField, (String) value);
								}
							}
						}
					}

				}
			}
			else if(action.getType().equals("reset")) {
				// reset actions are ignored
			}
			else if(action.getType().equals("exit")) {
				
				if(host.getScene() != null) {

					// if the current scene is not the default, go back to the default scene
					if(!host.getScene().getKey().equals(this.mobile.getDefaultKey())) {
						
						// Leaving a non-default scene returns to the default scene instead of
						// closing the application.
						MiniApp defaultScene = new MiniApp(host, this.mobile.getDefaultKey());
						host.loadMiniApp(defaultScene);
						
						return true;
					}
					else {
						host.setState(1);
						host.getScene().close();						
					}
				}
				mobile.destroyImpl();
				return true;
			}
			else if(action.getType().equals("store")) {
				
				// With no cacheKey parameter the owner is cast to Request to build the key, so a
				// store action without one must be owned by a Request.
				String cacheKey = (action.getParam("cacheKey") == null ? ((Request) action.getOwner()).buildUrl() : action.getParam("cacheKey").getText());
				String src = (action.getParam("src") == null ? null : action.getParam("src").getText());
				String expCache = (action.getParam("cacheExpire") == null ? null : action.getParam("cacheExpire").getText());
				Object value = null;
				Widget node = null;
				
				if(cacheKey != null && src != null) {
					if(src.indexOf("$this") == 0 && action.getOwner() instanceof Request) {
						value = ((Request) action.getOwner()).getResponse();
					}
					else {
						if(src.indexOf("$") == 0) {
							node = findWidget(src, action);
							if(node != null) {
								if(src.indexOf(".") == -1) {
									value = node.getData();
								}
								else {
									// Tests whether the segment after the last '.' is the found
									// widget's name, which here means reading its data rather than
									// a named field.
									if(src.lastIndexOf(".".toCharArray()[0]) == src.indexOf(node.getName()) - 1) {
										value = node.getData();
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
					if(value != null) {
						TreeNode cacheNode = null;
						if(value instanceof TreeNode) {
							cacheNode = (TreeNode) value;
						}
						else if(value instanceof Image) {
							cacheNode = new ImageResource2(cacheKey);
							cacheNode.setValue(value);
						}
						else if(value instanceof String) {
							cacheNode = new DelimitedNode(cacheKey, (String) value);
						}
						else {
							break actionBlock;
						}
						// Storing goes through the normal request queue with the "appStore"
						// protocol instead of writing the store directly, so the write happens
						// asynchronously.
						Request rH2 = new Request("tempStoreRequest");
						rH2.setUrl(cacheKey);
						rH2.setProtocol("appStore");
						rH2.setDataType(cacheNode.getDataType());
						rH2.setData(cacheNode);
						rH2.setCacheExpire(expCache);
						this.bindAndSend(action, rH2);
					}					
				}
								
			}
			else if(action.getType().equals("load")) {
				System.out.println("!!!!processLoadAction");
			}			
			else if(action.getType().equals("back")) {
				
				if(host.getPreviousView() != null) {
					// A back action is rewritten in place into a show action for the parent in the
					// history, so the same EventAction object is changed for any later run.
					action.setType("show");
					
					if(currentNode != null) {
						if(currentNode.getParent() != null) {
							action.setParam("view", "$root.$" + currentNode.getParent().getValue());
							if(currentNode != null) {
								currentNode = currentNode.getParent();
								if(currentNode != null) {
									// Detaching the child drops the forward entry so the history
									// only holds the path to the current view.
									currentNode.setChild((TreeNode) null);
								}
							}
						}
					}
					else {
						// With no recorded history, fall back to the host's previous view.
						action.setParam("view", "$root.$" + host.getPreviousView().getName());
					}
					this.processShowAction(action);
				}
				
			}
			else if(action.getType().equals("install")) {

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
						if(adfWidget == null || !(adfWidget.getData() instanceof String)) {
							System.out.println("ActionInterpreter.processInstallAction - unable to find widget (1)");
							break actionBlock;
						}
						adfResourcePath = (String) adfWidget.getData();
					}
					MiniApp ninp = new MiniApp(host, adfResourcePath);
					ninp.install(adfResourcePath);
				}
								
			}
			else if(action.getType().equals("uninstall")) {
				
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
						if(adfWidget == null || !(adfWidget.getData() instanceof String)) {
							System.out.println("ActionInterpreter.processInstallAction - unable to find widget (1)");
							break actionBlock;
						}
						adfResourcePath = (String) adfWidget.getData();
					}					
					MiniApp ninp = new MiniApp(host, adfResourcePath);
					ninp.uninstall();
				}
								
			}
			else if(action.getType().equals("request")) {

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
				
				if(url != null && protocol != null && dataType != null) {
										
					Request request = new Request(url, url, protocol, dataType);

					this.bindAndSend(action, request);
				}				
				
			}
			else if(action.getType().equals("miniApp")) {
				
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
						if(adfWidget == null || !(adfWidget.getData() instanceof String)) {
							System.out.println("ActionInterpreter.processLoadMiniAppAction - unable to find widget (1)");
							break actionBlock;	
						}
						adfResourcePath = (String) adfWidget.getData();
					}					
					MiniApp mP = new MiniApp(host, adfResourcePath);
					
					host.loadMiniApp(mP);
				}
								
			}	
			
			
			else if(action.getType().equals("defaultMiniApp")) {
				
				MiniApp mP = new MiniApp(UIManager.INSTANCE, mobile.getDefaultKey());
					
				host.loadMiniApp(mP);
				
			}	
			
			
			else if(action.getType().equals("sysout")) {
				this.processSysoutAction(action);
			}	
			else {
				// Any unrecognised type is treated as a named function of the current scene; a
				// copy is sent so the scene's template request is never changed by binding.
				if(host.getScene().hasFunction(action.getType())) {
									
					String functionName = action.getType();
					
					Request result = null;
					MiniApp scene = host.getScene();	
					
					Request request = scene.getFunction(functionName);
					if(request != null) {
						result = request.copy();
					}
					
					this.bindAndSend(action, result);
				}
			}
			
			// Owners are notified only after the whole chain has run, in the order the actions
			// appeared, so owners see the final state.
			if(action.notifiesOwner()) {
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
				if(action.getOwner() != null) {
					action.getOwner().actionExecuted(action);
				}
			}
		}
		return success;
	}

	private static void processSysoutAction(EventAction action) {
		if(action.getParams() != null) {
			ValueNode p3 = action.getParams().getFirst();
			while(p3 != null) {
				System.out.println("ActionInterpreter.processSysoutAction(); " + p3.getName() + ", " + p3.getText());
				p3 = p3.getNext();
			}						
		}
		else {
			System.out.println("ActionInterpreter.processSysoutAction(); no parameters exist");
		}
	}
	
	
	/**
	 * Binds action values into a request and queues it. The first pass fills the request's own
	 * parameters: date expressions, values copied from same-named action parameters, and widget
	 * references. The second pass copies bindable action parameters onto request fields.
	 */
	private void bindAndSend(EventAction action, Request request) {
		
		if(action == null || request == null) {
			return;
		}
		
		if(action.hasPayload()) {
			request.setData(action.getPayload());
		}
		if(request.getParams() != null) {
			ValueNode vTN = request.getParams().getFirst();
			while(vTN != null) {
				String name = vTN.getName();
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
						// An unresolved date expression becomes empty rather than leaving the raw
						// expression.
						vTN.setValue("");
					}					
				}
				else if(expr == null && action.getParams() != null) {
					ValueNode eVTN = action.getParams().getFirst();
					while(eVTN != null) {
						String eName = eVTN.getName();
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
									// A trailing ".id" binds the widget's id instead of its data;
									// the widget path is the text before it, and the index must be
									// above zero so a leading ".id" is not matched.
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
											
											System.out.println("!!!============>value:" + variable.getId());
											
											vTN.setValue(variable.getId());
										}
										else {
											
											System.out.println("value:" + variable.getData());
											
											vTN.setValue(variable.getData());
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
						vTN.setValue(variable.getData());
					}
				}
				vTN = vTN.getNext();
			}			
		}		
		if(action.getParams() != null) {
			Object value;
			ValueNode vTN = action.getParams().getFirst();
			while(vTN != null) {
				String name = vTN.getName();
				if(Request.isBindableParam(name)) {
					String expr = vTN.getText();				
					value = vTN.getValue();				
					TreeNode tN = null;
					if(this.isVariableReference(expr)) {
						Widget variable = null;
						if(this.isRootReference(expr)) {
							variable = this.findRootWidget(expr);
						}
						else {
							variable = this.findWidget(expr, action);
						}						
						if(variable != null) {
							tN = variable.getDataNode();
							value = variable.getData();							
							if(variable.getData() instanceof String) {
								expr = (String) variable.getData();
							}
						}						
					}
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
							request.setDataTypeParams(expr);
						}
						else if(name.equals("cache")) {
							request.setUsesCache(StringUtil.parseBoolean(expr));
						}
						else if(name.equals("cacheKey")) {
							request.setCacheKey(expr);
						}
						else if(name.equals("data")) {
							if(tN != null) {
								request.setData(tN);
							}
							else {
								request.setData(value);								
							}
						}
					}
				}
				vTN = vTN.getNext();
			}
		}	
		
		// An explicit cache key overrides the key built from the URL.
		if(request.usesCache()) {
			
			String cacheKey = request.buildUrl();
			if(request.getCacheKey() != null) {
				cacheKey = request.getCacheKey();
			}			
			
			// A cache hit redirects the request to the app store and clears its parameters so they
			// are not sent; a miss adds a store action that saves the response under the same key
			// when data arrives.
			if(host.getScene().getStore().contains(cacheKey)) {
				
				// serve the request from the app store
				request.setProtocol("appStore");
				request.setUrl(cacheKey);
				if(request.getParams() != null) {
					request.getParams().clear();
				}			
			}
			else {
				
				// store the response once it arrives
				EventAction eA = null;				
				eA = new EventAction("onDataReceived");
				eA.setType("store");
				eA.setParam("cacheKey", cacheKey);
				eA.setParam("cacheExpire", request.getCacheExpire());
				eA.setParam("src", "$this");				
				request.addEventAction("onDataReceived", eA, true);
			}			
		}
		
		TaskRunner.INSTANCE.enqueue(request);
	}
	
	/**
	 * Shows a scene view with an optional transition, dialog flag and background opacity, or
	 * otherwise makes a widget visible. Opacity stays -1 when not given.
	 */
	private void processShowAction(EventAction action) {
		String view2 = (action.getParam("view") == null ? null : action.getParam("view").getText());
		String transitionName = (action.getParam("transition") == null ? null : action.getParam("transition").getText());
		String isDialog = (action.getParam("dialog") == null ? null : action.getParam("dialog").getText());
		String bgOpacity = (action.getParam("bgOpacity") == null ? null : action.getParam("bgOpacity").getText());
		if(view2 == null) {
			view2 = (action.getArgument(0) == null ? null : action.getArgument(0).getText());
		}
		if(view2 == null) {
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
		boolean b = StringUtil.parseBoolean(isDialog);
		if(bgOpacity == null) {
			bgOpacity = (action.getArgument(3) == null ? null : action.getArgument(3).getText());
		}
		int opcaity = -1;
		if(bgOpacity != null) {
			opcaity = StringUtil.parseInt(bgOpacity);
		}
		if(this.host.getScene() != null 
				&& this.host.getScene().hasView( (this.isRootReference(view2) ? this.extractWidgetName(view2) : view2))
				) {
			inView = this.host.getScene().getView((this.isRootReference(view2) ? this.extractWidgetName(view2) : view2));			
			if(inView != host.getRoot()) {
				String semantivView = view2;
				if(view2.indexOf("$root") == 0) {
					// 36 is the character code of '$', so this keeps the text after the last '$'
					// as the history name.
					semantivView = semantivView.substring(semantivView.lastIndexOf(36) + 1, semantivView.length());
				}				
				// record the view in the back history
				if((currentNode == null || !semantivView.equals(currentNode.getValue()))
						&& !(semantivView.indexOf("loading") == 0)) {					
					if(rootNode == null) {
						rootNode = new DelimitedNode();
						rootNode.setValue((Object) host.getScene().defaultKey);						
						currentNode = new DelimitedNode();
						currentNode.setValue((Object) semantivView);
						currentNode.setParent(rootNode);						
						rootNode.setChild(currentNode);
					}
					else {
						DelimitedNode newNode = new DelimitedNode();
						newNode.setValue((Object) semantivView);
						currentNode.setChild(newNode);
						newNode.setParent(currentNode);						
						currentNode = newNode;
					}
				}
				if(action.hasPayload()) {
					inView.setData(action.getPayload());
				}
				if(transitionName != null) {
					transition = createTransition(transitionName, host.getRoot(), inView);					
					host.showView(inView, transition, b, opcaity);
				}
				else {
					host.showView(inView, null, b, opcaity);
				}
			}
		}
		else {			
			Widget widget = null;
			if(this.isRootReference(view2)) {
				 widget = this.findRootWidget(view2);
			}
			else {
				 widget = this.findWidget(view2, action);	
			}			
			if(widget != null) {
				if(!widget.isVisible()) {
					widget.setVisible(true);
					if(transitionName != null) {
						transition = createTransition(transitionName, null, widget);						
						host.startTransition(transition);		            
					}
					if(action.hasPayload()) {
						widget.setData(action.getPayload());
					}					
				}
			}			
		}		
	}
		
	private Transition createTransition(String transitionName, Widget sourceW, Widget targetW) {		
		Transition transition = null;
		// No new transition is created while the host already runs one, so callers may receive
		// null.
		if(this.host.getTransition() == null && transitionName != null) {
			if(transitionName.indexOf("slide") != -1) {
				transition = new ImageOverlay();
				((ItemPairRenderer) transition).setWidgets(sourceW, targetW);
				if(transitionName.equals("slideDown")) {
					((ImageOverlay) transition).setDirection(3);
				}
				else if(transitionName.equals("slideUp")) {
					((ImageOverlay) transition).setDirection(2);					
				}
				else if(transitionName.equals("slideRight")) {
					((ImageOverlay) transition).setDirection(1);					
				}
			}
			else if(transitionName.indexOf("fade") != -1) {
				transition = new FadeEffect(500);
				((ItemPairRenderer) transition).setWidgets(sourceW, targetW);
			}
		}
		return transition;
	}

	/**
	 * Resolves "$root.$view.$child..." from a scene view. Segments that match no child are
	 * skipped, leaving the last found widget; the result is null only when the first view is
	 * missing.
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
						if(var.indexOf("$") != -1) {
							var = var.substring(1, var.length()).trim();
						}
						if(i == 0) {
							widget = host.getScene().getView(var);
							parent = widget;
						}
						else {
							Widget newPar = null;
							if(var.equals("focused") && parent != null) {
								newPar = parent.getChild("focused");
							}
							else if(widget != null && parent == null) {
								newPar = widget.findDescendant(var);
							} else if(parent != null) {
								newPar = parent.getChild(var);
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
	 * Returns the name after the last '$', cut at a later '.'; e.g. "$root.$home" gives "home",
	 * and "$a.b" gives "a".
	 */
	private static String extractWidgetName(String var) {
		int dotIndex = var.lastIndexOf(".".charAt(0));
		int parenIndex = var.lastIndexOf("$".charAt(0));
		if(dotIndex == -1 && parenIndex == -1) {
			return var;
		}
		if(dotIndex > parenIndex) {			
			int last = dotIndex;
			var = var.substring(parenIndex + 1, last);
		}
		else {
			int first = parenIndex;			
			var = var.substring(first + 1);
		}
		return var;
	}
	
	private static boolean startsWithDate(String sourceF) {
		if(sourceF.indexOf("date") == 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * "date+3" yields the date offset by 3; no '+' means offset 0. A non-numeric offset throws
	 * NumberFormatException.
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
		return DateUtil.formatDate(offset);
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
	 * Builds a "$root." path from a reference by walking scene views and widget children; a final
	 * segment that resolves to nothing is appended as a key. Returns the input unchanged when
	 * nothing resolves, and null when there is no root.
	 */
	public final String resolvePath(String v) {

		if(v != null && host.getRoot() != null) {
			
			Widget root = host.getRoot();
			
			String var = v;
			StringBuffer path = new StringBuffer();
			path.append("$root");
			Widget widget = null;
			Widget parent = null;
			String key = null;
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
					newPar = parent.getChild("focused");
				}
				else if(host.getScene().hasView(var)) {
					newPar = host.getScene().getView(var);
				}
				else if(root != null
						&& parent == null) {
					newPar = root.findDescendant(var);
				} else if(parent != null) {
					newPar = parent.getChild(var);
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
	 * Resolves a reference against the current root. "this" means the owning widget; unknown
	 * segments are skipped, so a partly wrong path may return an ancestor. Only the first '$' is
	 * removed before splitting.
	 */
	private Widget findWidget(String v, EventAction action) {
		Widget root = host.getRoot();
		EventAction e = action;
		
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
				if(var.equals("this") && e.getOwner() instanceof Widget) {
					newPar = (Widget) e.getOwner();
				}
				else if(var.equals("focused") && r != null) {
					newPar = r.getChild("focused");
				}
				else if(root != null
						&& r == null) {
					newPar = root.findDescendant(var);
				} else if(r != null) {
					newPar = r.getChild(var);					
				} 
				if(newPar != null) {
					r = newPar;
				}
			}			
		}
		else {	
			if(var.equals("this") && e.getOwner() instanceof Widget) {
				r = (Widget) e.getOwner();
			}
			else if(root != null) {
				r = root.findDescendant(var);	
			}			
		}
		
		return r;
	}
}
