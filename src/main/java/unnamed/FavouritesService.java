/*
 * Keeps a per-user list of IDs in the current scene's DataStore and answers check, add, remove and
 * get requests against it. open must run first: it records the params, takes the action from
 * "method" and builds the store key from the "user" param alone. send ignores its data, loads the
 * stored comma-delimited list and hands it to updateSchedule. updateSchedule replies through the
 * callback's onData or onClose and, on most paths, ends with onReset.
 */
package unnamed;

import net.prinevo.bemobile.ui.core.UIManager;

public final class FavouritesService extends Transport {

	private ParamList params = null;
	private String action = null;
	private DataStore dataStore = null;
	private String storeKey = null;

	public FavouritesService(DataListener listener) {
		super(listener);
	}

	@Override
	public final String getProtocol() {
		return "favouritesService";
	}

	@Override
	public final boolean open(String uri, ParamList params) {
		this.params = params;

		// Without a "method" param the request is refused and action and storeKey stay unset; when
		// it is present a "user" param must be too, since its text is read directly.
		if (this.params.findParam("method") != null) {
			this.action = this.params.findParam("method").getText();
			ParamList keyParams = new ParamList();
			keyParams.addParam(new ValueNode("user", this.params.findParam("user").getText()));
			storeKey = buildQuery(keyParams);

			return true;

		}

		return false;
	}

	@Override
	public final boolean send(byte[] data) {

		// The store is fetched on each send, from whichever scene is current then.
		dataStore = UIManager.instance.getCurrentScene().getStore();
		if (storeKey != null && dataStore != null) {

			System.out.println("Looking up: " + storeKey);
			if (dataStore.contains(storeKey)) {
				System.out.println("Found: " + storeKey);
				byte[] scheduleData = dataStore.get(storeKey);
				if (scheduleData != null) {
					DelimitedNode schedule = new DelimitedNode();
					schedule.setDelimiter(",");
					schedule.save(getProtocol(), scheduleData);

					updateSchedule(schedule);
				} else {
					updateSchedule(null);
				}
			} else {
				updateSchedule(null);
			}

			// A missing key or a null value still counts as success; updateSchedule gets null and
			// treats it as an empty list.
			return true;
		}

		fail("unable to locate DataStore");
		return false;
	}

	@Override
	public final boolean sendEmpty() {
		return send(null);
	}

	@Override
	public final void close() {

	}

	private void updateSchedule(DelimitedNode schedule) {
		// When the ID is found, check returns before the onReset call at the end.
		if (this.action.equalsIgnoreCase("check")) {
			boolean found = false;
			TreeNode head = schedule;
			while (head != null) {
				if (head.getValue().equals(this.params.findParam("ID").getText())) {
					found = true;
					break;
				}
				head = head.getParent();
			}
			if (found) {
				callback.onData("In schedule".getBytes());
				return;
			} else {
				callback.onData("Add to schedule".getBytes());
			}
		} else if (this.action.equalsIgnoreCase("add")) {
			DelimitedNode tmp = new DelimitedNode();
			tmp.store(this.params.findParam("ID").getText());
			TreeNode head = schedule, previous = null;
			while (head != null) {
				if (head.getValue().equals(this.params.findParam("ID").getText())) {
					callback.onData("Already exists".getBytes());
					return;
				}
				previous = head;
				head = head.getParent();
			}
			// The new ID is linked after the last node walked, so it lands at the end; with no
			// stored list it becomes the whole list.
			if (previous != null) {
				previous.setParent(tmp);
				tmp.setNext(previous);
			} else {
				schedule = tmp;
			}
			// For stored "3,5" and ID 7, the saved list holds 3, 5 and 7 in that order.
			this.storeSchedule(schedule.load(getProtocol()));
			callback.onData("Added.".getBytes());

		} else if (this.action.equalsIgnoreCase("remove")) {

			System.out.println("Remove: " + this.params.findParam("ID").getText());

			DelimitedNode result = null, tail = null;

			// With no stored list nothing is left, so the request ends as for an emptied list.
			if (schedule != null)
				schedule.dump();

			// Nodes whose value differs from ID are copied into a new chain in their old order;
			// every matching node, duplicates included, is dropped.
			TreeNode head = schedule;
			while (head != null) {
				if (!head.getValue().equals(this.params.findParam("ID").getText())) {
					DelimitedNode tmp = new DelimitedNode();
					tmp.copyFrom((DelimitedNode) head);
					if (result == null) {
						tail = tmp;
						result = tail;
					} else {
						tail.setParent(tmp);
						tmp.setNext(tail);
						tail = tmp;
					}
				}

				head = head.getParent();
			}

			// The old entry is deleted first, so when nothing remains the key stays absent and a
			// later get replies as empty.
			this.dataStore.remove(this.storeKey);
			if (result != null) {
				result.dump();
				result.setDelimiter(",");
				storeSchedule(result.load(getProtocol()));
				DataItem items = buildItems(result);
				if (items != null) {
					this.callback.onData(items.load(this.getProtocol()));
				} else {
					error = new Exception("Your schedule list is currently empty");
					if (this.callback != null)
						this.callback.onClose();
				}
			} else {
				error = new Exception("Your schedule list is currently empty");
				if (this.callback != null)
					this.callback.onClose();
			}
		} else if (this.action.equalsIgnoreCase("get")) {

			if (schedule != null) {
				DataItem items = buildItems(schedule);

				if (items != null) {
					this.callback.onData(items.load(getProtocol()));
				} else {
					error = new Exception("Your schedule list is currently empty");
					if (this.callback != null)
						this.callback.onClose();
				}

			} else {
				error = new Exception("Your schedule list is currently empty");
				if (this.callback != null)
					this.callback.onClose();
			}

		}

		this.callback.onReset();
	}

	private void storeSchedule(byte[] schedule) {
		System.out.println("Storing key: " + storeKey);
		this.dataStore.put(this.storeKey, -1L, schedule);
	}

	/**
	 * Each ID is read as a record of the requested "type"; IDs whose record is missing or
	 * unreadable are skipped, and null comes back only when none load.
	 */
	private DataItem buildItems(TreeNode schedule) {
		DataItem result = null, tail = null;
		TreeNode head = schedule;
		SpoonfedService service = new SpoonfedService(null);
		while (head != null) {
			System.out.println("Item !" + head.getValue() + "!");
			DataItem item = new DataItem();
			byte[] data = service.readRecord(this.params.findParam("type").getText(), head.getValue().toString().trim(), true);
			if (data != null && item.readBinary("favouritesService", data)) {
				if (result == null) {
					result = item;
					tail = result.lastItem;
				} else {
					tail.setParent(item);
					item.setNext(tail);
					tail = item.lastItem;

				}
			}
			head = head.getParent();
		}
		return result;
	}
}
