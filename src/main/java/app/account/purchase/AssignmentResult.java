package app.account.purchase;

/**
 * Whether a publication was already or newly assigned.
 */
public enum AssignmentResult {
    ALREADYASSIGNED,
    NEWLYASSIGNED;
}
