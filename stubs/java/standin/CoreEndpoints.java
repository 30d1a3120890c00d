package standin;

/** Stand-in server endpoints for the SDK core and its background tasks (game options, A/B config, reports, monitor, logs, user status, version). */
final class CoreEndpoints {

    private CoreEndpoints() {
    }

    static void register(StandInServer server) {
    }
}
