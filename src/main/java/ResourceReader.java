import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads the game's data files from the jar. A matrix is stored as an unsigned 16-bit row count,
 * then each row as an unsigned 16-bit length followed by its values (one byte each, or big-endian
 * 16-bit shorts). A cube is an unsigned 16-bit count followed by that many matrices. A file read
 * as a cube may start with a byte matrix, which the cube follows (the boss .act files hold their
 * animations and then their hit boxes). A file that cannot be read gives null and a stack trace.
 */
public class ResourceReader {

	public static byte[][] readByteMatrix(String path) {
		try {
			DataInputStream in = open(path);
			byte[][] matrix = readBytes(in);
			in.close();
			return matrix;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return null;
	}

	public static short[][] readShortMatrix(String path) {
		try {
			DataInputStream in = open(path);
			short[][] matrix = readShorts(in);
			in.close();
			return matrix;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return null;
	}

	public static byte[][][] readByteCube(String path) {
		try {
			DataInputStream in = open(path);
			// The animations come first; the cube follows them.
			readBytes(in);
			byte[][][] cube = new byte[in.readUnsignedShort()][][];
			for (int i = 0; i < cube.length; i++) {
				cube[i] = readBytes(in);
			}
			in.close();
			return cube;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return null;
	}

	public static short[][][] readShortCube(String path) {
		try {
			DataInputStream in = open(path);
			short[][][] cube = new short[in.readUnsignedShort()][][];
			for (int i = 0; i < cube.length; i++) {
				cube[i] = readShorts(in);
			}
			in.close();
			return cube;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return null;
	}

	private static DataInputStream open(String path) throws Exception {
		InputStream stream = ResourceReader.class.getResourceAsStream(path);
		if (stream == null) {
			throw new Exception("missing resource " + path);
		}
		return new DataInputStream(stream);
	}

	private static byte[][] readBytes(DataInputStream in) throws Exception {
		byte[][] matrix = new byte[in.readUnsignedShort()][];
		for (int i = 0; i < matrix.length; i++) {
			matrix[i] = new byte[in.readUnsignedShort()];
			in.readFully(matrix[i]);
		}
		return matrix;
	}

	private static short[][] readShorts(DataInputStream in) throws Exception {
		short[][] matrix = new short[in.readUnsignedShort()][];
		for (int i = 0; i < matrix.length; i++) {
			matrix[i] = new short[in.readUnsignedShort()];
			for (int j = 0; j < matrix[i].length; j++) {
				matrix[i][j] = in.readShort();
			}
		}
		return matrix;
	}
}
