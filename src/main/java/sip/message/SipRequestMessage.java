/*
 * Represents an INVITE, ACK or BYE request whose start line puts the To header value in the
 * request-URI slot, e.g. "INVITE abc <sip:abc@home> SIP/2.0".
 */
package sip.message;

public class SipRequestMessage extends SipMessage {


    public static enum RequestMethod {
        INVITE, ACK, BYE
    }


    private RequestMethod method;

    public SipRequestMessage(RequestMethod method){
        this.method = method;
    }

    @Override
    String buildStartLine() {
        return this.method.toString() + " " + getTo() + " " + "SIP/2.0";
    }

    @Override
    public String toString() {
        return "SipRequestMessage [type=" + method + ", toString()=" + super.toString() + "]";
    }




}
