package standin;

/** Stand-in server endpoints for ad configuration. */
final class AdEndpoints {

    private AdEndpoints() {
    }

    static void register(StandInServer server) {
    }
}
