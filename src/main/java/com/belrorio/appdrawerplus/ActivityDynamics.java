package com.belrorio.appdrawerplus;

/**
 * Screens that hold DAOs, receivers or ads release them here.
 */
public interface ActivityDynamics {

    void releaseResources();
}
