/*
 * Captures JPEG frames from the first front-facing camera and keeps only the newest one in memory.
 * start opens the device and a capture session on a dedicated handler thread, blocking the caller
 * up to 10 seconds for each step. It then runs a repeating request into an ImageReader whose
 * listener, keepLatest, stores each new frame and wipes the one it replaces. The caller finishes
 * with either stop, which closes the camera and hands over the last frame, or discard, which
 * closes it and wipes the frame.
 */
package app.synobex.identity;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Holds one front-camera JPEG session open and keeps its latest frame. */
final class FrontCamera {
  /**
   * Upper bound on the chosen JPEG size: 1280 * 960 = 1,228,800 pixels.
   */
  private static final int MAX_PIXELS = 1280 * 960;

  /**
   * Started in start; a thread can be started only once, so each instance supports a single start.
   */
  private final HandlerThread thread = new HandlerThread("synobex-camera");
  private Handler handler;
  private ImageReader reader;
  private CameraDevice device;
  private CameraCaptureSession session;
  private Size size;
  /**
   * Newest JPEG bytes, owned here until stop hands them out; reads and writes happen under this
   * object's lock.
   */
  private byte[] latest;

  void start(Context context) throws Exception {
    thread.start();
    handler = new Handler(thread.getLooper());
    CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    String id = null;
    int orientation = 0;
    // Takes the first camera that reports a front-facing lens; its sensor orientation is later
    // written into every JPEG request.
    for (String candidate : manager.getCameraIdList()) {
      CameraCharacteristics chars = manager.getCameraCharacteristics(candidate);
      Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
      if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
        id = candidate;
        StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        size = largestUnder(map == null ? new Size[0] : map.getOutputSizes(ImageFormat.JPEG));
        Integer deg = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
        orientation = deg == null ? 0 : deg;
        break;
      }
    }
    // Also fails when that camera offers no JPEG size within the pixel limit with at least 64
    // pixels per side.
    if (id == null || size == null) throw new IllegalStateException("no front camera");
    // At most two images can be held; keepLatest closes each image it takes, which returns the
    // buffer to the reader.
    reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
    reader.setOnImageAvailableListener(this::keepLatest, handler);

    // Every open callback counts down, but only onOpened sets device, so a disconnect, an error or
    // a 10-second timeout all end in the exception below.
    CountDownLatch opened = new CountDownLatch(1);
    manager.openCamera(
        id,
        new CameraDevice.StateCallback() {
          @Override
          public void onOpened(CameraDevice camera) {
            device = camera;
            opened.countDown();
          }

          @Override
          public void onDisconnected(CameraDevice camera) {
            camera.close();
            opened.countDown();
          }

          @Override
          public void onError(CameraDevice camera, int error) {
            camera.close();
            opened.countDown();
          }
        },
        handler);
    if (!opened.await(10, TimeUnit.SECONDS) || device == null) {
      throw new IllegalStateException("camera not opened");
    }

    CountDownLatch configured = new CountDownLatch(1);
    createSession(configured);
    if (!configured.await(10, TimeUnit.SECONDS) || session == null) {
      throw new IllegalStateException("camera session");
    }
    // The repeating request keeps frames flowing into the reader until the session closes, at a
    // fixed JPEG quality of 85.
    CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
    request.addTarget(reader.getSurface());
    request.set(CaptureRequest.JPEG_ORIENTATION, orientation);
    request.set(CaptureRequest.JPEG_QUALITY, (byte) 85);
    session.setRepeatingRequest(request.build(), null, handler);
  }

  private void createSession(CountDownLatch configured) throws CameraAccessException {
    device.createCaptureSession(
        Collections.singletonList(reader.getSurface()),
        new CameraCaptureSession.StateCallback() {
          @Override
          public void onConfigured(CameraCaptureSession created) {
            session = created;
            configured.countDown();
          }

          @Override
          public void onConfigureFailed(CameraCaptureSession created) {
            configured.countDown();
          }
        },
        handler);
  }

  private void keepLatest(ImageReader imageReader) {
    // acquireLatestImage skips older queued images, and try-with-resources closes the image once
    // its bytes are copied out.
    try (Image image = imageReader.acquireLatestImage()) {
      if (image == null) return;
      ByteBuffer buffer = image.getPlanes()[0].getBuffer();
      byte[] data = new byte[buffer.remaining()];
      buffer.get(data);
      // This runs on the camera thread while stop and discard run on the caller's thread. The old
      // frame is wiped before it is replaced; a frame arriving once the camera is closed is wiped.
      synchronized (this) {
        if (reader == null) {
          Bytes.wipe(data);
          return;
        }
        Bytes.wipe(latest);
        latest = data;
      }
    }
  }

  /**
   * Closing first stops new frames, so the frame taken under the lock is final; its bytes pass to
   * the Selfie unwiped, and null comes back if no frame ever arrived.
   */
  PresenceEvidence.Selfie stop(int orientation) {
    close();
    synchronized (this) {
      byte[] jpeg = latest;
      latest = null;
      return jpeg == null ? null : new PresenceEvidence.Selfie(jpeg, size.getWidth(), size.getHeight(), orientation);
    }
  }

  /**
   * The finally block releases device, reader and thread even if closing the session throws;
   * nulling each field makes a repeated call skip those closes.
   */
  void close() {
    try {
      if (session != null) session.close();
    } finally {
      session = null;
      if (device != null) device.close();
      device = null;
      if (reader != null) reader.close();
      reader = null;
      thread.quitSafely();
    }
  }

  /**
   * Holds the lock across close and the wipe, so keepLatest cannot store a frame in between; once
   * it gets the lock, reader is null and it wipes its frame.
   */
  synchronized void discard() {
    close();
    Bytes.wipe(latest);
    latest = null;
  }

  /**
   * Picks the largest area with at most MAX_PIXELS pixels and both sides at least 64; on a tie the
   * earlier size stays. From 1920x1080 (2,073,600, over the limit), 1280x720 (921,600) and 640x480
   * (307,200) it returns 1280x720; with no qualifying size it returns null.
   */
  private static Size largestUnder(Size[] sizes) {
    Size best = null;
    for (Size size : sizes) {
      long pixels = (long) size.getWidth() * size.getHeight();
      if (pixels <= MAX_PIXELS
          && size.getWidth() >= 64
          && size.getHeight() >= 64
          && (best == null || pixels > (long) best.getWidth() * best.getHeight())) {
        best = size;
      }
    }
    return best;
  }
}
