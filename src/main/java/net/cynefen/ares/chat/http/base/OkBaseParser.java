/*
 * parseResponse records the HTTP status and then hands off to the subclass's parse, which may fill
 * code, result and error message through the setters. The fields are never reset, so a parser
 * reused for a second response keeps earlier values that parse does not overwrite.
 */
package net.cynefen.ares.chat.http.base;

import java.io.IOException;

import okhttp3.Response;

/**
 * Turns an HTTP response into T and keeps what it saw: the HTTP status, and the code, result and
 * error message of the body, which OkCallback reads after parsing.
 */
public abstract class OkBaseParser<T> {

    private int mHttpResponseCode;
    private int mCode;
    private int mResult;
    private String mErrMessage;

    public T parseResponse(Response response) throws IOException {
        // The status is stored before parse runs, so parse can already read it through
        // getHttpResponseCode. If parse throws, the status stays recorded.
        mHttpResponseCode = response.code();
        return parse(response);
    }

    public abstract T parse(Response response) throws IOException;

    public int getHttpResponseCode() {
        return mHttpResponseCode;
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public int getResult() {
        return mResult;
    }

    public void setResult(int result) {
        mResult = result;
    }

    public String getErrMessage() {
        return mErrMessage;
    }

    public void setErrMessage(String errMessage) {
        mErrMessage = errMessage;
    }
}
