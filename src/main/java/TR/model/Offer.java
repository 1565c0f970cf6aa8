/*
 * Parses an offer from the server's JSON in its constructor: absent keys give null strings, an
 * absent params object gives an empty one, and absent pages give an empty list. Only the entry URL
 * can change afterwards.
 */
package TR.model;

import com.fenlania.helpers.JsonKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The survey offer of a placement, read from the server's JSON.
 */
public class Offer {
    private final String id;
    private final String offerUrl;
    private String entryUrl;
    private final JSONObject params;
    private final List<Page> pages = new ArrayList<>();

    public Offer(JSONObject json) {
        id = json.optString("id", null);
        offerUrl = json.optString("offer_url", null);
        entryUrl = json.optString("entry_url", null);
        JSONObject given = json.optJSONObject("params");
        // An empty object instead of null lets getParam answer null for every key rather than
        // throwing.
        params = given == null ? new JSONObject() : given;
        JSONArray array = json.optJSONArray("pages");
        // The null check sits in the loop condition, so a missing "pages" array runs zero times; a
        // two-entry array gives two pages in server order.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject page = array.optJSONObject(i);
            pages.add(new Page(page.optString("url", null), page.optString("orientation", null)));
        }
    }

    public String getId() {
        return id;
    }

    public String getOfferUrl() {
        return offerUrl;
    }

    public String getEntryUrl() {
        return entryUrl;
    }

    public void setEntryUrl(String entryUrl) {
        this.entryUrl = entryUrl;
    }

    public String getParam(String key) {
        return params.optString(key, null);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Page> getPages() {
        return pages;
    }

    /**
     * An image of the offer for one orientation.
     */
    public static class Page {
        @JsonKey("url")
        private final String url;
        @JsonKey("orientation")
        private final String orientation;

        Page(String url, String orientation) {
            this.url = url;
            this.orientation = orientation;
        }

        public String getUrl() {
            return url;
        }

        public String getOrientation() {
            return orientation;
        }
    }
}
