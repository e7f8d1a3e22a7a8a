/*
 * Builds the roster:entry:response event for the client, carrying the roster's id, version and
 * group, the entry's url, and the response status and headers.
 */
package app.offline;

import java.util.Map;

public class RosterEntryResponse {

	public Roster roster;
	public CacheEntry entry;
	public Integer status;
	public Map headers;

	public org.json.JSONObject toJson() {
		org.json.JSONObject event = new org.json.JSONObject();
		try {
			event.accumulate("name", "roster:entry:response");
			event.accumulate("dest", "client");
			// The roster and entry labels are added only when set, and headers only when
			// non-empty, converted by RosterManager.headersToJson.
			if (this.roster != null) {
				org.json.JSONObject rosterLabel = new org.json.JSONObject();
				rosterLabel.accumulate("id", this.roster.id);
				rosterLabel.accumulate("version", this.roster.version);
				rosterLabel.accumulate("group", roster.group);
				event.accumulate("roster", rosterLabel);
			}
			if (this.entry != null) {
				org.json.JSONObject entryLabel = new org.json.JSONObject();
				entryLabel.accumulate("url", this.entry.url);
				event.accumulate("entry", entryLabel);
			}
			org.json.JSONObject response = new org.json.JSONObject();
			response.accumulate("status", this.status);
			if (headers != null && headers.size() > 0) {
				response.accumulate("headers", RosterManager.headersToJson(headers));
			}
			event.accumulate("response", response);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return event;
	}
}
