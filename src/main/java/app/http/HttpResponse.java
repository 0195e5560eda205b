/*
 * Mutable result that the HTTP classes fill through package-private setters. Its defaults are code
 * 500, an empty message and body, and null bodyBytes. A caller reads these when a request fails
 * before a status arrives, or when only one of body and bodyBytes was filled.
 */
package app.http;

public class HttpResponse {
    byte[] bodyBytes;
    int code  = 500;
    String message  = "";
    String body = "";
    long duration = 0;

    void setCode(int code) {
        this.code = code;
    }

    void setBody(String body) {
        this.body = body;
    }

    void setBodyBytes(byte[] bodyBytes) {
        this.bodyBytes = bodyBytes;
    }

    void setMessage(String message){
        this.message = message;

    }

    public String getBody() {
        return this.body;
    }

    public byte[] getBodyBytes() {
        return this.bodyBytes;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "HttpResponse{" +
                "body='" + body + '\'' +
                ", code=" + code +
                ", duration=" + duration +
                ", message='" + message + '\'' +
                '}';
    }
}
