package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

/**
 * Filters record store records either by a parameter list, through DataItem.matches, or by the
 * record's leading UTF string compared case-insensitively with a name.
 */
final class RecordMatcher implements RecordFilter {

	private ParamList params = null;
	private String name = null;

	public RecordMatcher(SpoonfedService service, ParamList params) {
		this.params = params;
	}

	public RecordMatcher(SpoonfedService service, String name) {
		this.name = name;
	}

	public final boolean matches(byte[] record) {
		try {
			if (this.params != null) {
				return DataItem.matches(record, this.params);
            }
			ByteArrayInputStream bios = new ByteArrayInputStream(record);
			DataInputStream dios = new DataInputStream(bios);

			String type = dios.readUTF();
			bios.close();
			dios.close();

			if (type.toLowerCase().equalsIgnoreCase(this.name)) {
				return true;
			}
		} catch (IOException e) {
		}
		// A read failure, such as a record too short for its UTF length prefix, also ends here as
		// no match.
		return false;
	}
}
