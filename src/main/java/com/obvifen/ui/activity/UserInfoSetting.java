/*
 * Keeps a fixed crop-image path on external storage and offers helpers around it. getBitmap reads
 * that file whole through input2byte and decodes it. bitmapToBytes turns a bitmap into JPEG bytes.
 */
package com.obvifen.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UserInfoSetting {
	/**
	 * Computed once when the class loads. The file lies inside the lifeOn/image directory that
	 * createSDCardDir makes.
	 */
	public static final String IMAGE_CROP_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator
			+ "lifeOn/image/image_crop.jpg";

	/**
	 * 检查SD卡是否存
	 * 
	 * @return boolean
	 */
	public boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		// Only a fully mounted card counts. A read-only mount reports a different state and gives
		// false.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 创建SD下文件
	 * 
	 */
	public void createSDCardDir() {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			// 外部存储器下的图片目录路径
			String sdcardDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/lifeOn/image";
			// 得到一个路径，内容是sdcard的文件夹路
			File path = new File(sdcardDir);

			if (!path.exists()) {
				// 若不存在，创建目录
				path.mkdirs();
			}
		}
	}

	/**
	 * 从SD卡中获取图
	 * 
	 */
	public Bitmap getBitmap() {
		// Stays null when the file is missing or cannot be read, or when its bytes do not decode
		// as an image.
		Bitmap bt = null;
		FileInputStream fis;
		try {
			fis = new FileInputStream(IMAGE_CROP_PATH);
			byte[] bytes = input2byte(fis);
			bt = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bt;
	}

	public byte[] input2byte(InputStream inStream) throws IOException {
		ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
		byte[] buff = new byte[100];
		int rc = 0;
		// Copies in 100-byte chunks until read returns no bytes. A 250-byte stream takes reads of
		// 100, 100 and 50 before -1 ends the loop.
		while ((rc = inStream.read(buff, 0, 100)) > 0) {
			swapStream.write(buff, 0, rc);
		}
		return swapStream.toByteArray();
	}

	public byte[] bitmapToBytes(Bitmap bmp) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns the
		// written bytes.
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
		try {
			output.flush();
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return output.toByteArray();
	}

}
