package standin;

/** Stand-in server endpoints for passport and game login, bind, live. */
final class LoginEndpoints {

    private LoginEndpoints() {
    }

    static void register(StandInServer server) {
    }
}
