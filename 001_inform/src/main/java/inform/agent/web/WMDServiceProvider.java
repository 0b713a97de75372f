/*
 * Builds a ServerSocketChannel around an already open native socket handle by reflectively
 * constructing the JDK's internal sun.nio.ch.ServerSocketChannelImpl. createChannel(int) writes
 * the handle into a new FileDescriptor's private "fd" field and delegates to
 * createChannel(FileDescriptor). That method tries three constructor signatures in turn. Any
 * failure is rethrown through InformException.wrap. One instance is created lazily by getInstance.
 */
package inform.agent.web;

import inform.adt.InformException;
import inform.agent.Core;

import java.io.FileDescriptor;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ProtocolFamily;
import java.net.StandardProtocolFamily;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.spi.SelectorProvider;

public class WMDServiceProvider {
    private static WMDServiceProvider instance;

    protected WMDServiceProvider() {

    }

    public static WMDServiceProvider getInstance() {
        if (instance == null) {
            instance = new WMDServiceProvider();
        }

        return instance;
    }

    public ServerSocketChannel createChannel(FileDescriptor fd) {
        try {
            Class cls = Class.forName("sun.nio.ch.ServerSocketChannelImpl");
            // Try the known constructor signatures one after another
            try {
                // The first attempt uses getConstructor, which finds only public constructors. The
                // fallbacks use getDeclaredConstructor and rely on access() to reach non-public
                // ones.
                Constructor c = cls.getConstructor(SelectorProvider.class, FileDescriptor.class);
                return (ServerSocketChannel) access(c).newInstance(SelectorProvider.provider(), fd);
            } catch (NoSuchMethodException e) {
                Core.logger.error(null, e);
                try {
                    // The second signature takes an extra boolean, passed as true.
                    Constructor c = cls.getDeclaredConstructor(SelectorProvider.class, FileDescriptor.class, boolean.class);
                    return (ServerSocketChannel) access(c).newInstance(SelectorProvider.provider(), fd, true);
                } catch (NoSuchMethodException ex) {
                    Core.logger.error(null, ex);
                    Constructor c = cls.getDeclaredConstructor(SelectorProvider.class, ProtocolFamily.class, FileDescriptor.class, boolean.class);
                    // The last signature also takes a protocol family, fixed to INET here. If it
                    // is missing too, the NoSuchMethodException reaches the outer catch.
                    return (ServerSocketChannel) access(c).newInstance(SelectorProvider.provider(), StandardProtocolFamily.INET, fd, true);
                }
            }
        } catch (Throwable e) {
            throw InformException.wrap(e);
        }
    }

    public ServerSocketChannel createChannel(int handle) {
        try {
            FileDescriptor fd = new FileDescriptor();
            // The handle is stored by setting FileDescriptor's private int field "fd" on a fresh
            // descriptor.
            Field f = FileDescriptor.class.getDeclaredField("fd");
            access(f).setInt(fd, handle);
            return createChannel(fd);
        } catch (Throwable e) {
            throw InformException.wrap(e);
        }
    }

    protected static <T extends AccessibleObject> T access(T obj) {
        // The object is made accessible and returned, so a call can be chained as
        // access(c).newInstance(...). Any exception it throws is wrapped by the callers' catch
        // blocks.
        AccessibleObject.setAccessible(new AccessibleObject[] { obj }, true);
        return obj;
    }
}
