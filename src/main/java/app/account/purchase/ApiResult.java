package app.account.purchase;

/**
 * Either an error code with a message, or an assignment result with a message.
 */
public class ApiResult {

    /**
     * Only the assignment constructor sets this to true.
     */
    public boolean isSuccess = false;

    // set when the result is an error
    public ApiErrorCode errorCode;
    public String message;

    // set when the result is a success
    public AssignmentResult assignmentResult;
    public String assignmentMessage;

    public static ApiResult ofAssignment(AssignmentResult assignmentResult,
                                         String assignmentMessage) {
        return new ApiResult(assignmentResult, assignmentMessage);
    }

    /**
     * Builds an error result; isSuccess stays false.
     */
    public ApiResult(ApiErrorCode errorCode, String message) {
        super();
        this.errorCode = errorCode;
        this.message = message;

    }

    public ApiResult(AssignmentResult assignmentResult, String assignmentMessage) {
        super();
        this.isSuccess = true;

        this.assignmentResult = assignmentResult;
        this.assignmentMessage = assignmentMessage;

    }
}
