/*
 * Sends file data to a REST service in segments over HTTPS through the Jersey 1 client, then asks
 * the service to join the segments and reports on that joining. A caller first sets the server
 * URL, authorization token, submission count and data-root subfolder through the setters, because
 * every request reads these fields when it builds its path, query and header. Each segment goes up
 * through uploadAFileSegment with its MD5 digest. assembleFileOnBackGround then names the segment
 * count and the whole-file checksum, and assembleFileOnBackGroundStatus is polled for progress.
 * Every call builds a fresh client from getClientConfig and getClientHandler.
 */
package com.brironia.ionreporter.clients.irujava8;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandler;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.HTTPSProperties;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.jersey.multipart.BodyPart;
import com.sun.jersey.multipart.MultiPart;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * REST client for uploading file segments and having the server assemble them.
 */
public class WSStubConnections {

    /**
     * Prepended with a slash to every caller-given furtherDir, so a count of "7" and a furtherDir
     * of "bam" send "7/bam". Left null, string concatenation sends "null/bam".
     */
    private String pluginSubmissionCount = null;
    /**
     * Used as the path segment between the endpoint name and the file name in all three requests.
     */
    private String dataRootSubFolder = null;
    /**
     * Sent unchanged as the Authorization header value.
     */
    private String authToken = "";
    /**
     * Base URI to which the data/... paths are appended.
     */
    private String serverURL = "";
    /**
     * Total attempts, not extra retries, for the two assembly requests. No setter changes it.
     */
    private int ctrlSignalsRetryCount = 3;


    /**
     * Uploads one segment of a file together with the MD5 checksum of the segment.
     *
     * @param furtherDir      The name of the subfolder to be used inside the folder of this plugin's submission count
     * @param dstFileName     The name of the file to store the contents into
     * @param bytesToSend     The array of bytes to send
     * @return                The response text of the service
     */
    public String uploadAFileSegment(String furtherDir, String dstFileName, byte[] bytesToSend) throws Exception {
        // Get the MD5 checksum for the file segment without trying to handle nuances related or type
        // of data etc
        byte[] sum = new byte[0];
        try {
            // The digest covers exactly the bytes sent in the first body part, so the receiver can
            // check the segment it got.
            sum = MessageDigest.getInstance("MD5").digest(bytesToSend);
        } catch (NoSuchAlgorithmException e) {
            e.getMessage();
        }

        // Part order matters to the receiver: the segment bytes come first and the digest second,
        // both as raw octet streams.
        MultiPart multipart = new MultiPart()
                .bodyPart(new BodyPart(bytesToSend, MediaType.APPLICATION_OCTET_STREAM_TYPE));

        multipart.bodyPart(new BodyPart(sum, MediaType.APPLICATION_OCTET_STREAM_TYPE));

        String returnString = "";
        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        queryParams.add("furtherDir", pluginSubmissionCount + "/" + furtherDir);
        // Signum 1 keeps the digest non-negative even when its first byte is 0x80 or above. The
        // %032x format pads the hex to 32 digits, so a digest whose first byte is 0x0a still
        // begins with "0a" rather than "a".
        queryParams.add("md5Checksum", String.format("%032x", new BigInteger(1, sum)));

        // The loop body runs once, with i equal to 1, so a failure is wrapped and thrown on that
        // first attempt.
        for (int i = 1; i > 0; i --) {
            boolean hasException = false;
            ClientConfig config = this.getClientConfig();
            ClientHandler clientHandler = getClientHandler();
            Client client = new Client(clientHandler, config);
            WebResource service = client.resource(UriBuilder.fromUri(serverURL).build());

            try {
                // The path is data/uploadSegment/{dataRootSubFolder}/{dstFileName}, with the
                // folder and checksum as query parameters and the multipart body posted as
                // multipart/mixed.
                ClientResponse response = service.path("data").path("uploadSegment").path(dataRootSubFolder).path(dstFileName).queryParams(queryParams).type("multipart/mixed").header("Authorization", authToken).post(ClientResponse.class, multipart);
                // The body is read before the status check, so the text of a failed response
                // becomes the exception message.
                returnString = response.getEntity(String.class);
                if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                    // Any status other than 200 becomes an exception, which the catch below wraps
                    // and rethrows.
                    throw new RuntimeException(returnString);

                }
                break;
            } catch (Exception e) {
                hasException = true;
                if(i == 1)
                    throw new Exception(e);
            }
            if(!hasException)
                break;
        }
        return returnString;
    }


    /**
     * Asks the service to assemble the uploaded segments into a single file in a background thread.
     * Retries with a pause of one second when the connection timed out.
     *
     * @param furtherDir             The name of the subfolder to be used inside the folder of this plugin's submission count
     * @param destinationFileName    The name of the file to store the contents into
     * @param segmentCount           Number of total file segments.
     * @param sourceFileChecksum     Checksum of original file
     * @return                       The response text of the service
     * @throws Exception             if the request fails
     */
    public String assembleFileOnBackGround(String furtherDir, String destinationFileName, int segmentCount, String sourceFileChecksum) throws Exception {
        // With the field at 3, the request is tried at most three times, with up to two one-second
        // pauses between attempts.
        int retries = ctrlSignalsRetryCount;
        String returnString = "";

        ClientConfig config = getClientConfig();
        ClientHandler clientHandler = getClientHandler();
        Client client = new Client(clientHandler, config);
        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        // The server receives the folder, the target name, the number of segments to join and the
        // whole-file checksum to compare against the joined result.
        queryParams.add("furtherDir", pluginSubmissionCount + "/" + furtherDir);
        queryParams.add("newFileName", destinationFileName);
        queryParams.add("segmentsCount", Integer.toString(segmentCount));
        queryParams.add("fileMd5Sum", sourceFileChecksum);
        WebResource service = client.resource(UriBuilder.fromUri(serverURL).build());

        for (int retry = 1; retry <= retries; retry++) {
            try {
                // No status check is made here, so whatever body the service returns, on success
                // or on error, is handed back to the caller.
                ClientResponse response = service.path("data").path("assembleSegmentsBg").path(dataRootSubFolder).path(destinationFileName).queryParams(queryParams).header("Authorization", authToken).accept("text/plain").post(ClientResponse.class);
                returnString = response.getEntity(String.class);
                break;
            } catch (Exception e) {
                // Only timeouts are retried. Any other failure is thrown at once, even on the
                // first attempt.
                if (e.getMessage().contains("Connection timed out")) {
                    if (retry >= retries)
                        throw e;
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e2) {
                        // Restores the interrupt flag so that callers can still see it, and the
                        // loop then goes on to the next attempt.
                        Thread.currentThread().interrupt();
                    }
                    continue;
                }
                throw e;
            }
        }
        return returnString;
    }

    /**
     * Asks the service for the status of the background assembly of the uploaded segments.
     * Retries with a pause of one second on failure.
     *
     * @param furtherDir             The name of the subfolder to be used inside the folder of this plugin's submission count
     * @param destinationFileName    The name of the file to store the contents into
     * @return                       The response text of the service
     */
    public String assembleFileOnBackGroundStatus(String furtherDir, String destinationFileName) throws Exception {
        int retries = ctrlSignalsRetryCount;
        String returnString = "";

        ClientConfig config = getClientConfig();
        ClientHandler clientHandler = getClientHandler();
        Client client = new Client(clientHandler, config);
        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        queryParams.add("furtherDir", pluginSubmissionCount + "/" + furtherDir);
        WebResource service = client.resource(UriBuilder.fromUri(serverURL).build());

        for (int retry = 1; retry <= retries; retry++) {
            try {
                // This is the polling endpoint. As with assembly, the body text is returned
                // without checking the status code.
                ClientResponse response = service.path("data").path("assembleSegmentsBgStatus").path(dataRootSubFolder).path(destinationFileName).queryParams(queryParams).header("Authorization", authToken).accept("text/plain").post(ClientResponse.class);
                returnString = response.getEntity(String.class);
                break;
            } catch (Exception e) {
                // Unlike assembly, any exception is retried here, and the last one is rethrown
                // once all attempts are used.
                if (retry >= retries)
                    throw e;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e2) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return returnString;
    }

    private ClientConfig getClientConfig() {
        ClientConfig clientConfig = new DefaultClientConfig();
        // Attaches the hostname verifier and SSL context built below to every HTTPS connection
        // made through this configuration.
        clientConfig.getProperties().put(HTTPSProperties.PROPERTY_HTTPS_PROPERTIES, new HTTPSProperties(getHostnameVerifier(), getSSLContext()));
        return clientConfig;
    }

    private static HostnameVerifier getHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession sslSession) {
                return true;
            }
        };
    }

    private static SSLContext getSSLContext() {
        TrustManager x509 = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };
        SSLContext ctx = null;
        try {
            ctx = SSLContext.getInstance("SSL");
            ctx.init(null, new TrustManager[]{x509}, null);
        } catch (GeneralSecurityException ex) {
        }
        return ctx;
    }

    private ClientHandler getClientHandler() {
        // A new URLConnection-based handler is made for each request, so calls share no handler
        // state.
        return new URLConnectionClientHandler();

    }

    /**
     * @return the pluginSubmissionCount
     */
    public String getPluginSubmissionCount() {
        return pluginSubmissionCount;
    }

    /**
     * @param pluginSubmissionCount the pluginSubmissionCount to set
     */
    public void setPluginSubmissionCount(String pluginSubmissionCount) {
        // Must be set before the upload or assembly calls, because their furtherDir query values
        // read it.
        this.pluginSubmissionCount = pluginSubmissionCount;
    }

    /**
     * @return the dataRootSubFolder
     */
    public String getDataRootSubFolder() {
        return dataRootSubFolder;
    }

    /**
     * @param dataRootSubFolder the dataRootSubFolder to set
     */
    public void setDataRootSubFolder(String dataRootSubFolder) {
        // Must be set before any request, because every request path includes it.
        this.dataRootSubFolder = dataRootSubFolder;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        // Read on each request, so a new token applies from the next call onward.
        this.authToken = authToken;
    }

    public String getServerURL() {
        return serverURL;
    }

    public void setServerURL(String serverURL) {
        // Read when each request builds its base resource, so a change affects only later calls.
        this.serverURL = serverURL;
    }
}
