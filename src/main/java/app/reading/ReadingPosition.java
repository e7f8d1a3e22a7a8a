/*
 * Holds one listening position: the spine item, the offset within it, item and book lengths,
 * session start and timestamp, plus scope and base URL. It is built from constructor arguments in
 * BookSession.recordPosition, from a stored record's possession:position JSON, or from a JSON
 * object, and written back by toJson. Percentages are computed lazily from the lengths and cached
 * in fields, with 0 meaning not yet computed.
 */
package app.reading;

import java.util.UUID;

import app.storage.ScopedRecord;

import org.json.JSONObject;

public class ReadingPosition {
    public long bookLength;
    public long bookOffset;
    public String scope;
    public String baseUrl;
    /**
     * How many consecutive same-session positions this one stands for in ActivityLog; it is
     * written to JSON as condensing only when positive.
     */
    public long condensingCount = 0;
    public long componentLength;
    public long componentMilliseconds;
    /**
     * Both this and timestamp are epoch seconds when built by BookSession.recordPosition; 0 here
     * means no session start.
     */
    public long sessionStartedAt = 0;
    public long timestamp;
    public int spinePosition;
    public String uuid;
    /**
     * 0 means not yet computed; the getters fill these on demand.
     */
    private float percentageOfComponent = 0.0f;
    private float percentageOfBook = 0.0f;

    /**
     * Divides the book position by the book length: bookOffset 350, componentMilliseconds 20 and
     * bookLength 430 give 370 / 430, about 0.86. A length of 0 gives Infinity or NaN, and a result
     * of exactly 0 is recomputed on each call.
     */
    public float getPercentageOfBook() {
        if (this.percentageOfBook == 0.0f) {
            this.percentageOfBook = (float) (this.bookOffset + this.componentMilliseconds);
            this.percentageOfBook /= (float) this.bookLength;
        }
        return this.percentageOfBook;
    }

    /**
     * Same lazy rule for the share of the current item, e.g. 20 of 80 ms gives 0.25.
     */
    public float getPercentageOfComponent() {
        if (this.percentageOfComponent == 0.0f) {
            this.percentageOfComponent = (float) this.componentMilliseconds;
            this.percentageOfComponent /= (float) this.componentLength;
        }
        return this.percentageOfComponent;
    }

    /**
     * Missing keys give 0 for numbers and an empty string for text, so an absent uuid is written
     * back as empty instead of being generated. Missing percentages become NaN through optDouble,
     * pass the cache check, and are written by toJson as 0. Lengths and bookOffset are not read
     * and keep their values.
     */
    public void updateFromJson(JSONObject json) {
        if (json != null) {
            this.uuid = json.optString("uuid");
            this.spinePosition = json.optInt("spinePosition");
            this.componentMilliseconds = json.optLong("componentMilliseconds");
            this.timestamp = json.optLong("timestamp");
            this.percentageOfComponent = (float) json.optDouble("percentageOfComponent");
            this.percentageOfBook = (float) json.optDouble("percentageOfBook");
            this.sessionStartedAt = json.optLong("sessionStartedAt");
            this.scope = json.optString("scope");
            this.baseUrl = json.optString("baseUrl");
            this.condensingCount = json.optLong("condensing");
        }
    }

    /**
     * Without a stored uuid a fresh random one is made on each call and not kept. Scope and
     * baseUrl are written only when withScope is set.
     */
    public JSONObject toJson(boolean withScope) {
        JSONObject json = new JSONObject();
        try {
            String uuid = this.uuid;
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
            }
            json.accumulate("uuid", uuid);
            json.accumulate("timestamp", Long.valueOf(this.timestamp));
            json.accumulate("spinePosition", Integer.valueOf(this.spinePosition));
            json.accumulate("componentMilliseconds", Long.valueOf(this.componentMilliseconds));
            // JSON holds no NaN or Infinity, so a non-finite percentage is written as 0.
            float component = getPercentageOfComponent(), book = getPercentageOfBook();
            json.accumulate("percentageOfComponent", Float.valueOf(Float.isFinite(component) ? component : 0.0f));
            json.accumulate("percentageOfBook", Float.valueOf(Float.isFinite(book) ? book : 0.0f));
            json.accumulate("sessionStartedAt", Long.valueOf(this.sessionStartedAt));
            if (withScope) {
                json.accumulate("scope", this.scope);
                json.accumulate("baseUrl", this.baseUrl);
            }
            if (this.condensingCount > 0) {
                json.accumulate("condensing", Long.valueOf(this.condensingCount));
            }
        } catch (Throwable th) {
        }
        return json;
    }

    /**
     * A null record, a missing key or invalid JSON leaves every field at its default.
     */
    public ReadingPosition(ScopedRecord possessionRecord) {
        if (possessionRecord != null) {
            try {
                if (possessionRecord.values.containsKey("possession:position")) {
                    JSONObject json = new JSONObject((String) possessionRecord.values.get("possession:position"));
                    updateFromJson(json);
                }
            } catch (Throwable th) {
            }
        }
    }

    public ReadingPosition(JSONObject fromJson) {
        updateFromJson(fromJson);
    }

    /**
     * Percentages start at 0, so the getters compute them from these lengths.
     */
    public ReadingPosition(String scope, String baseUrl, int spinePosition, long componentMilliseconds, long componentLength, long bookOffset, long bookLength, long sessionStart, long timestamp) {
        this.scope = scope;
        this.baseUrl = baseUrl;
        this.spinePosition = spinePosition;
        this.componentMilliseconds = componentMilliseconds;
        this.componentLength = componentLength;
        this.bookOffset = bookOffset;
        this.bookLength = bookLength;
        this.sessionStartedAt = sessionStart;
        this.timestamp = timestamp;
    }
}
