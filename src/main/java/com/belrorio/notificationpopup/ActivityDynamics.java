package com.belrorio.notificationpopup;

/**
 * Implemented by every screen: releases what the screen holds (DAOs, billing, ads) when it ends.
 */
public interface ActivityDynamics {

    void releaseResources();
}
