/*
 * A single shared ProxySelector that sends every request without a proxy. select rejects a null
 * URI with IllegalArgumentException and otherwise returns a list holding only Proxy.NO_PROXY, and
 * connectFailed ignores failures.
 */
package app.net;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import app.util.ProxyUtils;

public final class NoProxySelector extends ProxySelector {
    public static final NoProxySelector instance;

    static {
        instance = new NoProxySelector();
    }

    /**
     * The private constructor makes instance the only object of this class.
     */
    private NoProxySelector() {
    }

    @Override
    public void connectFailed(final URI uri, final SocketAddress address, final IOException exception) {
    }

    @Override
    public List select(final URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null");
        }
        // Every URI is reached with a direct connection.
        return ProxyUtils.listOf(Proxy.NO_PROXY);
    }
}
