/*
 * Holds SIP headers in a map keyed by name and renders a message as text; subclasses supply only
 * the start line through buildStartLine. toWireString writes that start line first, then one
 * "name: value" line per header, then a Content-Length line.
 */
package sip.message;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class SipMessage {

    /**
     * Setting the same header name twice keeps only the last value; the named setters use the
     * upper-case keys FROM, TO and VIA.
     */
    private final Map<String, String> headerMap = new HashMap<>();

    private byte[] body = null;

    public void setFrom(String from){
        headerMap.put("FROM", from);
    }

    public void setHeader(String header, String value){
        headerMap.put(header, value);
    }

    public String getTo() {
        return headerMap.get("TO");
    }

    @Override
    public String toString() {
        return "SipMessage [headerMap=" + headerMap + ", body=" + Arrays.toString(body) + "]";
    }

    public void setTo(String to){
        headerMap.put("TO", to);
    }

    public String toWireString(){
        StringBuilder builder = new StringBuilder();
        builder.append(buildStartLine());
        builder.append("\r\n");
        // Header order follows HashMap iteration, which is unspecified, so it may differ from the
        // order in which the setters ran.
        for (Map.Entry<String, String> header: headerMap.entrySet()){
            builder.append(header.getKey());
            builder.append(": ");
            builder.append(header.getValue());
            builder.append("\r\n");
        }
        if(body != null){
            builder.append("Content-Length: ");
            builder.append(body.length);
            builder.append("\n");
            builder.append("\n");
            builder.append(body);
        } else {
            builder.append("Content-Length: 0");
            builder.append("\n");
            builder.append("\n");
        }
        builder.append("\r\n");
        return builder.toString();
    }

    public void setVia(String via) {
        headerMap.put("VIA", via);
    }

    abstract String buildStartLine();


}
