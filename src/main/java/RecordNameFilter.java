/*
 * Selects RMS records whose data begins with a modified-UTF-8 string equal to the key given at
 * construction. If a record is too short or malformed to yield that string, the name stays null
 * and the record does not match.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

final class RecordNameFilter implements RecordFilter {
	private String key = null;

	RecordNameFilter(final String key) {
		this.key = key;
	}

	public final boolean matches(final byte[] candidate) {
		String name = null;
		final ByteArrayInputStream bais = new ByteArrayInputStream(candidate);
		final DataInputStream dis = new DataInputStream(bais);
		try {
			name = dis.readUTF();
		} catch (IOException e) {
		}
		if (name != null && name.equals(key)) {
			return true;
		}
		return false;
	}
}
