package jp.elbeza.cap.request;

/**
 * client get response from server
 */
public interface ResponseListener {
    /**
     * success of request
     *
     * @param statusCode   code success
     * @param responseData data response
     */
    void onSuccess(int statusCode, String responseData);

    /**
     * fail of request
     *
     * @param statusCode code fail
     */
    void onFailure(int statusCode);
}
