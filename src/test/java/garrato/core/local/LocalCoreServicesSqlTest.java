/*
 * Runs the shared core-services checks against a SQL registry in an in-memory H2 database built
 * from the schema script. The recorded instances are read straight from the SERVICE_INSTANCE
 * table.
 */
package garrato.core.local;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.junit.jupiter.api.BeforeAll;

class LocalCoreServicesSqlTest extends CoreServicesChecks {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * this test's own connections see what the services wrote. MODE=Oracle and NON_KEYWORDS=VALUE
     * let the schema use Oracle syntax and a column named VALUE.
     */
    private static final String URL = "jdbc:h2:mem:registry;DB_CLOSE_DELAY=-1;MODE=Oracle;NON_KEYWORDS=VALUE;"
            + "INIT=RUNSCRIPT FROM 'classpath:garrato-schema.sql'";

    @BeforeAll
    static void thisHostKeepsTheRegistry() throws Exception {
        System.setProperty("garrato.hostNames", "other-host," + InetAddress.getLocalHost().getHostName());
        System.setProperty("garrato.dbURL", URL);
    }

    @Override
    List<String> recordedInstances() throws Exception {
        try (Connection c = DriverManager.getConnection(URL)) {
            return new QueryRunner().query(c, "SELECT SERVICENAME FROM SERVICE_INSTANCE", new ColumnListHandler<String>());
        }
    }
}
