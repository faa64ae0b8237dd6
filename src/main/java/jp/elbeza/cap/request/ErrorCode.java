/*
 * Maps the numeric error codes found in server responses to named constants, each holding its own
 * code, and fromCode turns a number back into its constant.
 */
package jp.elbeza.cap.request;

/**
 * error codes returned by server
 */
public enum ErrorCode {
    None(0),
    /**
     * Not a server code: fromCode returns this for any number that no constant carries, and also
     * for -1 itself.
     */
    ErrorCodeParseError(-1),
    DataSequenceError(4001),

    UnknownServerError(6000),
    ParameterError(6100),
    EmptyResultError(6103),
    MethodNotSupported(6104),

    DistributedLock(6600),

    // Secure
    SecureModeError(6800),
    SecureModeEmptyBodyError(6801),
    SecureModeClientTimeError(6802),
    SecureModeOTPError(6803),
    SecureModeSecureHashError(6804),

    ParameterIllegalAppid(6805),
    UpdateFunctionNotModified(6806),

    UserNotFound(6807),

    UserFoundButDuplicatedAndNeedDelayedRetry(6808),

    ActionTimeRetryLimitationReached(6809),

    RewardAlreadyDone(6810),

    RewardInProgressAndNeedDelayedRetry(6811),

    RewardAlreadyDoneButPossibleCheated(6812),

    QuestNotAvailable(6815),
    ParamaterIllegalLanguage(6816),
    QuestNotCleared(6817),
    QuestRewardTypeError(6818),
    QuestRewardDataError(6819),
    QuestNotFound(6820),
    ;

    private final int code;

    ErrorCode(int ec) {
        code = ec;
    }

    /**
     * @param code code
     * @return error code, or ErrorCodeParseError if the code is unknown
     */
    public static ErrorCode fromCode(int code) {
        // Linear scan over values(). All codes are distinct, so at most one constant matches; e.g.
        // fromCode(6810) gives RewardAlreadyDone and fromCode(1234) gives ErrorCodeParseError.
        ErrorCode[] ecs = ErrorCode.values();
        for (ErrorCode ec : ecs) {
            if (ec.getCode() == code) {
                return ec;
            }
        }

        return ErrorCodeParseError;
    }

    public int getCode() {
        return code;
    }
}
