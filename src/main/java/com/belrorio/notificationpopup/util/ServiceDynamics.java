package com.belrorio.notificationpopup.util;

/**
 * Implemented by the app's services: releases what the service holds when it ends.
 */
public interface ServiceDynamics {

    void releaseResources();
}
