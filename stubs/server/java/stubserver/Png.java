/*
 * Part of the local stand-in for the SDK's servers (stubs/server): a tiny PNG encoder for the sample site's
 * placeholder images (tiles, 3D map images), so that no binary image is kept in the sources.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/** Encodes solid-colour 8-bit RGB PNG images (any decoder, BitmapFactory included, reads them). */
final class Png {
	private static final byte[] SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };

	private Png() {
	}

	/**
	 * @param aWidth width in pixels
	 * @param aHeight height in pixels
	 * @param aRgb colour 0xRRGGBB
	 * @return the PNG file bytes
	 */
	static byte[] solid(int aWidth, int aHeight, int aRgb) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.write(SIGNATURE);

		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(aWidth);
		h.writeInt(aHeight);
		h.writeByte(8); // bit depth
		h.writeByte(2); // colour type: RGB
		h.writeByte(0); // compression
		h.writeByte(0); // filter
		h.writeByte(0); // no interlace
		chunk(data, "IHDR", header.toByteArray());

		byte[] row = new byte[1 + 3 * aWidth]; // filter type 0, then RGB triples
		for (int x = 0; x < aWidth; x++) {
			row[1 + 3 * x] = (byte) (aRgb >> 16);
			row[2 + 3 * x] = (byte) (aRgb >> 8);
			row[3 + 3 * x] = (byte) aRgb;
		}
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		DeflaterOutputStream z = new DeflaterOutputStream(pixels, deflater);
		for (int y = 0; y < aHeight; y++) {
			z.write(row);
		}
		z.close();
		deflater.end();
		chunk(data, "IDAT", pixels.toByteArray());
		chunk(data, "IEND", new byte[0]);
		data.flush();
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream aOut, String aType, byte[] aData) throws IOException {
		byte[] type = aType.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(type);
		crc.update(aData);
		aOut.writeInt(aData.length);
		aOut.write(type);
		aOut.write(aData);
		aOut.writeInt((int) crc.getValue());
	}
}
