/*
 * Stand-in for the Kingdee Cosmic platform: the one H2 in-memory database behind every DBRoute. On first use it
 * runs the platform DDL, makes one table per entity metadata file (metadata/*.json), then runs the platform seed
 * rows and the project's preinsdata/*.sql.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * open() keeps running the setup until one run succeeds, guarded by the volatile flag and a
 * synchronized second check, and returns a new connection on every call; the kd.bos.db.url system
 * property can replace the URL. Entity types with the same table alias share one CREATE TABLE, and
 * the first type to name a column fixes its SQL type.
 */
public final class Database {

    private static final String DEFAULT_URL = "jdbc:h2:mem:cosmic;DB_CLOSE_DELAY=-1";
    private static volatile boolean ready;

    private Database() {
    }

    public static Connection open() throws SQLException {
        if (!ready) {
            setUp();
        }
        return DriverManager.getConnection(System.getProperty("kd.bos.db.url", DEFAULT_URL), "sa", "");
    }

    private static synchronized void setUp() throws SQLException {
        if (ready) {
            return;
        }
        try (Connection con = DriverManager.getConnection(System.getProperty("kd.bos.db.url", DEFAULT_URL), "sa", "");
             Statement st = con.createStatement()) {
            runScript(st, read("kd/bos/db/platform-ddl.sql"));
            Map<String, Map<String, String>> tables = new LinkedHashMap<>();
            for (String file : list("metadata", ".json")) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(file.substring(0, file.length() - 5));
                if (type.getAlias() != null) {
                    Map<String, String> columns = tables.computeIfAbsent(type.getAlias(), k -> new LinkedHashMap<>());
                    columns.putIfAbsent("fid", type.isStringPk() ? "VARCHAR(100) PRIMARY KEY" : "BIGINT PRIMARY KEY");
                    for (DynamicProperty p : type.getProperties()) {
                        String sqlType = sqlType(p);
                        if (sqlType != null) {
                            columns.putIfAbsent(p.getColumnName(), sqlType);
                        }
                    }
                }
            }
            for (Map.Entry<String, Map<String, String>> table : tables.entrySet()) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.getKey()).append(" (");
                table.getValue().forEach((column, sqlType) -> sql.append(column).append(' ').append(sqlType).append(','));
                sql.setCharAt(sql.length() - 1, ')');
                st.execute(sql.toString());
            }
            runScript(st, read("kd/bos/db/platform-data.sql"));
            for (String file : list("preinsdata", ".sql")) {
                runScript(st, read("preinsdata/" + file));
            }
        }
        ready = true;
    }

    private static String sqlType(DynamicProperty p) {
        switch (p.getKind()) {
            case PK:
            case ENTRY:
                return null;
            case INT:
                return "INT DEFAULT 0";
            case LONG:
                return "BIGINT DEFAULT 0";
            case DATE:
                return "TIMESTAMP";
            case BOOL:
                return "BOOLEAN DEFAULT FALSE";
            case MULTILANG:
            case MULTIREF:
                return "VARCHAR(4000)";
            case REF:
                DynamicObjectType ref = EntityMetadataCache.getDataEntityType(p.getRefEntity());
                return ((MainEntityType) ref).isStringPk() ? "VARCHAR(100)" : "BIGINT";
            default:
                Object def = p.getDefaultValue();
                return "VARCHAR(4000) DEFAULT '" + (def == null ? "" : def.toString().replace("'", "''")) + "' NOT NULL";
        }
    }

    static Object toJdbc(Object value) {
        if (value instanceof Character || value instanceof Enum) {
            return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    private static void runScript(Statement st, String script) throws SQLException {
        String withoutComments = script.replaceAll("(?m)^\\s*--.*$", "");
        // Statements split only at a semicolon that ends a line, so a semicolon inside a quoted
        // value stays put; whole-line -- comments are removed first.
        for (String sql : withoutComments.split(";\\s*(\\r?\\n|$)")) {
            if (!sql.trim().isEmpty()) {
                st.execute(sql);
            }
        }
    }

    private static String read(String path) {
        try (InputStream in = Database.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }

    /**
     * Names of the files with that ending in a classpath folder, from folders and jars alike.
     */
    public static List<String> list(String folder, String ending) {
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> urls = Database.class.getClassLoader().getResources(folder);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    try (Stream<Path> files = Files.list(Paths.get(url.toURI()))) {
                        files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(ending)).forEach(names::add);
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    // A jar URL path reads file:<jar path>!/folder, so the jar path lies between
                    // the five-character prefix and the '!'.
                    String jar = url.getPath().substring(5, url.getPath().indexOf('!'));
                    try (JarFile file = new JarFile(jar)) {
                        file.stream().map(e -> e.getName())
                                .filter(n -> n.startsWith(folder + "/") && n.endsWith(ending) && n.indexOf('/', folder.length() + 1) < 0)
                                .forEach(n -> names.add(n.substring(folder.length() + 1)));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(folder, e);
        }
        Collections.sort(names);
        return names;
    }
}
