package server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's register-android-purchase endpoint, which RegisterPurchaseTask posts a
 * store purchase to (token, purchase_data as the store's purchase JSON, signature). A purchase of a
 * publication's purchase id assigns that publication to the user; the first line of the answer is
 * NEWLYASSIGNED:<code>, or ALREADYASSIGNED:<code> when the user had it already. Otherwise it is the
 * name of an ApiErrorCode: NOT_LOGGED_IN for an unknown token, BAD_DATA for purchase data that is not
 * a purchase, BAD_SIGNATURE for a purchase without a signature, UNKNOWN_PRODUCT for a purchase id no
 * publication has. This server holds no store key, so a signature is only required, not verified.
 */
public class PurchaseRegistrations {

    private final StandInServer server;

    PurchaseRegistrations(StandInServer server) {
        this.server = server;
    }

    void register() {
        server.mobapi("register-android-purchase", this::registerPurchase);
    }

    private StandInServer.Reply registerPurchase(StandInServer.Request request) {
        StandInServer.User user = request.user(server);
        if (user == null) {
            return StandInServer.Reply.text("NOT_LOGGED_IN\nUnknown token");
        }
        String productId;
        try {
            JSONObject purchase = new JSONObject(request.form.getOrDefault("purchase_data", ""));
            productId = purchase.getString("productId");
            purchase.getString("purchaseToken");
        } catch (JSONException e) {
            return StandInServer.Reply.text("BAD_DATA\nNot a purchase: " + e.getMessage());
        }
        if (request.form.getOrDefault("signature", "").isEmpty()) {
            return StandInServer.Reply.text("BAD_SIGNATURE\nThe purchase is not signed");
        }
        for (Publications.Publication publication : server.publications.byCode.values()) {
            if (productId.equals(publication.purchaseId)) {
                Publications.Access access = server.publications.accessOf(user, publication.code);
                if (access != null && "assigned".equals(access.status)) {
                    return StandInServer.Reply.text("ALREADYASSIGNED:" + publication.code);
                }
                if (access != null) {
                    access.status = "assigned";
                } else {
                    server.publications.assign(user, publication);
                }
                return StandInServer.Reply.text("NEWLYASSIGNED:" + publication.code);
            }
        }
        return StandInServer.Reply.text("UNKNOWN_PRODUCT\nNo publication is sold as " + productId);
    }
}
