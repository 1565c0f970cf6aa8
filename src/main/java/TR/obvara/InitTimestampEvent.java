/*
 * An Event subclass for the init_timestamp type that adds no fields.
 */
package TR.obvara;

@SuppressWarnings("WeakerAccess")
public class InitTimestampEvent extends Event {
	//region constructors
	public InitTimestampEvent(String type) {
		super(type);
	}
	//endregion
}
