/*
 * Splits a file into fixed-size segments, sends each one with uploadAFileSegment, asks the service
 * to join them under the file's own name, and then polls the assembly status once a second until
 * it is no longer "in progress".
 */
import com.brironia.ionreporter.clients.irujava8.WSStubConnections;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Uploads a file in segments to the data service, has the service assemble them and prints each answer.
 * Usage: UploadSegmentsExample serverURL token file [segment size, 1024]
 */
public class UploadSegmentsExample {

    public static void main(String[] args) throws Exception {
        File file = new File(args[2]);
        int segmentSize = args.length > 3 ? Integer.parseInt(args[3]) : 1024;
        WSStubConnections connections = new WSStubConnections();
        connections.setServerURL(args[0]);
        connections.setAuthToken(args[1]);
        connections.setDataRootSubFolder("example");
        connections.setPluginSubmissionCount("1");

        byte[] bytes = Files.readAllBytes(file.toPath());
        int segmentCount = 0;
        // With 2500 bytes and the default size of 1024, the segments are bytes 0–1024, 1024–2048
        // and 2048–2500, named name.0 to name.2, and segmentCount ends at 3. An empty file sends
        // no segment and leaves the count at 0.
        for (int start = 0; start < bytes.length; start += segmentSize) {
            byte[] segment = Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + segmentSize));
            System.out.println(connections.uploadAFileSegment("uploads", file.getName() + "." + segmentCount++, segment));
        }
        // The MD5 of the whole file as 32 lower-case hex digits. The positive BigInteger and the
        // zero padding keep digest bytes that start with zero.
        String checksum = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        System.out.println(connections.assembleFileOnBackGround("uploads", file.getName(), segmentCount, checksum));
        while (true) {
            String status = connections.assembleFileOnBackGroundStatus("uploads", file.getName());
            System.out.println(status);
            if (!status.equals("in progress"))
                break;
            Thread.sleep(1000);
        }
    }
}
