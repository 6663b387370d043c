/*
 * Ties background work and license state to the web application's lifecycle. On startup it
 * initialises the shared helper. Outside dev mode it also loads the license into context
 * attributes and replaces the shared config. It then schedules the SMS task on a single daemon
 * thread every 20 minutes. On shutdown it removes those attributes (outside dev mode), stops the
 * scheduler and closes all database connections. The scheduler and the config live in static
 * fields of ApplicationHelper, so the config must be in place before startScheduler reads it.
 */
package unnamed;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

@WebListener
public final class SchedulerContextListener implements ServletContextListener {

    /**
     * Starts the background executor and schedules the SMS task every 20 minutes.
     */
    private void startScheduler(ServletContext context) {

        // A single-threaded executor runs one task at a time. Its daemon thread does not hold the
        // JVM open.
        ApplicationHelper.scheduler = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
        AppConfig config = ApplicationHelper.appConfig;

        // In dev mode the task is scheduled only when the runschedulerdaemon setting is true;
        // otherwise it is always scheduled. The first run comes 20 minutes after startup, then
        // every 20 minutes after that.
        if (ApplicationHelper.devMode) {

            if (config.getBoolean("runschedulerdaemon")) {
                ApplicationHelper.scheduler.scheduleAtFixedRate(new ScheduledSmsTask(config, 20, ApplicationHelper.devMode, ApplicationHelper.getPrintStream(context, "System.out")), 20, 20, TimeUnit.MINUTES);
                System.out.println("ScheduleSMSDaemon Running");
            }

        } else {
            ApplicationHelper.scheduler.scheduleAtFixedRate(new ScheduledSmsTask(config, 20, ApplicationHelper.devMode, ApplicationHelper.getPrintStream(context, "System.out")), 20, 20, TimeUnit.MINUTES);
            System.out.println("ScheduleSMSDaemon Running");
        }

        System.out.println("Baground Task Executor Daemon Running");

    }

    /**
     * Shutdown Executor pool to release all threads and memory
     */
    private void stopScheduler(ServletContext context) {
        if (ApplicationHelper.scheduler != null) {
            // shutdownNow interrupts the running task and drops any pending runs. The wait is
            // capped at one second, and the field is cleared afterwards whether or not termination
            // finished.
            ApplicationHelper.scheduler.shutdownNow();
            try {
                ApplicationHelper.scheduler.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            ApplicationHelper.scheduler = null;
            System.out.println("Baground Task Executor Daemon Shutdown");
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {

        ServletContext context = sce.getServletContext();

        // These attributes are set only by loadLicense, which runs only outside dev mode, so their
        // removal follows the same condition.
        if (!ApplicationHelper.devMode) {

            context.removeAttribute("demo");
            context.removeAttribute("licensed");
            context.removeAttribute("expired");
            context.removeAttribute("activated");
            context.removeAttribute("ErrorMsg");
            context.removeAttribute("config");
            
        }

        stopScheduler(context);

        DbConnection.closeAll();

    }

    /**
     * Compares the key with the bytes from ConfigKeys, decoded and turned into a String using the
     * platform default charset. A null key throws NullPointerException.
     */
    public static boolean isValidLicenseKey(String key) {
        return key.equals(new String(ApplicationHelper.decodeBytes(ConfigKeys.getKey())));
    }

    @Override
    public final void contextInitialized(ServletContextEvent sce) {
        ServletContext context = sce.getServletContext();
        ApplicationHelper.initServletContext(context);

        if (!ApplicationHelper.devMode) {
            LicenseChecker checker = loadLicense(context,context.getRealPath("/config.prop"));

            if (checker.isActivated()) {

            }

            // The checker's properties replace the shared config before startScheduler runs, so
            // the scheduled task is built with them.
            ApplicationHelper.appConfig = checker.getProperties();
        }

        startScheduler(context);
    }

    /**
     * Runs the license checker, waits until it has finished loading and
     * stores its results as context attributes.
     */
    public static LicenseChecker loadLicense(ServletContext application, String configPath) {

        // Every attribute is first reset to a not-activated default. This is the state pages see
        // when activation fails.
        application.setAttribute("demo", false);
        application.setAttribute("licensed", false);
        application.setAttribute("expired", false);
        application.setAttribute("activated", false);
        application.setAttribute("ErrorMsg", "");
        application.setAttribute("config", new AppConfig());

        LicenseChecker checker = new LicenseChecker();
        checker.configPath = configPath;
        // The checker loads on its own thread while this thread loops on isLoading, so the caller
        // blocks until loading ends.
        new Thread(checker).start();

        while (checker.isLoading()) {
        }

        // Only an activated result copies the checker's flags and properties into the context.
        // Otherwise only ErrorMsg changes, and it falls back to a fixed text when the checker
        // reports an empty error.
        if (checker.isActivated()) {
            application.setAttribute("demo", checker.isDemo());
            application.setAttribute("licensed", checker.isLicensed());
            application.setAttribute("activated", checker.isActivated());
            application.setAttribute("config", checker.getProperties());
            application.setAttribute("expired", checker.isExpired());

        } else {
            //not activated, set the error message
            if (checker.getLicenseError().equals("")) {
                application.setAttribute("ErrorMsg", "Software Manager Not Running. Application Cannot start. <br/> If the software manager is actually running, try closing and re-opening it.");
            } else {
                application.setAttribute("ErrorMsg", checker.getLicenseError());
            }
        }

        return checker;
    }
}
