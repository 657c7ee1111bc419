package aws.sqs;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.ClasspathPropertiesFileCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the ids of new DNA accounts to an SQS queue. Settings: sqs.queue (the queue's name,
 * "dna-accounts" by default), sqs.region (a Regions constant, US_EAST_1 by default) and
 * sqs.endpoint (the region's endpoint unless set). Credentials come from AwsCredentials.properties
 * on the classpath.
 */
public class SqsManager {

    private static final Logger logger = LoggerFactory.getLogger(SqsManager.class);

    private static AmazonSQSClient sqsClient;
    private static String queueUrl;

    /**
     * Builds the client and looks up the queue URL once, under the class lock. sqsClient is
     * assigned only here, so getQueueUrl must run before sqsClient is used. If the lookup throws,
     * queueUrl stays null and the next call builds a new client.
     */
    private static synchronized String getQueueUrl() {
        if (queueUrl == null) {
            sqsClient = new AmazonSQSClient(new ClasspathPropertiesFileCredentialsProvider(), new ClientConfiguration());
            // Regions.valueOf throws IllegalArgumentException for a name that is not a Regions
            // constant, such as "us-east-1".
            sqsClient.setRegion(Region.getRegion(Regions.valueOf(System.getProperty("sqs.region", "US_EAST_1"))));
            if (System.getProperty("sqs.endpoint") != null) {
                // Set after the region, so an explicit endpoint overrides the region's own
                // endpoint.
                sqsClient.setEndpoint(System.getProperty("sqs.endpoint"));
            }
            queueUrl = sqsClient.getQueueUrl(System.getProperty("sqs.queue", "dna-accounts")).getQueueUrl();
        }
        return queueUrl;
    }

    public static void putDnaAccountIdIntoQueue(String level3DNAAccountId) {
        logger.info("putDnaAccountIdIntoQueue() : " + level3DNAAccountId);
        // Stopped in finally, so failed sends are timed as well.
        Monitor monitor = MonitorFactory.start("AWS: SqsManager.putDnaAccountIdIntoQueue");
        try {
            String url = getQueueUrl();
            sqsClient.sendMessage(new SendMessageRequest(url, level3DNAAccountId));
        } finally {
            monitor.stop();
        }
    }
}
