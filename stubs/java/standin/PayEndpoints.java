package standin;

/** Stand-in server endpoints for pay orders, real-name and anti-addiction. */
final class PayEndpoints {

    private PayEndpoints() {
    }

    static void register(StandInServer server) {
    }
}
