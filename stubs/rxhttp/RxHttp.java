/*
 * Stand-in for the RxHttp library (not served by the reachable registries): an HTTP GET over
 * java.net that saves the body to a file, with its progress and its result delivered on the
 * given scheduler; an HTTP error status or an IO failure ends in onError.
 */
package rxhttp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

public final class RxHttp {

    private final String url;
    private long startIndex;
    private long endIndex = -1;

    private RxHttp(String url) {
        this.url = url;
    }

    public static RxHttp get(String url) {
        return new RxHttp(url);
    }

    /** Asks for bytes startIndex to endIndex (-1: to the end); a 206 answer is appended to the file. */
    public RxHttp setRangeHeader(long startIndex, long endIndex, boolean connectLastProgress) {
        // connectLastProgress is ignored here: after a 206 answer, progress always counts from
        // startIndex, whereas RxHttp starts it from zero when that flag is false.
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        return this;
    }

    public Observable<String> asDownload(String destPath, Scheduler scheduler, Consumer<Progress> progressConsumer) {
        return Observable.create(emitter -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (startIndex > 0 || endIndex >= 0) {
                    connection.setRequestProperty("Range",
                            "bytes=" + startIndex + "-" + (endIndex >= 0 ? endIndex : ""));
                }
                int code = connection.getResponseCode();
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                boolean append = code == HttpURLConnection.HTTP_PARTIAL;
                long current = append ? startIndex : 0;
                long length = connection.getContentLengthLong();
                long total = length < 0 ? -1 : current + length;
                int lastPercent = -1;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(destPath, append)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        current += n;
                        int percent = total > 0 ? (int) (current * 100 / total) : 0;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            emitter.onNext(new Progress(percent, current, total));
                        }
                    }
                }
                emitter.onNext(destPath);
                emitter.onComplete();
            } finally {
                connection.disconnect();
            }
        }).subscribeOn(Schedulers.io()).observeOn(scheduler).doOnNext(item -> {
            if (item instanceof Progress) {
                progressConsumer.accept((Progress) item);
            }
        }).ofType(String.class);
    }

    public static final class Progress {
        private final int progress;
        private final long currentSize;
        private final long totalSize;

        Progress(int progress, long currentSize, long totalSize) {
            this.progress = progress;
            this.currentSize = currentSize;
            this.totalSize = totalSize;
        }

        /** 0-100 */
        public int getProgress() {
            return progress;
        }

        public long getCurrentSize() {
            return currentSize;
        }

        /** -1 when the server does not say */
        public long getTotalSize() {
            return totalSize;
        }
    }
}
