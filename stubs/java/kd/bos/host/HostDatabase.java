// Stand-in for the host platform's database service: the one H2 database behind every DBRoute, account and raw connection.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class HostDatabase {
    private static final String[] SCHEMAS = {"/host-schema.sql", "/host-services-schema.sql", "/license-schema.sql"};

    public static String url() {
        return System.getProperty("host.db.url", "jdbc:h2:file:./target/hostdb/host;DB_CLOSE_DELAY=-1;AUTO_SERVER=FALSE");
    }

    /** Opens the database and applies the host and module schemas; every statement is idempotent. */
    public static synchronized void boot() {
        try (Connection con = newConnection(); Statement st = con.createStatement()) {
            for (String name : SCHEMAS) {
                String script = read(name);
                if (script == null) {
                    continue;
                }
                for (String sql : statements(script)) {
                    if (!sql.isBlank()) {
                        st.execute(sql.trim());
                    }
                }
            }
        } catch (SQLException | IOException e) {
            throw new KDException(e, BosErrorCode.sQLConnection, e.getMessage());
        }
    }

    /** A new auto-commit connection to the host database. */
    public static Connection newConnection() {
        try {
            return DriverManager.getConnection(url(), "sa", "");
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQLConnection, e.getMessage());
        }
    }

    private static String read(String name) throws IOException {
        try (InputStream in = HostDatabase.class.getResourceAsStream(name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Splits a script at `;` outside quoted literals, dropping `--` comments. */
    private static List<String> statements(String script) {
        List<String> result = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < script.length(); i++) {
            char c = script.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '-' && script.startsWith("--", i)) {
                int eol = script.indexOf('\n', i);
                i = eol < 0 ? script.length() : eol;
                c = '\n';
            } else if (!quoted && c == ';') {
                result.add(sb.toString());
                sb.setLength(0);
                continue;
            }
            sb.append(c);
        }
        result.add(sb.toString());
        return result;
    }
}
