/*
 * Reports uncaught exceptions from any thread three ways: it prints them with their trace to
 * standard output, logs them, and shows them in a dialog. registerExceptionHandler installs an
 * instance as the JVM-wide default handler and names this class in the sun.awt.exception.handler
 * property.
 */
package net.nornera.starter;

import common.utils.Log;

import net.nornera.client.utils.ExceptionUtils;

/**
 * JVM exception handler
 */
public class NStarterExceptionHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        handle(e);
    }

    public void handle(Throwable throwable) {
        // Any throwable raised while reporting, for example when the dialog cannot be shown, is
        // swallowed so the handler itself never throws.
        try {
            System.out.println("Starter JVM exception: " + throwable + "\n" + ExceptionUtils.getTrace(throwable));
            Log.debug("Starter JVM exception", throwable);
            NStarterOptionPane.showException("Starter JVM exception", throwable);
        } catch (Throwable t) {
            // exceptions raised while handling are ignored
        }
    }

    public static void registerExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new NStarterExceptionHandler());
        // only used by AWT thread
        System.setProperty("sun.awt.exception.handler", NStarterExceptionHandler.class.getName());
    }
}
