/*
 * Tests the local entitlement service in two ways: rows are added through its create methods or by
 * raw SQL on its Derby database. Roles and resources are then read back over the broker through a
 * proxy built from the service name. Derby's home is a new temp folder, so each run starts from an
 * empty database.
 */
package garrato.core.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garrato.EmbeddedBroker;
import garrato.core.GarraToServiceBase;
import garrato.core.GarraToServiceGroup;
import garrato.core.GarraToServiceProxyBase;
import garrato.core.HealthStatus;
import garrato.core.Result;
import garrato.core.StringHolder;
import garrato.core.TypeSerializer;
import garrato.core.VoidHolder;
import garrato.services.core.Entitlement.Resources;
import garrato.services.core.Entitlement.Role;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.apache.commons.dbutils.QueryRunner;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LocalEntitlementServiceImplTest {
    private static LocalEntitlementServiceImpl service;
    private static GarraToServiceProxyBase proxy;

    @BeforeAll
    static void start() throws Exception {
        // Must be set before the service opens its database, because Derby resolves the relative
        // name codejava/myDB against this folder.
        System.setProperty("derby.system.home", Files.createTempDirectory("derby").toString());
        EmbeddedBroker.start();
        service = new LocalEntitlementServiceImpl();
        GarraToServiceGroup.initServices(new GarraToServiceBase[] {service});
        proxy = new GarraToServiceProxyBase("entitlement", TypeSerializer.EncodingType.JSON, 1);
    }

    /**
     * Calls getAllRoles for one principal with a 5000 ms timeout and decodes the JSON reply into
     * Role[]. A service error is thrown as ResultException from get().
     */
    private static Role[] roles(String principal) throws Exception {
        Result<Role[]> roles = new Result<>();
        proxy.invokeRR("getAllRoles", StringHolder.valueOf(principal), 5000, roles, Role[].class, false);
        return roles.get();
    }

    /**
     * Same call pattern as roles, but getAllServices is keyed by role name and answers
     * Resources[].
     */
    private static Resources[] services(String role) throws Exception {
        Result<Resources[]> resources = new Result<>();
        proxy.invokeRR("getAllServices", StringHolder.valueOf(role), 5000, resources, Resources[].class, false);
        return resources.get();
    }

    @Test
    void answersRolesWithTheirResourcesAndApis() throws Exception {
        // alice gets two roles. admin grants helloworld, which has two APIs, and viewer grants
        // demo, which has one.
        service.createUser("alice", "admin");
        service.createUser("alice", "viewer");
        service.createRole("admin", "helloworld");
        service.createRole("viewer", "demo");
        service.createResource("helloworld", "getMessage");
        service.createResource("helloworld", "sayHelloToWebClient");
        service.createResource("demo", "sayWhat");

        Role[] roles = roles("alice");
        assertEquals(2, roles.length);
        // The assertions do not fix the order of roles in the reply, so admin is picked out by
        // name.
        Role admin = roles[0].getName().equals("admin") ? roles[0] : roles[1];
        assertEquals(1, admin.getResources().size());
        assertEquals("helloworld", admin.getResources().get(0).getSvcName());
        assertEquals(List.of("getMessage", "sayHelloToWebClient"), admin.getResources().get(0).getApis());
        assertEquals("demo", services("viewer")[0].getSvcName());
        // An unknown principal gives an empty array, not an error.
        assertEquals(0, roles("nobody").length);

        Result<HealthStatus> health = new Result<>();
        proxy.healthCheck(new VoidHolder(), health);
        assertTrue(health.get().isHealthy());
    }

    @Test
    void repeatedRowsOfARoleCollapseIntoOneResource() throws Exception {
        service.createResource("monitor", "lookupServiceStatus");
        // The same (monitor, operator) row is inserted twice. The reply must still hold one
        // monitor resource with its single API.
        try (Connection c = DriverManager.getConnection("jdbc:derby:codejava/myDB")) {
            for (int i = 0; i < 2; i++) {
                new QueryRunner().update(c, "INSERT INTO ROLE (RESOURCENAME, NAME) VALUES (?, ?)", "monitor", "operator");
            }
        }
        Resources[] resources = services("operator");
        assertEquals(1, resources.length);
        assertEquals(List.of("lookupServiceStatus"), resources[0].getApis());
    }
}
