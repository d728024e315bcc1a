package pk.gardaria.app;

/**
 * Stub R class that only includes R.string.app_name.
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f010000;
    }
}
