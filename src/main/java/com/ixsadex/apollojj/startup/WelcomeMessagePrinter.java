package com.ixsadex.apollojj.startup;

import com.google.common.eventbus.Subscribe;
import com.ixsadex.apollojj.startup.events.DependencyResolutionCompleteEvent;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.governator.annotations.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for printing the configured welcome message to the console/logs
 * when all dependencies are resolved as indicated by {@link com.ixsadex.apollojj.startup.events.DependencyResolutionCompleteEvent}
 */
@AutoBindSingleton
public class WelcomeMessagePrinter {
    private static final Logger log = LoggerFactory.getLogger(WelcomeMessagePrinter.class);

    @Configuration("welcome.banner")
    String welcomeMessage;

    /**
     * Printing is on by default.
     */
    @Configuration("print.welcome")
    Boolean printWelcome = true;

    /**
     * Subscribe to when the server startup is considered complete so that the message can be output
     * @param event the startup completion event
     */
    @Subscribe
    public void printWelcomeMessage(DependencyResolutionCompleteEvent event) {
        // A null setting counts as enabled. Nothing is printed unless a banner is configured. The
        // leading newline starts the banner on its own line after the log prefix.
        if (printWelcome == null || printWelcome) {
            if ( welcomeMessage != null ) {
                log.info("\n" + welcomeMessage);
            }
        }
    }
}
