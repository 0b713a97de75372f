/*
 * Periodically tells live clients that run an outdated version about a recommended update. needRun
 * gates the job by configuration and elapsed time. run groups clients by product folder and
 * version, so each distinct pair is looked up only once per run, and the result is cached as a
 * VersionTopic. A VersionTopic builds its notification text on its first send and, for one product
 * name, sends at most once per client IP address.
 */
package inform.agent.sched;

import inform.adt.InformException;
import inform.agent.CancelRequestException;
import inform.agent.ClientUpdateInfo;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.ProductInfo;
import inform.agent.VersionInfo;
import inform.agent.net.AlertingEngine;
import inform.agent.net.Client;
import inform.agent.net.ClientSession;
import inform.agent.scripts.notify.Notification;
import inform.agent.scripts.notify.Topic;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Checks whether a newer client version is available.
 */
public class CheckVersionJob implements Runnable
{
    /**
     * Converts the configured period from minutes to milliseconds; for example, 60 minutes gives
     * 3,600,000.
     */
    public final int CHECK_INTERVAL = Ini.NewVersionNotifyPeriod * 60 * 1000;

    public Future<?> future = null;
    public long lastRun = System.currentTimeMillis();

    public boolean needRun(long period)
    {
        // The comparison is strict, so a period exactly equal to the interval does not trigger a
        // run; the job never runs while NoUpdateClientInfo is set.
        return !Ini.NoUpdateClientInfo && period > CHECK_INTERVAL;
    }

    @Override
    public void run()
    {
        // The cache is rebuilt on every run, so newly published updates are picked up on the next
        // run.
        HashMap<String, VersionTopic> versionInfo = new HashMap<>();
        Collection<Client> clients = ClientSession.getClients();
        // A single scratch VersionInfo is reused for every lookup, which is why it is cleared
        // before each lookup and reset before each comparison.
        VersionInfo version = new VersionInfo();
        for (Client client : clients)
        {
            if (!client.isLive())
                continue;

            // match version for product folder only
            VersionInfo cver = client.getVersion();
            ProductInfo prod = client.getProduct();
            // A key such as "folder:1.2.3" groups clients with the same product folder and
            // version.
            String verh = prod.folder() + ':' + cver.toString();
            VersionTopic alert = versionInfo.get(verh);
            try
            {
                if (alert == null)
                {
                    // check newer version unique for folder and version
                    version.clear();
                    File update = ClientUpdateInfo.getRecommendedVersion(cver, version, client.getProduct());
                    // A topic is cached only when an update exists, so clients whose key found no
                    // update repeat the lookup.
                    if (update != null)
                        versionInfo.put(verh, alert = new VersionTopic(version.toNumber(), cver, update, prod));
                }

                if (alert == null)
                    continue;

                // check if client have one
                version.setNumber(alert.version);
                if (cver.lessThen(version))
                    alert.send(client);
            }
            catch(CancelRequestException ex)
            {
                // Cancellation stops the whole run; any other failure is logged for that client
                // and the loop moves on.
                throw ex;
            }
            catch (Throwable ex)
            {
                Core.logger.error(null, ex);
            }
        }
    }

    private static class VersionTopic extends Topic
    {
        final long version;
        final VersionInfo currentVersion;
        final File update;
        final Set<InetAddress> sended;

        VersionTopic(long version, VersionInfo currentVersion, File update, ProductInfo product)
        {
            super(2.0, true);
            this.version = version;
            this.currentVersion = currentVersion;
            this.update = update;
            // The address set exists for only one product; clients of every other product get the
            // notification on every matching send.
            this.sended = "phx".equals(product.name()) ? new HashSet<InetAddress>() : null;
            isSystem = true;
            // A null text marks the notification as not yet built; send checks for it and builds
            // the text only once.
            setText(null);
        }

        void send(Client client) throws IOException, InformException
        {
            if (sended != null)
            {
                InetSocketAddress address = client.getSession().socketAddress();
                // A client whose IP address has already been served by this topic is skipped.
                if (!sended.add(address.getAddress()))
                    return;
            }

            if (getText() == null)
            {
                setText("Новая версия клиента " + VersionInfo.toString(version));
                setIcon(9061.0);
                setAlertIcon(9060.0);
                Notification notify = createNotification(VersionInfo.toString(version));
                notify.setText("Рекомендуется завершить работу с клиентом и обновить ПО");
                try
                {
                    // If the change list cannot be fetched, a warning is logged and the base text
                    // is kept.
                    String changes = ClientUpdateInfo.getChanges(update, currentVersion);
                    if (changes != null)
                        notify.setText(notify.getText() + "\n\nСписок изменений:\n" + changes);
                }
                catch (Throwable ex)
                {
                    Core.logger.warn("cannot fetch update changes", ex);
                }
                notify.setIcon(9061.0);
            }

            byte[] data = getContent();
            AlertingEngine.sendNotificationToClient(client, data, data.length);
        }
    }
}
