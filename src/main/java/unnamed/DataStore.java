/*
 * Maps paths to records kept by a subclass-defined backing store, holding the per-path metadata in
 * the records table. put writes or overwrites the bytes, then stores a recordId node whose prev
 * link holds the expiration, and calls commit. get and remove resolve the record id from that node
 * first.
 */
package unnamed;

import java.util.Hashtable;

public abstract class DataStore {

	protected String key = null;

	// store metadata about various records and system properties
	protected Hashtable records = null;

	/**
	 * openStore runs inside this constructor, before any subclass field initializers have run.
	 */
	public DataStore(String name) {

		String prefix = name;

		// strip separators and keep only the end of the name, at most 17 characters
		prefix = StringUtil.replaceAll(prefix, "/", "");
		prefix = StringUtil.replaceAll(prefix, ":", "");
		prefix = StringUtil.replaceAll(prefix, ".", "");

		// A stripped name of 20 characters keeps only its last 17.
		int maxLength = 17;
		if (prefix.length() > maxLength) {
			prefix = prefix.substring(prefix.length() - maxLength, prefix.length());
		}

		key = prefix;

		openStore();
	}

	protected abstract boolean openStore();

	protected abstract boolean commit();

	public abstract void clear();

	protected abstract byte[] readRecord(String recordId);

	protected abstract String writeRecord(byte[] record);

	protected abstract boolean storeRecord(String recordId, byte[] record);

	protected abstract boolean deleteRecord(String recordId);

	public abstract boolean isReady();

	public final boolean contains(String path) {
		// records stays null until a put succeeds, unless a subclass fills it.
		if (records == null || records.size() == 0) {
			return false;
		}

		return records.containsKey(path);
	}

	public final byte[] get(String path) {
		if (contains(path)) {
			ValueNode node = (ValueNode) records.get(path);
			String recordId = node.getText();

			return readRecord(recordId);
		}

		return null;
	}

	public final void put(String path, long expireAt, byte[] data) {

		String recordId = null;

		if (contains(path)) {
			ValueNode node = (ValueNode) records.get(path);
			recordId = node.getText();
			node.getPrev().setText(String.valueOf(expireAt));

			// The return value is ignored, and the metadata below is rebuilt anyway.
			this.storeRecord(recordId, data);

		} else {
			recordId = writeRecord(data);
		}

		// If writeRecord fails, the metadata is left unchanged.
		if (recordId == null) {
			return;
		}

		// write metadata info to hashtable and write it
		if (records == null) {
			records = new Hashtable();
		}

		ValueNode record = new ValueNode("recordId", recordId);
		ValueNode expiration = new ValueNode("expiration", String.valueOf(expireAt));
		record.setPrev(expiration);
		expiration.setNext(record);

		records.put(path, record);

		commit();
	}

	public final void putPermanent(String path, byte[] data) {
		// Uses -1 as the expiration, the same value Transport.parseExpiry returns when there is no
		// expiry.
		this.put(path, -1, data);
	}

	public final void remove(String file) {
		if (!contains(file)) {
			return;
		}

		ValueNode node = (ValueNode) records.get(file);
		String recordId = node.getText();

		// The metadata is dropped only when the backing delete succeeds.
		if (deleteRecord(recordId)) {
			records.remove(file);
			commit();
		}
	}
}
