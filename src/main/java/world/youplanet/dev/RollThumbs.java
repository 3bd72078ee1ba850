/*
 * Answers WebView requests whose path starts with PREFIX by parsing a media id and query options,
 * then returning JPEG thumbnail bytes. A cache hit is answered at once. On a miss, a decode job
 * goes to a three-thread pool whose queue runs the newest task first, and a Pending body makes the
 * WebView's reading thread wait for it. Android 10 and later use loadThumbnail; older versions use
 * the legacy thumbnail and apply the rotation by hand. Results are JPEG-compressed into a
 * byte-bounded LRU cache, which is read on the request path and written from pool threads. Closing
 * a body whose decode is not done cancels the job.
 */
package world.youplanet.dev;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.Size;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Serves media-store thumbnails to the WebView, decoded on a small background pool
 * and kept in an in-memory cache.
 */
final class RollThumbs {

  /**
   * Everything after this prefix must be the decimal media id, for example "/_yp_roll/t/42" gives
   * id 42.
   */
  static final String PREFIX = "/_yp_roll/t/";

  /**
   * JPEG quality on the 0 to 100 scale that Bitmap.compress takes.
   */
  private static final int QUALITY = 78;

  private final ContentResolver resolver;
  private final Bridge bridge;
  /**
   * Capacity is counted in bytes because sizeOf returns the array length, so about 16 MiB of
   * encoded JPEGs are held before the least recently used entries are evicted. LruCache
   * synchronizes its own get and put, so pool threads and request threads share it.
   */
  private final LruCache<String, byte[]> cache = new LruCache<String, byte[]>(16 * 1024 * 1024) {
    @Override
    protected int sizeOf(String key, byte[] value) {
      return value.length;
    }
  };
  private final ThreadPoolExecutor pool;

  RollThumbs(Context context, Bridge bridge) {
    this.resolver = context.getContentResolver();
    this.bridge = bridge;
    // Core and maximum are both 3. Because the Lifo deque has no capacity limit, extra tasks queue
    // instead of adding threads.
    this.pool = new ThreadPoolExecutor(3, 3, 20L, TimeUnit.SECONDS, new Lifo());
    // Idle threads, core ones included, stop after 20 seconds, so the pool holds no threads when
    // no thumbnails are requested.
    this.pool.allowCoreThreadTimeOut(true);
  }

  /**
   * Answers thumbnail requests under {@link #PREFIX} from the app's own origin and
   * returns null for everything else.
   */
  WebResourceResponse intercept(WebResourceRequest request) {
    Uri url = request.getUrl();
    String path = url.getPath();
    if (path == null || !path.startsWith(PREFIX)) {
      return null;
    }
    // Only the app's own origin is answered.
    String base = bridge.getAppUrl();
    // The authority includes host and port, so a request to the same host on another port is not
    // answered.
    String origin = base == null ? null : Uri.parse(base).getAuthority();
    if (origin == null || !origin.equals(url.getAuthority())) {
      return null;
    }

    long id;
    try {
      // Empty, non-numeric or out-of-range ids fall to the 404 response.
      id = Long.parseLong(path.substring(PREFIX.length()));
    } catch (NumberFormatException error) {
      return missing();
    }
    // Only k=v selects the video collection; any other value, or none, means images.
    boolean video = "v".equals(url.getQueryParameter("k"));
    int size = clamp(url.getQueryParameter("s"));
    // Degrees of rotation; a missing or bad value gives 0. The rotation is applied only on the
    // pre-Android 10 path.
    int rotation = parse(url.getQueryParameter("r"));

    // The "m" parameter is part of the cache key, so a changed value gets a fresh thumbnail.
    String mtime = url.getQueryParameter("m");
    // A missing m becomes the text "null" in the key. For example, id 42, s=300 and m=5 give
    // "42:300:5".
    String key = id + ":" + size + ":" + mtime;

    byte[] hit = cache.get(key);
    if (hit != null) {
      return ok(new ByteArrayInputStream(hit));
    }

    // The same signal is shared by the job and the response body, so closing the body can abort
    // loadThumbnail.
    CancellationSignal signal = new CancellationSignal();
    Future<byte[]> job =
      pool.submit(() -> {
        // Runs on a pool thread. A null result is not cached, so a later request for the same key
        // tries again.
        byte[] bytes = build(id, video, size, rotation, signal);
        if (bytes != null) {
          cache.put(key, bytes);
        }
        return bytes;
      });
    // Returns a 200 response at once; the wait happens later, when the WebView reads the body.
    return ok(new Pending(job, signal));
  }

  /**
   * Returns JPEG bytes, or null on cancellation, a missing thumbnail or any thrown error.
   */
  private byte[] build(long id, boolean video, int size, int rotation, CancellationSignal signal) {
    // The body may have been closed while this task still sat in the queue.
    if (signal.isCanceled()) {
      return null;
    }
    Bitmap bitmap = null;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        Uri collection = video
          ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
          : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The requested size is a square bound, from 64 to 512 pixels after clamp.
        bitmap = resolver.loadThumbnail(
          ContentUris.withAppendedId(collection, id),
          new Size(size, size),
          signal
        );
      } else {
        // Apply the requested rotation to the legacy thumbnail.
        bitmap = legacy(id, video);
        if (bitmap != null && rotation != 0) {
          Matrix matrix = new Matrix();
          matrix.postRotate(rotation);
          // With filtering on, rotating by 90 degrees swaps width and height, for example 96x128
          // becomes 128x96.
          Bitmap turned = Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true
          );
          // createBitmap can return its input unchanged. Recycling it in that case would destroy
          // the result.
          if (turned != bitmap) {
            bitmap.recycle();
          }
          bitmap = turned;
        }
      }
      if (bitmap == null) {
        return null;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream(24 * 1024);
      bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
      return out.toByteArray();
    } catch (Throwable ignored) {
      // Any failure means no thumbnail.
      return null;
    } finally {
      // Safe to recycle on every path, because compress has already copied the pixels into the
      // byte array.
      if (bitmap != null) {
        bitmap.recycle();
      }
    }
  }

  @SuppressWarnings("deprecation")
  private Bitmap legacy(long id, boolean video) {
    // Older than Android 10 only.
    if (video) {
      // MINI_KIND returns the system's small thumbnail; the requested size is not passed on this
      // path.
      return MediaStore.Video.Thumbnails.getThumbnail(
        resolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null
      );
    }
    return MediaStore.Images.Thumbnails.getThumbnail(
      resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null
    );
  }

  private static WebResourceResponse ok(InputStream body) {
    Map<String, String> headers = new HashMap<>();
    // Every success response, including a Pending body that ends up empty, is sent as image/jpeg
    // with a private one-day (86400 s) cache lifetime.
    headers.put("Cache-Control", "private, max-age=86400");
    return new WebResourceResponse("image/jpeg", null, 200, "OK", headers, body);
  }

  private static WebResourceResponse missing() {
    return new WebResourceResponse(
      "text/plain", null, 404, "Not Found", new HashMap<>(), new ByteArrayInputStream(new byte[0])
    );
  }

  /**
   * Traces: null or "abc" parse to 0 and become 256; "1000" becomes 512; "10" becomes 64; "-5"
   * becomes 256.
   */
  private static int clamp(String raw) {
    int value = parse(raw);
    if (value <= 0) {
      value = 256;
    }
    return Math.max(64, Math.min(value, 512));
  }

  private static int parse(String raw) {
    if (raw == null) {
      return 0;
    }
    try {
      return Integer.parseInt(raw);
    } catch (NumberFormatException error) {
      return 0;
    }
  }

  /**
   * A response body that waits for its decode, up to 15 seconds; on failure or
   * timeout it is empty.
   */
  private static final class Pending extends InputStream {

    private final Future<byte[]> job;
    private final CancellationSignal signal;
    /**
     * Filled lazily on the first read, then reused for all later reads.
     */
    private InputStream body;

    Pending(Future<byte[]> job, CancellationSignal signal) {
      this.job = job;
      this.signal = signal;
    }

    private InputStream body() {
      if (body != null) {
        return body;
      }
      byte[] bytes = null;
      try {
        // The first read blocks up to 15 seconds. A timeout, cancellation, interrupt or failed job
        // all leave bytes null, which gives an empty body.
        bytes = job.get(15, TimeUnit.SECONDS);
      } catch (Exception ignored) {
      }
      body = new ByteArrayInputStream(bytes == null ? new byte[0] : bytes);
      return body;
    }

    @Override
    public int read() throws IOException {
      return body().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      return body().read(b, off, len);
    }

    @Override
    public int available() throws IOException {
      // Reports 0 until the first read, so it never blocks on the decode.
      return body == null ? 0 : body.available();
    }

    @Override
    public void close() {
      // A finished job is left alone. Otherwise cancel(true) keeps a queued task from running its
      // body or interrupts a running one, and the signal aborts loadThumbnail or makes build
      // return early.
      if (!job.isDone()) {
        job.cancel(true);
        signal.cancel();
      }
    }
  }

  /**
   * Unbounded queue that runs the most recently submitted thumbnails first.
   */
  private static final class Lifo extends LinkedBlockingDeque<Runnable> {

    @Override
    public boolean offer(Runnable task) {
      // execute enqueues through offer, and workers take from the head, so inserting at the head
      // runs the newest request first.
      return super.offerFirst(task);
    }

    @Override
    public boolean add(Runnable task) {
      return super.offerFirst(task);
    }
  }
}
