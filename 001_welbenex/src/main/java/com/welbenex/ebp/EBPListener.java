package com.welbenex.ebp;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

/**
 * Starts EBP with the web app and stops it with it.
 */
public class EBPListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        try {
            EBP.start();
        } catch (Exception e) {
            throw new IllegalStateException("Failure: EBP did not start " + e.getMessage(), e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        EBP.stop();
    }
}
