package example.job;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.talend.cbp.common.CBPHelper;
import org.talend.cbp.common.DataReadTrackerSafeAPI;
import org.talend.cbp.common.JobType;

/**
 * A job bundle as a generated job uses the bundle's API: authorized at start, its input counted,
 * its counter sealed at stop. The framework properties example.executionId (absent: an unmanaged
 * job) and example.input (the file it reads) drive it.
 */
public class ExampleJob implements BundleActivator {

    private final String jobExecutionId = UUID.randomUUID().toString();

    private String executionId;

    @Override
    public void start(BundleContext context) throws Exception {
        String originalExecutionId = context.getProperty("example.executionId");
        executionId = CBPHelper.checkAuthorization(true, true, JobType.JOB, "example-build-1", false,
                originalExecutionId, jobExecutionId, CBPHelper.isManaged(originalExecutionId), "8.0.1", "8.0",
                "20261201_1200", getClass(), getClass().getClassLoader());
        System.out.printf("Example job started with execution id %s%n", executionId);

        String input = context.getProperty("example.input");
        if (input != null) {
            DataReadTrackerSafeAPI.setExecutionId(executionId, jobExecutionId, false);
            for (String line : Files.readAllLines(Path.of(input))) {
                DataReadTrackerSafeAPI.add(line.getBytes().length + 1L);
                DataReadTrackerSafeAPI.incrementEventCounter();
            }
            DataReadTrackerSafeAPI.reset();
        }
    }

    @Override
    public void stop(BundleContext context) {
        DataReadTrackerSafeAPI.setExecutionId(executionId, jobExecutionId, false);
        DataReadTrackerSafeAPI.sealCounter();
        DataReadTrackerSafeAPI.reset();
    }
}
