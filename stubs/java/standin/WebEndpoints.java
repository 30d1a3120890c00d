package standin;

/** Stand-in server endpoints for the web views, feedback and upgrade downloads. */
final class WebEndpoints {

    private WebEndpoints() {
    }

    static void register(StandInServer server) {
    }
}
