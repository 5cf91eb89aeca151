// Stand-in for the host platform's form session manager: the pages open in the session are those listed in -Dhost.session.pages (none by default).
package kd.bos.mvc;

import java.util.Arrays;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** Whether the page is open: -Dhost.session.pages holds the open page ids, comma-separated. */
    public boolean existView(String pageId) {
        return Arrays.asList(System.getProperty("host.session.pages", "").split(",")).contains(pageId);
    }
}
