// Stand-in for the host platform's side of the module: the launcher that boots the stand-in runtime and runs commands.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;

public class Host {
    private static boolean booted;

    public static void main(String[] args) throws Exception {
        boot();
        if (args.length > 0) {
            for (String command : args) {
                runCommand(command);
            }
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                runCommand(line.trim());
            }
        }
    }

    /** Boots the runtime once per process: database, request context, services, stand-in servers. */
    public static synchronized void boot() {
        RequestContext ctx = RequestContext.create();
        ctx.setTenantId(System.getProperty("host.tenant", "t1"));
        ctx.setAccountId(System.getProperty("host.account", "a1"));
        ctx.setUserId(System.getProperty("host.user", "1"));
        if (booted) {
            return;
        }
        HostDatabase.boot();
        HostServices.register();
        StandInServers.start();
        booted = true;
    }

    /** Runs one command as one host request: the thread cache starts empty. */
    public static void runCommand(String command) {
        System.out.println("> " + command);
        ThreadCache.clear();
        String[] parts = command.trim().split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1].trim() : "";
        try {
            switch (parts[0]) {
                case "sql":
                    System.out.println(sql(rest));
                    break;
                case "user":
                    RequestContext.get().setUserId(rest);
                    System.out.println("user " + rest);
                    break;
                case "run":
                    System.out.println("=> " + JSON.toJSONString(run(rest), SerializerFeature.WriteMapNullValue,
                            SerializerFeature.DisableCircularReferenceDetect));
                    break;
                default:
                    System.out.println("!! unknown command: " + parts[0] + " (sql, user, run)");
            }
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            System.out.println("!! " + cause.getClass().getName() + ": " + cause.getMessage());
        }
    }

    public static String sql(String statement) throws Exception {
        try (Connection con = HostDatabase.newConnection(); Statement st = con.createStatement()) {
            if (!st.execute(statement)) {
                return "updated " + st.getUpdateCount();
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = st.getResultSet()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return JSON.toJSONString(rows, SerializerFeature.WriteMapNullValue);
        }
    }

    /** `run <class>[#<method>] [<JSON arguments>]`: creates the class as the host would and calls it. */
    public static Object run(String spec) throws Exception {
        String[] parts = spec.split("\\s+", 2);
        String json = parts.length > 1 ? parts[1].trim() : "";
        String[] target = parts[0].split("#", 2);
        Class<?> clazz = Class.forName(target[0]);
        if (target.length == 1 && AbstractTask.class.isAssignableFrom(clazz)) {
            AbstractTask task = (AbstractTask) clazz.getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), json.isEmpty() ? new LinkedHashMap<>() : JSON.parseObject(json));
            return null;
        }
        if (target.length == 1 && IBillWebApiPlugin.class.isAssignableFrom(clazz)) {
            IBillWebApiPlugin plugin = (IBillWebApiPlugin) clazz.getDeclaredConstructor().newInstance();
            return plugin.doCustomService(json.isEmpty() ? new LinkedHashMap<>() : JSON.parseObject(json));
        }
        if (target.length == 1 && IUpgradeService.class.isAssignableFrom(clazz)) {
            IUpgradeService service = (IUpgradeService) clazz.getDeclaredConstructor().newInstance();
            Map<String, Object> results = new LinkedHashMap<>();
            results.put("before", service.beforeExecuteSqlWithResult("8.0", "0", "sys", null));
            results.put("after", service.afterExecuteSqlWithResult("8.0", "0", "sys", null));
            return results;
        }
        if (target.length == 1) {
            throw new IllegalArgumentException("name a method: run " + target[0] + "#<method>");
        }
        JSONArray args = json.isEmpty() ? new JSONArray() : JSON.parseArray(json);
        Exception failure = null;
        // Values before the method's own arguments, if any, go to a constructor of the new instance.
        for (int extra = 0; extra <= args.size(); extra++) {
            for (Method m : clazz.getMethods()) {
                boolean isStatic = Modifier.isStatic(m.getModifiers());
                if (!m.getName().equals(target[1]) || m.getParameterCount() != args.size() - extra || isStatic && extra > 0) {
                    continue;
                }
                for (Constructor<?> c : isStatic ? new Constructor<?>[] {null} : clazz.getConstructors()) {
                    if (c != null && c.getParameterCount() != extra) {
                        continue;
                    }
                    Object[] values;
                    Object[] ctorValues;
                    try {
                        values = convert(m.getGenericParameterTypes(), args.subList(extra, args.size()));
                        ctorValues = c == null ? null : convert(c.getGenericParameterTypes(), args.subList(0, extra));
                    } catch (RuntimeException e) {
                        failure = e;
                        continue;
                    }
                    return m.invoke(c == null ? null : c.newInstance(ctorValues), values);
                }
            }
        }
        throw failure != null ? failure
                : new NoSuchMethodException(target[0] + "#" + target[1] + " with " + args.size() + " argument(s)");
    }

    private static Object[] convert(Type[] types, List<Object> args) {
        Object[] values = new Object[types.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = types[i] == IFormView.class ? new HostFormView(String.valueOf(args.get(i)))
                    : TypeUtils.cast(args.get(i), types[i], ParserConfig.getGlobalInstance());
        }
        return values;
    }
}
