package app.billing;

/**
 * Stands in for the outside in-app billing helper's IabResult: the response code of a billing
 * operation (0 is success; 3 is "billing unavailable") with its message.
 */
public class IabResult {
    public int response;
    public String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /**
     * The message is kept as given; the library's IabResult appends the response's description to
     * it.
     */
    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
