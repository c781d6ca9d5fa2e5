/*
 * Builds INVITE and BYE requests that carry the same From, To and Via values, and turns received
 * response text into a SipResponseMessage. The parser returns null whenever the status line cannot
 * be matched to a known status.
 */
package sip.message;

import com.bradania.android.sdk.Public.EDebug;

import java.util.Locale;

public class SipMessageFactory {

	public static SipRequestMessage createInvite(String sipFromHeader, String sipToHeader, String sipViaHeader){
		SipRequestMessage requestInvite = new SipRequestMessage(SipRequestMessage.RequestMethod.INVITE);
		requestInvite.setFrom(sipFromHeader);
		requestInvite.setTo(sipToHeader);
		requestInvite.setVia(sipViaHeader);
		return requestInvite;
	}

	/**
	 * Example: "SIP/2.0 100 Trying" splits into three tokens, 100 maps to TRYING and "TRYING"
	 * matches its name, so a response is built. "SIP/2.0 100 Ringing" or "SIP/2.0 404 Not Found"
	 * give null.
	 */
	public static SipResponseMessage parseResponse(String data) {
		SipResponseMessage response = null;
		if(data == null || data.length() == 0) {
			return response;
		}
		String[] hLines = data.split("\r?\n");
		String responseFirstLine = hLines[0];
		String[] firstLine = responseFirstLine.split(" ");
		if(firstLine.length < 3) {
			return response;
		}
		try {
			// A non-numeric code throws NumberFormatException, a kind of IllegalArgumentException,
			// so the method returns null.
			int responseCode = Integer.parseInt(firstLine[1].toUpperCase(Locale.US));
			String responseStatus = firstLine[2].toUpperCase(Locale.US);
			SipResponseMessage.StatusCode statusCode = SipResponseMessage.StatusCode.fromCode(responseCode);
			if(responseStatus == null || statusCode == null || !responseStatus.equals(statusCode.toString())) {
				return response;
			}
			response = new SipResponseMessage(statusCode);
			if(hLines.length <= 1) {
			    return response;
            }
			for(int i=1; i<hLines.length; i++) {
				int indexColon = hLines[i].indexOf(":");
				try {
					if (indexColon > 0) {
						// Names are upper-cased so that a "To:" line is stored under TO and getTo
						// finds it; lines with no colon, or with one at position 0, are skipped.
						response.setHeader(hLines[i].substring(0, indexColon).toUpperCase(Locale.US), hLines[i].substring(indexColon+1).trim());
					}
				} catch (Exception ex) {
					EDebug.l(ex);
				}
			}
		} catch (IllegalArgumentException ex) {}

		return response;
	}

	public static SipRequestMessage createBye(String sipFromHeader, String sipToHeader, String sipViaHeader){
		SipRequestMessage requestBye = new SipRequestMessage(SipRequestMessage.RequestMethod.BYE);
		requestBye.setFrom(sipFromHeader);
		requestBye.setTo(sipToHeader);
		requestBye.setVia(sipViaHeader);
		return requestBye;
	}
}
