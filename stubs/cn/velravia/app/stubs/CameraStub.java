/*
 * Stand-in for the device's back camera (Camera2) under Robolectric, whose own camera stand-in
 * opens a device but runs no capture pipeline. install() adds a 2-megapixel back camera to
 * Robolectric's CameraManager with the characteristics an app reads (facing, sensor orientation,
 * flash, partial result count, stream configuration map with preview and JPEG sizes). The shadows
 * below (registered in robolectric.properties) do the rest as a device would:
 * - Display: a TextureView gets its SurfaceTexture once it has a size (a device's first hardware
 *   draw), so onSurfaceTextureAvailable reaches the app. Robolectric draws no TextureView content,
 *   so the preview frames run but a screenshot shows no picture there.
 * - Device: createCaptureSession with no handler calls back on the caller's looper.
 * - Session: a sensor that runs one request a frame (queued captures first, else the repeating
 *   one), keeps the 3A state from each request's triggers (AF locks on TRIGGER_START in an auto
 *   mode, unlocks on CANCEL, scans then focuses in continuous mode; AE converges, PRECAPTURE while
 *   triggered), reports each frame as started, a partial (3A) and a total capture result, and for
 *   every JPEG ImageReader among the targets renders the scene at the reader's size and encodes it.
 * - Reader: hands those JPEG images out of acquireNextImage/acquireLatestImage (one plane holding
 *   the JPEG bytes, as on a device); any other image comes from Robolectric's native ImageReader.
 */
package cn.velravia.app.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

public final class CameraStub
{
	public static final String BACK_ID = "0";
	/** Sizes the sensor streams (4:3 and 16:9 preview, 4:3 JPEG); time between frames. */
	private static final Size[] PREVIEW_SIZES = { new Size(1600, 1200), new Size(1280, 960), new Size(1280, 720), new Size(960, 720), new Size(640, 480) };
	private static final Size[] JPEG_SIZES = { new Size(1600, 1200), new Size(1280, 960), new Size(640, 480) };
	private static final long FRAME_MS = 100;
	/** The HAL format a JPEG stream is configured with (HAL_PIXEL_FORMAT_BLOB). */
	private static final int HAL_BLOB = 0x21;

	/** Adds the back camera to the device's CameraManager; AppHost.start calls it for every new device. */
	public static void install()
	{
		CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics sc = Shadow.extract(c);
		sc.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		sc.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
		sc.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		sc.set(CameraCharacteristics.REQUEST_PARTIAL_RESULT_COUNT, 2);
		StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
		for (Size s : PREVIEW_SIZES)
		{
			map.addOutputSize(s);
		}
		for (Size s : JPEG_SIZES)
		{
			map.addOutputSize(HAL_BLOB, s);
		}
		sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera(BACK_ID, c);
	}

	/** What the lens sees at a frame: sky over a lawn, a sheet of paper lying on it, the sun moving along. */
	static byte[] Scene(int width, int height, long frame)
	{
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bmp);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new LinearGradient(0, 0, 0, height * 0.4f, 0xFF5AA0E6, 0xFFBFE0FF, Shader.TileMode.CLAMP));
		cv.drawRect(0, 0, width, height * 0.4f, paint);
		paint.setShader(new LinearGradient(0, height * 0.4f, 0, height, 0xFF4C9A3C, 0xFF2E6B22, Shader.TileMode.CLAMP));
		cv.drawRect(0, height * 0.4f, width, height, paint);
		paint.setShader(null);
		paint.setColor(0xFFFFD23C);
		cv.drawCircle(width * (0.1f + 0.8f * (frame % 50) / 50f), height * 0.15f, height * 0.08f, paint);
		Path sheet = new Path();
		sheet.moveTo(width * 0.30f, height * 0.50f);
		sheet.lineTo(width * 0.72f, height * 0.47f);
		sheet.lineTo(width * 0.78f, height * 0.90f);
		sheet.lineTo(width * 0.25f, height * 0.93f);
		sheet.close();
		paint.setColor(Color.WHITE);
		cv.drawPath(sheet, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		bmp.recycle();
		return out.toByteArray();
	}

	/** The device's display compositor: a TextureView's surface exists once it is laid out. */
	@Implements(TextureView.class)
	public static class Display extends ShadowTextureView
	{
		@RealObject
		private TextureView m_View;

		@Implementation
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			TextureViewReflector view = reflector(TextureViewReflector.class, m_View);
			view.onSizeChanged(w, h, oldw, oldh);
			if (view.getSurface() == null && w > 0 && h > 0)
			{
				SurfaceTexture surface = new SurfaceTexture(false);
				surface.setDefaultBufferSize(w, h);
				view.setSurface(surface);
				if (m_View.getSurfaceTextureListener() != null)
				{
					m_View.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, w, h);
				}
			}
		}
	}

	@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
	public static class Device extends ShadowCameraDeviceImpl
	{
		@Override
		@Implementation
		protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
				throws android.hardware.camera2.CameraAccessException
		{
			super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
		}
	}

	/** One request waiting for the sensor, with where its results go. */
	private static final class Job
	{
		final CaptureRequest m_Request;
		final CameraCaptureSession.CaptureCallback m_Callback;
		final Handler m_Handler;

		Job(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
		{
			m_Request = request;
			m_Callback = callback;
			m_Handler = handler != null ? handler : new Handler(Looper.myLooper());
		}
	}

	@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
	public static class Session extends ShadowCameraCaptureSessionImpl
	{
		@RealObject
		private CameraCaptureSessionImpl m_Session;
		private final ArrayDeque<Job> m_Captures = new ArrayDeque<>();
		private Job m_Repeating;
		private Handler m_Sensor;
		private boolean m_Closed;
		private long m_Frame;
		private int m_AfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
		private int m_AeState = CaptureResult.CONTROL_AE_STATE_CONVERGED;

		@Override
		@Implementation
		protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
		{
			m_Repeating = new Job(request, callback, handler);
			return Start();
		}

		@Override
		@Implementation
		protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
		{
			m_Captures.add(new Job(request, callback, handler));
			return Start();
		}

		@Implementation
		protected void stopRepeating()
		{
			m_Repeating = null;
		}

		@Override
		@Implementation
		protected void close()
		{
			m_Closed = true;
			m_Repeating = null;
			m_Captures.clear();
			super.close();
		}

		private int Start()
		{
			if (m_Sensor == null)
			{
				m_Sensor = new Handler(Looper.myLooper());
				m_Sensor.postDelayed(this::Frame, FRAME_MS);
			}
			return (int) m_Frame;
		}

		/** One sensor frame: the next request's 3A, outputs and results. */
		private void Frame()
		{
			Job job = m_Captures.isEmpty() ? m_Repeating : m_Captures.poll();
			if (m_Closed || job == null)
			{
				m_Sensor = null;
				return;
			}
			long frame = m_Frame++;
			long time = SystemClock.elapsedRealtimeNanos();
			CaptureRequest request = job.m_Request;
			Integer afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
			Integer afTrigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
			boolean auto = afMode != null && afMode != CaptureRequest.CONTROL_AF_MODE_OFF && afMode != CaptureRequest.CONTROL_AF_MODE_EDOF;
			boolean locked = m_AfState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || m_AfState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;
			if (!auto || (afTrigger != null && afTrigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL))
			{
				m_AfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
			}
			else if (afTrigger != null && afTrigger == CaptureRequest.CONTROL_AF_TRIGGER_START)
			{
				m_AfState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
			}
			else if (!locked && (afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE || afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO))
			{
				m_AfState = m_AfState == CaptureResult.CONTROL_AF_STATE_INACTIVE ? CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN : CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
			}
			Integer aeTrigger = request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER);
			m_AeState = aeTrigger != null && aeTrigger == CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START
					? CaptureResult.CONTROL_AE_STATE_PRECAPTURE : CaptureResult.CONTROL_AE_STATE_CONVERGED;

			for (Surface target : request.getTargets())
			{
				ImageReader reader = Reader.Of(target);
				if (reader != null && reader.getImageFormat() == ImageFormat.JPEG)
				{
					Reader.Queue(reader, new Jpeg(Scene(reader.getWidth(), reader.getHeight(), frame), reader.getWidth(), reader.getHeight(), time));
				}
			}

			CaptureResult partial = ShadowCaptureResult.newCaptureResult();
			ShadowCaptureResult sp = Shadow.extract(partial);
			sp.set(CaptureResult.CONTROL_AF_STATE, m_AfState);
			sp.set(CaptureResult.CONTROL_AE_STATE, m_AeState);
			android.hardware.camera2.TotalCaptureResult total = TotalCaptureResultBuilder.newBuilder()
					.set(CaptureResult.CONTROL_AF_STATE, m_AfState)
					.set(CaptureResult.CONTROL_AE_STATE, m_AeState)
					.set(CaptureResult.SENSOR_TIMESTAMP, time)
					.setSequenceId((int) frame)
					.build();
			CameraCaptureSession.CaptureCallback cb = job.m_Callback;
			if (cb != null)
			{
				job.m_Handler.post(() -> {
					cb.onCaptureStarted(m_Session, request, time, frame);
					cb.onCaptureProgressed(m_Session, request, partial);
					cb.onCaptureCompleted(m_Session, request, total);
				});
			}
			m_Sensor.postDelayed(this::Frame, FRAME_MS);
		}
	}

	/** A JPEG image as a device delivers it: one plane with the compressed bytes. */
	private static final class Jpeg extends Image
	{
		private final ByteBuffer m_Bytes;
		private final int m_Width, m_Height;
		private final long m_Time;

		Jpeg(byte[] jpeg, int width, int height, long time)
		{
			m_Bytes = ByteBuffer.wrap(jpeg);
			m_Width = width;
			m_Height = height;
			m_Time = time;
			mIsImageValid = true;
		}

		@Override public int getFormat() { return ImageFormat.JPEG; }
		@Override public int getWidth() { return m_Width; }
		@Override public int getHeight() { return m_Height; }
		@Override public long getTimestamp() { return m_Time; }
		@Override public int getTransform() { return 0; }
		@Override public int getScalingMode() { return 0; }
		@Override public void close() { mIsImageValid = false; }

		@Override
		public Plane[] getPlanes()
		{
			return new Plane[] { new Plane()
			{
				@Override public int getRowStride() { return 0; }
				@Override public int getPixelStride() { return 0; }
				@Override public ByteBuffer getBuffer() { return m_Bytes; }
			} };
		}
	}

	@Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
	public static class Reader extends ShadowNativeImageReader
	{
		private static final Map<Surface, ImageReader> s_OfSurface = Collections.synchronizedMap(new WeakHashMap<>());
		@RealObject
		private ImageReader m_Reader;
		private final ArrayDeque<Image> m_Images = new ArrayDeque<>();

		static ImageReader Of(Surface surface)
		{
			return s_OfSurface.get(surface);
		}

		static void Queue(ImageReader reader, Image image)
		{
			Reader shadow = Shadow.extract(reader);
			shadow.m_Images.add(image);
			reflector(ImageReaderReflector.class).postEventFromNative(new WeakReference<>(reader));
		}

		@Override
		@Implementation
		protected Surface getSurface()
		{
			Surface surface = super.getSurface();
			s_OfSurface.put(surface, m_Reader);
			return surface;
		}

		@Implementation
		protected Image acquireNextImage()
		{
			return m_Images.isEmpty() ? reflector(ImageReaderReflector.class, m_Reader).acquireNextImage() : m_Images.poll();
		}

		@Implementation
		protected Image acquireLatestImage()
		{
			Image last = null;
			while (!m_Images.isEmpty())
			{
				last = m_Images.poll();
			}
			return last != null ? last : reflector(ImageReaderReflector.class, m_Reader).acquireLatestImage();
		}
	}

	@ForType(TextureView.class)
	interface TextureViewReflector
	{
		@Direct
		void onSizeChanged(int w, int h, int oldw, int oldh);

		@Accessor("mSurface")
		SurfaceTexture getSurface();

		@Accessor("mSurface")
		void setSurface(SurfaceTexture surface);
	}

	@ForType(ImageReader.class)
	interface ImageReaderReflector
	{
		@Direct
		Image acquireNextImage();

		@Direct
		Image acquireLatestImage();

		@Static
		void postEventFromNative(Object weakSelf);
	}
}
