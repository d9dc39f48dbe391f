/*
 * Ordered, compared and hashed by key alone; a null key sorts as the empty string and hashes to 0,
 * while equals still tells a null key from an empty one.
 */
package jalvazo.app.debug;

// a row of the properties table: equal rows have the same key.
public class PropElement implements Comparable<PropElement> {

	private String key;

	private String value;

	public String getKey() {
		return this.key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int compareTo(PropElement other) {
		String key1 = this.key == null ? "" : this.key;
		// A null other compares as an empty key instead of throwing.
		String key2 = other == null || other.key == null ? "" : other.key;
		return key1.compareTo(key2);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PropElement)) {
			return false;
		}

		String key2 = ((PropElement) obj).key;
		return this.key == null ? key2 == null : this.key.equals(key2);
	}

	@Override
	public int hashCode() {
		return this.key == null ? 0 : this.key.hashCode();
	}
}
