package sip.message;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SipMessageFactoryTest {

    @Test
    public void parsesCrlfResponse() {
        SipResponseMessage response = SipMessageFactory.parseResponse(
                "SIP/2.0 180 Ringing\r\nTo: abc <sip:abc@home>\r\nContent-Length: 0\r\n\r\n");

        assertEquals(SipResponseMessage.StatusCode.RINGING, response.getStatus());
        assertEquals("abc <sip:abc@home>", response.getTo());
    }
}
