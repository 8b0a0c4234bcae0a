/*
 * Runs the console plug-in headless against a real provider child JVM on one free port, plus a
 * second free port where nothing runs. MainConsole takes its provider list from a system property,
 * and the test checks the plug-in's tree: a Results node, then one node per provider. It also
 * checks the property tables that properties() reads back from each node's first tab. Finally it
 * runs the stored contract and polls on the Swing thread until the results node's view holds a
 * report. stopProvider kills the child after each test.
 */
package com.ralnoro.dpro.smcclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.console.plugins.NodeInterface;
import com.ralnoro.console.visuals.MainConsole;
import com.ralnoro.dpro.reporting.ReportInfo;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plug-in in the stand-in console, headless, against a provider server
 * started on a free port and a port where no provider runs.
 */
public class SMCClientTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stays null in a test that never calls startProvider.
     */
    private Process provider;

    @After
    public void stopProvider() throws InterruptedException
    {
        if (provider != null)
        {
            // Kills forcibly and waits without a bound until the process has ended.
            provider.destroyForcibly().waitFor();
        }
    }

    private static int freePort() throws IOException
    {
        // Port 0 lets the OS choose; the socket closes on return, so the port is free for whoever
        // binds it next.
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    /** Starts the provider server in the install the test runs in and waits until it is ready. */
    private void startProvider(int port) throws Exception
    {
        // Output goes to a file that is polled, so there is no pipe that could fill and block the
        // provider.
        File out = tmp.newFile("provider.out");
        provider = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + tmp.newFolder("provider-home"),
                "-cp", System.getProperty("java.class.path"),
                "com.ralnoro.dpro.provider.ProviderImpl", "-p" + port)
                .redirectErrorStream(true).redirectOutput(out).start();
        // A 20-second deadline; the file is re-read every 200 ms until the ready text appears, and
        // the test fails early if the provider dies.
        long end = System.currentTimeMillis() + 20000;
        while (!new String(Files.readAllBytes(out.toPath())).contains("is ready on port " + port))
        {
            assertTrue("provider did not start", provider.isAlive() && System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    /** The rows of a node's first property tab: field -> value. */
    private static Map<String, Object> properties(NodeInterface node)
    {
        // Expects the first property tab to be a container whose first component is a scroll pane
        // around a JTable; column 0 is the field and column 1 the value, and a repeated field
        // keeps its last value.
        JScrollPane pane = (JScrollPane) ((java.awt.Container) node.getPropertyTabs().get(0)).getComponent(0);
        JTable table = (JTable) pane.getViewport().getView();
        Map<String, Object> rows = new HashMap<>();
        for (int r = 0; r < table.getRowCount(); r++)
        {
            rows.put((String) table.getValueAt(r, 0), table.getValueAt(r, 1));
        }
        return rows;
    }

    @Test
    public void treeShowsProvidersTheirTestSuitesAndRunResults() throws Exception
    {
        int up = freePort();
        // Nothing is started on this port, so that provider is unavailable.
        int down = freePort();
        startProvider(up);

        // These properties are set before the console is created; the provider list order places
        // the up provider at child 1 and the down one at child 2.
        System.setProperty("user.home", tmp.newFolder("home").getPath());
        System.setProperty("sas.dtclient.install.dir", new File(".").getAbsolutePath());
        System.setProperty("dpro.stub.providers", "localhost:" + up + ",localhost:" + down);
        MainConsole console = new MainConsole();
        SMCClient plugin = new SMCClient(console);
        // Connects only after the plug-in has been created on the console.
        console.connect();

        // Results, then one node per registered provider
        NodeInterface root = plugin.getRootNode();
        // Three children: the Results node and the two providers.
        assertEquals(3, root.getChildCount());
        MainResultsNode results = plugin.getMainReportNode();
        assertEquals("Results", results.getName());
        ProviderNode upNode = (ProviderNode) root.getChildAt(1);
        ProviderNode downNode = (ProviderNode) root.getChildAt(2);
        assertEquals("Server localhost:" + up, upNode.getName());

        // the provider's stored contract with the keyword "SAS Test Suite"
        assertEquals(1, upNode.getChildCount());
        TestSuiteNode suite = (TestSuiteNode) upNode.getChildAt(0);
        assertEquals("Sample test suite", suite.getName());
        // An available provider has no custom view, unlike the down one below.
        assertNull(upNode.getCustomView());
        Map<String, Object> props = properties(upNode);
        assertEquals("true", props.get("Available"));
        assertEquals(String.valueOf(up), props.get("Port"));
        assertEquals("1", props.get("Test Suites"));
        assertEquals("localhost:" + up, properties(suite).get("Server"));

        // a provider that is down: no test suites, the provider-not-available view
        assertEquals(0, downNode.getChildCount());
        assertTrue(downNode.getCustomView() instanceof ProviderNotAvailableView);
        assertEquals("false", properties(downNode).get("Available"));

        // Run test: a results node whose view gets the run's HTML report
        results.runStoredContract(suite.getContractInfo());
        ReportInfo report = null;
        long end = System.currentTimeMillis() + 20000;
        while (report == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(200);
            // A one-element array lets the lambda hand the report back; invokeAndWait reads the
            // Swing tree on the event thread and waits for it.
            final ReportInfo[] shown = new ReportInfo[1];
            SwingUtilities.invokeAndWait(() -> {
                if (results.getChildCount() == 1)
                {
                    shown[0] = ((ResultsNodeView) ((ResultsNode) results.getChildAt(0)).getCustomView()).getReportInfo();
                }
            });
            report = shown[0];
        }
        assertNotNull("no report shown", report);
        assertTrue(new File(report.getDirectory(), "index.html").isFile());
        ResultsNode run = (ResultsNode) results.getChildAt(0);
        // The sample suite's single test is expected to pass, and the node's properties show the
        // same count.
        assertEquals(1, run.getTestSuiteResult().getPassCount());
        assertEquals("1", properties(run).get("Passed"));
    }
}
