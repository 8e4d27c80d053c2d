package cn.velravia.app.stubs;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.zip.Deflater;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stand-in for the device's media codecs (Robolectric's ShadowMediaCodec and ShadowMediaCodecList):
 * the codec list holds what a device has for the movie, an AVC encoder taking YUV420Planar frames,
 * an AAC encoder and a raw PCM decoder. No compression standard is implemented, but every output
 * comes from its input: the "AVC" encoder deflates each I420 frame into one sample framed as an
 * IDR NAL unit and reports csd-0/csd-1 (SPS/PPS stand-ins holding the configured size); the "AAC"
 * encoder deflates each PCM chunk and reports the real AudioSpecificConfig of its rate and
 * channels as csd-0; the raw decoder hands the PCM through, as Android's raw decoder does.
 */
public final class MediaCodecStub
{
	public static final String AVC_ENCODER = "c2.stub.avc.encoder";
	public static final String AAC_ENCODER = "c2.stub.aac.encoder";
	public static final String RAW_DECODER = "c2.stub.raw.decoder";
	private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	private MediaCodecStub()
	{
	}

	/** Set up from AppHost.start(). */
	public static void install()
	{
		ShadowMediaCodecList.addCodec(info(AVC_ENCODER, MediaFormat.MIMETYPE_VIDEO_AVC, true, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar));
		ShadowMediaCodecList.addCodec(info(AAC_ENCODER, MediaFormat.MIMETYPE_AUDIO_AAC, true));
		ShadowMediaCodecList.addCodec(info(RAW_DECODER, MediaFormat.MIMETYPE_AUDIO_RAW, false));
		// by name (createByCodecName) and by type (createEncoderByType / createDecoderByType)
		ShadowMediaCodec.CodecConfig avc = new ShadowMediaCodec.CodecConfig(1 << 20, (1 << 20) + 1024, new Deflate(new byte[]{0, 0, 0, 1, 0x65}, true));
		ShadowMediaCodec.CodecConfig aac = new ShadowMediaCodec.CodecConfig(1 << 17, (1 << 17) + 1024, new Deflate(new byte[0], false));
		ShadowMediaCodec.CodecConfig raw = new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in));
		ShadowMediaCodec.addEncoder(AVC_ENCODER, avc);
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, avc);
		ShadowMediaCodec.addEncoder(AAC_ENCODER, aac);
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, aac);
		ShadowMediaCodec.addDecoder(RAW_DECODER, raw);
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, raw);
	}

	private static MediaCodecInfo info(String name, String mime, boolean encoder, int... colors)
	{
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, mime);
		return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(format).setIsEncoder(encoder).setColorFormats(colors).build())
				.build();
	}

	/** Deflates each input buffer into one output sample behind a fixed prefix. */
	private static final class Deflate implements ShadowMediaCodec.CodecConfig.Codec
	{
		private final byte[] m_Prefix;
		private final boolean m_Video;

		Deflate(byte[] prefix, boolean video)
		{
			m_Prefix = prefix;
			m_Video = video;
		}

		@Override
		public void process(ByteBuffer in, ByteBuffer out)
		{
			if (!in.hasRemaining())
			{
				return; // an empty end-of-stream buffer gives an empty sample
			}
			byte[] data = new byte[in.remaining()];
			in.get(data);
			Deflater deflater = new Deflater(Deflater.BEST_SPEED);
			deflater.setInput(data);
			deflater.finish();
			byte[] packed = new byte[data.length + 64];
			int n = deflater.deflate(packed);
			deflater.end();
			out.put(m_Prefix).put(packed, 0, n);
		}

		@Override
		public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags)
		{
			if (m_Video)
			{
				int w = format.getInteger(MediaFormat.KEY_WIDTH), h = format.getInteger(MediaFormat.KEY_HEIGHT);
				format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, (byte) (w >> 8), (byte) w, (byte) (h >> 8), (byte) h}));
				format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68}));
				return;
			}
			int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			int index = 0;
			while (index < AAC_RATES.length - 1 && AAC_RATES[index] != rate)
			{
				index++;
			}
			// AudioSpecificConfig: 5 bits object type (2 = AAC LC), 4 bits rate index, 4 bits channels
			format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{(byte) (2 << 3 | index >> 1), (byte) ((index & 1) << 7 | channels << 3)}));
		}
	}
}
