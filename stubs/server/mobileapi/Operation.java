// Test replacement of the bank's mobile API: one SOAP operation.
package mobileapi;

/**
 * Handles one SOAP operation (the name of the first urn: element in the request body). It reads
 * the request through the Call and answers once with call.ok(...) or call.fail(...).
 */
public interface Operation {

    /** What an operation needs before it runs; the server answers for it otherwise. */
    enum Access {
        /** No session needed (pre-login); a live session sent along is still attached. */
        NONE,
        /** A live session, also one of a sign-in that is not complete (device registration,
         *  password change); otherwise code 1000. */
        SESSION,
        /** A live session on a registered device with no password change pending; otherwise
         *  1000, 4010 or 4021. */
        SIGNED_IN
    }

    void handle(Call call) throws Exception;
}
