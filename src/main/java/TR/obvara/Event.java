/*
 * Base of all reported events: a name fixed at construction plus an optional data string.
 */
package TR.obvara;

import com.fenlania.helpers.JsonKey;

import java.io.Serializable;

/**
 * One thing to report to the server. Crash events are category 0, all others category 1.
 */
public class Event implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonKey("name")
	private final String name;
	@JsonKey("data")
	String data;

	public Event(String type) {
		this.name = type;
	}

	public String getName() {
		return name;
	}

	public int getCategory() {
		// Comparing from the literal means a null name falls to category 1 instead of throwing.
		return "crash".equals(name) ? 0 : 1;
	}

	public void setData(String data) {
		this.data = data;
	}
}
