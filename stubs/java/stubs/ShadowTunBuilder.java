package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in for the TUN device that a device's VpnService.Builder.establish() creates, which
 * Robolectric lacks (it returns null there). establish() opens a FIFO as the TUN descriptor and
 * keeps its other end, so the start and tests can write "other apps'" IP packets into it with
 * {@link #send}; the uid of each flow is kept for {@link ShadowOwnerConnectivityManager}. It also
 * records what the builder was given.
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    public static final List<String> addresses = new ArrayList<>();
    public static final List<String> routes = new ArrayList<>();
    public static final List<String> dnsServers = new ArrayList<>();
    public static final List<String> allowedApplications = new ArrayList<>();
    public static final List<String> disallowedApplications = new ArrayList<>();
    static final Map<String, Integer> flowOwners = new ConcurrentHashMap<>();
    private static FileOutputStream otherEnd;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        addresses.add(address.getHostAddress() + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        routes.add(address.getHostAddress() + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        dnsServers.add(address.getHostAddress());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException, InterruptedException {
        File fifo = File.createTempFile("tun", ".fifo");
        fifo.delete();
        if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) {
            throw new IOException("mkfifo failed");
        }
        fifo.deleteOnExit();
        ParcelFileDescriptor tun = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
        otherEnd = new FileOutputStream(fifo);
        return tun;
    }

    /** Clears what the last builder was given. */
    public static void reset() {
        addresses.clear();
        routes.clear();
        dnsServers.clear();
        allowedApplications.clear();
        disallowedApplications.clear();
    }

    /** Writes an app's IPv4 packet into the TUN device, as the kernel does for a routed app. */
    public static void send(int uid, byte[] packet) throws IOException {
        ByteBuffer header = ByteBuffer.wrap(packet);
        flowOwners.put(flowKey(packet[9], address(packet, 12), header.getShort(20) & 0xffff,
                address(packet, 16), header.getShort(22) & 0xffff), uid);
        otherEnd.write(packet);
        otherEnd.flush();
    }

    /** An IPv4 packet of a TCP (6) or UDP (17) flow; tcpFlags 0x02 SYN, 0x01 FIN, 0x04 RST. */
    public static byte[] ipv4(int protocol, String source, int sourcePort, String destination, int destinationPort,
                              int tcpFlags, int payloadLength) throws IOException {
        int transportLength = protocol == 6 ? 20 : 8;
        ByteBuffer packet = ByteBuffer.allocate(20 + transportLength + payloadLength);
        packet.put((byte) 0x45).put((byte) 0).putShort((short) packet.capacity()).putInt(0)
                .put((byte) 64).put((byte) protocol).putShort((short) 0)
                .put(InetAddress.getByName(source).getAddress()).put(InetAddress.getByName(destination).getAddress())
                .putShort((short) sourcePort).putShort((short) destinationPort);
        if (protocol == 6) {
            packet.putInt(1).putInt(0).put((byte) 0x50).put((byte) tcpFlags).putShort((short) 65535).putInt(0);
        } else {
            packet.putShort((short) (8 + payloadLength)).putShort((short) 0);
        }
        return packet.array();
    }

    static String flowKey(int protocol, String source, int sourcePort, String destination, int destinationPort) {
        return protocol + " " + source + ":" + sourcePort + " " + destination + ":" + destinationPort;
    }

    private static String address(byte[] packet, int offset) {
        return (packet[offset] & 0xff) + "." + (packet[offset + 1] & 0xff) + "." + (packet[offset + 2] & 0xff) + "." + (packet[offset + 3] & 0xff);
    }
}
