/*
 * Jersey application setup that registers JobController and binds one JobService object, created
 * when this configuration is built.
 */
package com.welbenex.api;

import com.welbenex.api.controller.JobController;
import com.welbenex.api.services.JobService;

import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * The console API: JobController, with one JobService for all requests.
 */
public class EBPApplication extends ResourceConfig {

    public EBPApplication() {
        register(JobController.class);
        register(new AbstractBinder() {
            @Override
            protected void configure() {
                // The instance is bound once, so every request that injects JobService gets this
                // same object rather than a new one.
                bind(new JobService()).to(JobService.class);
            }
        });
    }
}
