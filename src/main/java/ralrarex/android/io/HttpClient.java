package ralrarex.android.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ralrarex.android.util.DataIo;
import ralrarex.android.util.StringUtil;

/**
 * HTTP over HttpURLConnection, so the JVM's standard proxy settings (http.proxyHost,
 * http.proxyPort) reach every request. A body makes the request a POST, none a GET.
 *
 * A reply other than 200 is a failure: its body's first line is the error code, the second the
 * message and the rest the detail; a 5xx reply without a code is -300, and a failure to reach the
 * server is -1.
 */
public class HttpClient {
    private static int status;
    private static int errorCode;
    private static String errorMessage = "";
    private static String errorDetail = "";

    public static synchronized byte[] request(String url, byte[] body, boolean flag) throws IOException {
        status = 0;
        errorCode = 0;
        errorMessage = "";
        errorDetail = "";
        HttpURLConnection connection;
        int responseCode;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            status = -1;
            errorCode = -1;
            errorMessage = String.valueOf(e.getMessage());
            throw e;
        }
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try (InputStream in = connection.getInputStream()) {
                return DataIo.readAll(in);
            }
        }
        status = responseCode;
        InputStream err = connection.getErrorStream();
        String text = "";
        if (err != null) {
            try (InputStream in = err) {
                text = new String(DataIo.readAll(in), "UTF-8");
            }
        }
        String[] lines = StringUtil.split(text, "\n", true);
        try {
            errorCode = Integer.parseInt(lines[0].trim());
        } catch (NumberFormatException e) {
            errorCode = responseCode >= 500 ? -300 : -responseCode;
        }
        errorMessage = lines.length > 1 ? lines[1] : "HTTP " + responseCode;
        StringBuilder detail = new StringBuilder();
        for (int i = 2; i < lines.length; i++) {
            if (i > 2) {
                detail.append('\n');
            }
            detail.append(lines[i]);
        }
        errorDetail = detail.toString();
        throw new IOException(errorMessage);
    }

    /** 0 after a success, -1 when the server could not be reached, else the HTTP status. */
    public static int getStatus() {
        return status;
    }

    public static int getErrorCode() {
        return errorCode;
    }

    public static String getErrorMessage() {
        return errorMessage;
    }

    public static String getErrorDetail() {
        return errorDetail;
    }
}
