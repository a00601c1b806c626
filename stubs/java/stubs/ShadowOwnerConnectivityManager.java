package stubs;

import android.net.ConnectivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.net.InetSocketAddress;

/**
 * Host stand-in: the owner uid of a flow, which a device's ConnectivityManager tells the VPN app
 * and Robolectric answers with 0. Flows written into the TUN stand-in answer with their app's uid.
 */
@Implements(ConnectivityManager.class)
public class ShadowOwnerConnectivityManager extends ShadowConnectivityManager {
    @Implementation
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        Integer uid = ShadowTunBuilder.flowOwners.get(ShadowTunBuilder.flowKey(protocol,
                local.getAddress().getHostAddress(), local.getPort(), remote.getAddress().getHostAddress(), remote.getPort()));
        return uid == null ? -1 : uid;
    }
}
