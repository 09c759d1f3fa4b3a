/*
 * Checks for a newer release of the program: the first line of the text at UPDATE_VERSION_URL is
 * the latest version, compared with the running program's version (the jar's
 * Implementation-Version, "dev" when run from classes, which counts as older than any release).
 * installPeriodicalUpdateCheck runs the check on an IO thread one minute after start and then
 * daily, each time the handler asks for it, and hands the version found to the handler. Without
 * UPDATE_VERSION_URL no check runs.
 */
package de.prinonor.powerfolder.util.update;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class Updater extends PFComponent {

    private static final long FIRST_CHECK_DELAY = TimeUnit.MINUTES.toMillis(1);
    private static final long CHECK_INTERVAL = TimeUnit.DAYS.toMillis(1);

    private final UpdaterHandler handler;

    private Updater(Controller controller, UpdaterHandler handler) {
        super(controller);
        this.handler = handler;
    }

    /** Schedules the daily update check; see the class comment. */
    public static void installPeriodicalUpdateCheck(Controller controller,
        UpdaterHandler handler)
    {
        Updater updater = new Updater(controller, handler);
        controller.scheduleAndRepeat(
            () -> controller.getIOProvider().startIO(updater::checkForNewRelease),
            FIRST_CHECK_DELAY, CHECK_INTERVAL);
    }

    /** @return the version of the running program, "dev" when unknown. */
    static String getProgramVersion() {
        String version = Controller.class.getPackage().getImplementationVersion();
        return version != null ? version : "dev";
    }

    private void checkForNewRelease() {
        String url = ConfigurationEntry.UPDATE_VERSION_URL.getValue(getController());
        if (StringUtils.isBlank(url) || !handler.shouldCheckForNewVersion()) {
            return;
        }
        String latest;
        try (CloseableHttpClient client = Util.createHttpClientBuilder(getController()).build()) {
            HttpResponse response = client.execute(new HttpGet(url.trim()));
            if (response.getStatusLine().getStatusCode() != 200) {
                logWarning("Update check at " + url + " answered "
                    + response.getStatusLine());
                return;
            }
            String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            latest = body.trim().split("\\R", 2)[0].trim();
        } catch (IOException | RuntimeException e) {
            logWarning("Update check at " + url + " failed: " + e);
            return;
        }
        if (StringUtils.isBlank(latest)) {
            return;
        }
        String current = getProgramVersion();
        UpdaterEvent event = new UpdaterEvent(this, latest);
        if ("dev".equals(current) || Util.compareVersions(latest, current)) {
            logInfo("New release available: " + latest + " (running " + current + ")");
            handler.newReleaseAvailable(event);
        } else {
            logFine("No new release: " + latest + " (running " + current + ")");
            handler.noNewReleaseAvailable(event);
        }
    }
}
