// Stand-in for the host platform's form session manager: there are no open form views in this process.
package kd.bos.mvc;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public boolean existView(String pageId) {
        return false;
    }
}
