/*
 * Every instance carries the fixed name "survey_error", so its category is always 1.
 */
package TR.obvara;

import com.fenlania.helpers.JsonKey;

/**
 * A survey that failed to load a page, or that left the survey host after handing out an
 * identifier.
 */
public class SurveyErrorEvent extends Event {
	private static final long serialVersionUID = 1L;

	@JsonKey("cp_identifier")
	private final String cpIdentifier;
	@JsonKey("url")
	private final String url;
	@JsonKey("error_code")
	private Integer errorCode;
	@JsonKey("description")
	private String description;

	public SurveyErrorEvent(String cpIdentifier, String url) {
		super("survey_error");
		this.cpIdentifier = cpIdentifier;
		this.url = url;
	}

	/**
	 * Chains to the two-argument constructor; with that one alone, errorCode and description stay
	 * null.
	 */
	public SurveyErrorEvent(String cpIdentifier, String url, int errorCode, String description) {
		this(cpIdentifier, url);
		this.errorCode = errorCode;
		this.description = description;
	}
}
