/*
 * Parses one publication entry of the API's JSON list into plain fields, deriving boolean flags
 * from the access status string and a numeric completeness code. Required keys throw JSONException
 * when absent, while the optional text fields become null.
 */
package app.account.purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicationSummary {

    public String publicationCode;
    public String purchaseId;
    public String title;
    public String subtitle;
    public String sortTitle;
    public String description;
    public String longDescription;
    public int serverVersion;

    public boolean isAssigned;
    public boolean isUnassigned;
    public boolean isLocked;

    /**
     * Set when the access status is "force-delete".
     */
    public boolean isForceDelete;

    /**
     * Only set when the publication is locked.
     */
    public String lockMessage;

    /**
     * True only when unassigned publications are included and the server marks it purchasable.
     */
    public boolean isPurchasable;

    public boolean isCompatible;

    /**
     * True when the access status is none of the known values.
     */
    public boolean isAvailable;

    /**
     * 103 complete, 102 incomplete, 101 no data
     */
    public int completeness;

    /**
     * Null when the server does not send the favourite flag
     */
    public Boolean favourite;

    /**
     * includeUnassignedPublications decides whether the purchasable flag and purchase id are read
     * at all.
     */
    public PublicationSummary(JSONObject obj, boolean includeUnassignedPublications)
            throws JSONException {
        this.publicationCode = obj.getString("publication_code");
        this.title = obj.getString("title");
        // isNull is true both for an absent key and for a JSON null, so either one yields null.
        this.subtitle = obj.isNull("subtitle") ? null : obj.getString("subtitle");
        this.sortTitle = obj.getString("sort_title");
        this.description = obj.isNull("description") ? null
                : obj.getString("description");
        this.longDescription = obj.isNull("long_description") ? null
                : obj.getString("long_description");
        this.serverVersion = obj.getInt("server_version");

        final String accessStatus = obj.getString("access_status");
        this.isAssigned = "assigned".equals(accessStatus);
        this.isUnassigned = "unassigned".equals(accessStatus);
        this.isLocked = "locked".equals(accessStatus);
        this.isForceDelete = "force-delete".equals(accessStatus);

        // Any status outside the four known ones, for example available, counts here, so exactly
        // one of the five flags ends up true.
        this.isAvailable = !(isAssigned || isUnassigned || isLocked || isForceDelete);
        // The && stops before getBoolean when unassigned entries are excluded, so purchasable may
        // then be absent; when they are included, it is required.
        this.isPurchasable =
                includeUnassignedPublications && obj.getBoolean("purchasable");
        this.isCompatible = obj.getBoolean("compatible");

        if (isLocked) {
            // lock_message is required only for locked entries.
            this.lockMessage = obj.getString("lock_message");
        }

        if (isPurchasable) {
            // purchase_id is required only when the entry is purchasable.
            this.purchaseId = obj.getString("purchase_id");
        }

        // A missing completeness key, or any value other than the two known ones, maps to 101.
        final String completeness = obj.optString("completeness", "no-data");
        this.completeness = "complete".equals(completeness)?
                    103 :
                "incomplete".equals(completeness)?
                    102 :
                101;

        // favourite stays null when is_favourite is absent, so callers can tell unknown from
        // false.
        if (obj.has("is_favourite")) {
            this.favourite = obj.getBoolean("is_favourite");
        } else {
            this.favourite = null; // unavailable
        }
    }
}
