/*
 * Rebuilds a PNG byte stream chunk by chunk and decodes the result into an Image. Every chunk is
 * copied unchanged except PLTE. For PLTE, the length, type, data and CRC are dropped and replaced
 * by a complete chunk read from a palette resource. That resource is a run of whole chunks
 * (length, type, data, CRC), and one is picked by a 1-based index.
 */
package app.gfx;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class PngLoader {

    /**
     * Chunk type codes, compared byte by byte against each chunk's four type bytes.
     */
    private static byte[] plteType = {0x50, 0x4C, 0x54, 0x45}; // PLTE
    private static byte[] iendType = {0x49, 0x45, 0x4E, 0x44}; // IEND
    
    // Copies the PNG from the stream, replacing its PLTE chunk with palette number resPlt from "/<resName>.plt".
    public static Image loadImage(DataInputStream dis, String resName, int resPlt) {
	Image createdImage = null;
	try {
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(bos);
	    
	    //header
	    byte[] header = new byte[8];
	    dis.readFully(header);
	    dos.write(header);

	    // Copying stops once the IEND chunk has been written in full; without IEND, reading
	    // continues until a read throws.
	    boolean loop = true;
	    while (loop) {
		int cLength = dis.readInt();
		byte[] cType = new byte[4];
		dis.readFully(cType);

		if (arrayEquals(cType, plteType)) {
		    dis.skipBytes(cLength);
		    dis.skipBytes(4/*CRC*/);
		    // The replacement already carries its own length, type and CRC, so it is written as
		    // is.
		    byte[] paletteChunk = readPaletteChunk(resName, resPlt);
		    dos.write(paletteChunk);
		} else {
		    if (arrayEquals(cType, iendType)) {
			loop = false;
		    }
		    dos.writeInt(cLength);
		    dos.write(cType);
		    byte[] chunk = new byte[cLength];
		    dis.readFully(chunk);
		    dos.write(chunk);
		    // The CRC is copied unchanged, since the chunk's type and data are unchanged.
		    dos.writeInt(dis.readInt());
		}
	    }
	    
	    dos.close();
	    createdImage = Image.createImage(bos.toByteArray(), 0, bos.size());
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return createdImage;
    }

    private static boolean arrayEquals(byte[] a1, byte[] a2) {
	if (a1.length != a2.length) {
	    return false;
	}
	for (int i = 0; i < a1.length; i++) {
	    if (a1[i] != a2[i]) {
		return false;
	    }
	}
	return true;
    }

    private static byte[] readPaletteChunk(String fullname, int nr) {
	try {
	    DataInputStream is = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/" + fullname + ".plt"));
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(bos);
	    int plteNr = 1;
	    int cl;
	    while (true) {
		cl = is.readInt();
		// Example: for nr 3, chunks 1 and 2 are skipped at 12 plus their length bytes each, then
		// chunk 3 is copied. If nr is 0 or less, nothing matches and reading runs to the end of
		// the stream.
		if (plteNr == nr) {
		    //now here is the one we need.
		    dos.writeInt(cl);
		    byte[] type = new byte[4];
		    is.readFully(type);
		    dos.write(type);
		    byte[] chunk = new byte[cl];
		    is.readFully(chunk);
		    dos.write(chunk);
		    dos.writeInt(is.readInt());
		    is.close();
		    dos.close();
		    return bos.toByteArray();
		} else {
		    is.skipBytes(4/*type*/);
		    is.skipBytes(cl);
		    is.skipBytes(4/*CRC*/);
		}
		plteNr++;
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }
    
}
