/*
 * A thread that, when run, raises the engine's moduleStatus to at least 8 and calls apiStop(1),
 * swallowing any Throwable so that stopping never propagates an error.
 */
package com.lanmelio.mizudroid.sipstack;

public final class ShutdownHook extends Thread {
    PhoneApi engine;

    public ShutdownHook(PhoneApi engine) {
        super();
        this.engine = null;
        this.engine = engine;
    }

    @Override
    public final void run() {
        try {
            com.lanmelio.mizudroid.sipstack.AudioInit.init();
            this.setName("ShutDownHook");

            if (this.engine.moduleStatus < 8) {
                this.engine.moduleStatus = 8;
            }

            this.engine.apiStop(1);
        } catch (Throwable ignored) {
            return;
        }
    }
}
