/*
 * Stand-in for the SILK internal of Opus that Concentus keeps private: the debug checks and the
 * integer helpers of the SILK code. check() throws when a condition does not hold; multiply() is
 * a plain 32-bit product.
 */
package com.lanmelio.mizudroid.opuspack;

final class Checks {

    private Checks() {
    }

    static void check(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("SILK check failed");
        }
    }

    static int multiply(int a, int b) {
        return a * b;
    }
}
