/*
 * Tests the driver against an embedded Teiid server that ServerStandIn.start launches once for the
 * class, on a port found free at startup. Tests run in name order, so connectThroughDriverManager
 * runs first and reaches the driver only through DriverManager, while the later tests build their
 * own BradatoDriver instances. debugOutput swaps System.err for a buffer while connecting with the
 * debug property, so debugFlag can check what was printed and that the password never shows.
 */
package com.bradato.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.teiid.runtime.EmbeddedServer;

/**
 * The tests rely on this order: "connect..." sorts before "debug..." and "url...", so no test has
 * built a driver yet when the DriverManager lookup runs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BradatoDriverTest {

    private static EmbeddedServer server;
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Binding port 0 lets the operating system choose a free port, and the socket is closed
        // before the server binds that port.
        try(ServerSocket s = new ServerSocket(0)){
            port = s.getLocalPort();
        }
        server = ServerStandIn.start(port);
        // The url carries the bradato prefix and the VDB name docs; the teiid form is derived
        // later by replacing "bradato" with "teiid".
        url = "jdbc:bradato:docs@mm://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    // Runs first, so that only the service file and the static block can have registered the driver.
    @Test
    public void connectThroughDriverManager() throws Exception {
        try(Connection c = DriverManager.getConnection(url, "user", "user")){
            c.createStatement().execute("CREATE LOCAL TEMPORARY TABLE t (n integer, s string)");
            PreparedStatement insert = c.prepareStatement("INSERT INTO t (n, s) VALUES (?, ?)");
            for(int i = 1; i <= 3; i++){
                insert.setInt(1, i);
                insert.setString(2, "row" + i);
                insert.executeUpdate();
            }
            // With the parameter set to 1, rows 1 to 3 leave only row2 and row3, ordered by n.
            PreparedStatement select = c.prepareStatement("SELECT s FROM t WHERE n > ? ORDER BY n");
            select.setInt(1, 1);
            ResultSet rs = select.executeQuery();
            List<String> rows = new ArrayList<>();
            while(rs.next()) rows.add(rs.getString(1));
            assertEquals(Arrays.asList("row2", "row3"), rows);
        }
    }

    // Connects through a fresh driver, since the flag belongs to the instance, and returns what it printed.
    private static String debugOutput(String flag, String password) throws Exception {
        Properties props = new Properties();
        props.setProperty("aie.drvr.dbg", flag);
        props.setProperty("user", "user");
        props.setProperty("password", password);
        // The original stream is kept so that the finally block restores it even when connect
        // throws.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        BradatoDriver driver = new BradatoDriver();
        // The password also rides in the url, in both forms, and must be masked there too.
        try(Connection c = driver.connect(url + ";password=" + password, props)){
            // connect is expected to remove the debug property from the caller's props.
            assertFalse(props.containsKey("aie.drvr.dbg"));
            // The return value is ignored, since the call is made only for what it prints, with
            // the password given in the user:password form.
            driver.acceptsURL("jdbc:bradato:user:" + password + "@mm://127.0.0.1:1");
        }finally{
            System.setErr(err);
        }
        return out.toString();
    }

    @Test
    public void debugFlag() throws Exception {
        String out = debugOutput("true", "secret");
        assertTrue(out.contains("password : non-blank"));
        assertFalse(out.contains("secret"));
        assertTrue(out.contains("user = user"));
        // The logged outgoing url must contain the teiid form of the url.
        assertTrue(out.contains("connect : outUrl : " + url.replace("bradato", "teiid")));
        assertTrue(debugOutput("true", "").contains("password : blank"));
        // A flag value of yes must print nothing at all.
        assertEquals("", debugOutput("yes", "secret"));
    }

    @Test
    public void urlPrefixes() throws Exception {
        BradatoDriver driver = new BradatoDriver();
        assertTrue(driver.acceptsURL(url));
        assertTrue(driver.acceptsURL(url.replace("bradato", "teiid")));
        assertFalse(driver.acceptsURL("jdbc:postgresql://127.0.0.1/x"));
    }
}
