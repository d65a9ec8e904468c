/*
 * A thread that, when run, raises the engine's startupStage to at least 8 and calls doStop(1),
 * swallowing any Throwable so that stopping never propagates an error.
 */
package com.lanmelio.mizudroid.sipstack;

public final class EngineShutdownHook extends Thread {
    PhoneApi engine;

    public EngineShutdownHook(PhoneApi engine) {
        super();
        this.engine = null;
        this.engine = engine;
    }

    @Override
    public final void run() {
        try {
            com.lanmelio.mizudroid.sipstack.AudioInit.init();
            this.setName("ShutDownHook");

            if (this.engine.startupStage < 8) {
                this.engine.startupStage = 8;
            }

            this.engine.doStop(1);
        } catch (Throwable ignored) {
            return;
        }
    }
}
