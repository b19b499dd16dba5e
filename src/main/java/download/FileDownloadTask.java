package download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Downloads one URL into a file. Blocking: run call() off the main thread. The mime type is sent as
 * the Accept header. The file is written under a temporary name and renamed when complete, so a
 * failed download leaves no partial file behind.
 */
public class FileDownloadTask implements Callable<File> {

    private static final int TIMEOUT_MS = 30000;

    private final String url;
    private final String mimeType;
    private final File output;
    private final boolean overwrite;

    /**
     * @param overwrite true downloads again over an existing output file; false keeps an existing
     *                  file and returns it without downloading.
     */
    public FileDownloadTask(String url, String mimeType, File output, boolean overwrite) {
        this.url = url;
        this.mimeType = mimeType;
        this.output = output;
        this.overwrite = overwrite;
    }

    /**
     * Returns the output file with the downloaded content.
     *
     * @throws RuntimeException when the server answers with an error or the transfer or the
     *                          writing fails
     */
    @Override
    public File call() {
        if (!overwrite && output.isFile()) {
            return output;
        }
        File dir = output.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new RuntimeException("cannot create " + dir);
        }
        File partial = new File(dir, output.getName() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            if (mimeType != null) {
                connection.setRequestProperty("Accept", mimeType);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            if (output.exists() && !output.delete()) {
                throw new IOException("cannot replace " + output);
            }
            if (!partial.renameTo(output)) {
                throw new IOException("cannot write " + output);
            }
            return output;
        } catch (IOException e) {
            partial.delete();
            throw new RuntimeException("download of " + url + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
