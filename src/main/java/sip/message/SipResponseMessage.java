/*
 * Represents a response with one of three statuses, 100 TRYING, 180 RINGING or 200 OK, written
 * back as a start line such as "SIP/2.0 180 RINGING".
 */
package sip.message;

public class SipResponseMessage extends SipMessage {

    public static enum StatusCode {

        TRYING(100),
        RINGING(180),
        OK(200);
        final int code;

        private StatusCode(int code){
            this.code = code;
        }

        /**
         * Any other code gives null, which parseResponse treats as an unrecognised response.
         */
        public static StatusCode fromCode(int code){
            switch (code) {
            case 100:
                return TRYING;
            case 180:
                return RINGING;
            case 200:
                return OK;
            default:
                return null;
            }
        }

        public int getCode() {
            return code;
        }
    }

    private final StatusCode status;

    public SipResponseMessage(StatusCode status){
        this.status = status;
    }

    @Override
    String buildStartLine() {
        // The enum name serves as the reason phrase, so text produced here passes the
        // parseResponse check that the phrase equals the name.
        return "SIP/2.0" + " " + status.getCode() + " " + status.toString();
    }

    public StatusCode getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "SipResponseMessage{" +
                "type=" + status +
                "} " + super.toString();
    }
}
