package fileutil;

import java.io.File;
import java.io.IOException;

/**

	* Helpers for reading files.
	  */
	  public final class FileUtils extends BaseFileUtils{

		/**

		 * @param f file to read byte from
		 * @return byte byte array
		 * @throws IOException io
		 */
		public static byte[] readBytes(File f)throws IOException {
			return ByteFileUtils.readBytes(f);
		}

		/**
		 * @param f file to read from
		 * @return string
		 */
		public static String readString(File f){
			// Unlike readBytes, declares no IOException; how read failures surface depends on
			// BaseFileUtils.
			return BaseFileUtils.readString(f);
		}

	}
