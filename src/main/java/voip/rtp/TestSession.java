package voip.rtp;

import java.io.IOException;

/**
 * One RTP test exchange with the peer: text commands and the RTP stream go over the sender's
 * socket, and replies go to the handler from the first command on.
 */
public class TestSession {
    private final RtpSender sender;
    private final PacketHandler handler;

    public TestSession(RtpSender sender, PacketHandler handler) {
        this.sender = sender;
        this.handler = handler;
    }

    public void sendCommand(String command) throws IOException {
        sender.startReceiving(handler);
        sender.send(command.getBytes());
    }

    /**
     * Blocks until the whole stream is sent.
     */
    public void run() throws IOException, InterruptedException {
        sender.startReceiving(handler);
        sender.sendPackets(handler);
    }
}
