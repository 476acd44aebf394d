/*
 * Carries either a successful list of publication summaries or a failure message.
 */
package app.account.purchase;

import java.util.List;

public class PublicationListResult {

    public boolean success;

    public List<PublicationSummary> publications;


    public String errorMessage;

    public PublicationListResult(boolean success,
                                 List<PublicationSummary> publications, String errorMessage) {
        this.success = success;
        this.publications = publications;
        this.errorMessage = errorMessage;
    }

    /**
     * Builds a failure with a null list, so publications should be read only when success is true.
     */
    public static PublicationListResult failure(String errorMessage) {
        return new PublicationListResult(false, null, errorMessage);
    }
}
