/*
 * Stand-in host, not part of the app: starts and stops the stand-in servers that the app reaches on 127.0.0.1.
 */
package stubs.host;

final class StandIns {

    private StandIns() {
    }

    static void start() throws Exception {
    }

    static void stop() {
    }
}
