package com.seltario.bloomreeflib.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.seltario.bloomreeflib.R;
import com.seltario.bloomreeflib.core.BaseApplication;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultimediaLoader
{
	private DownloadManager downloadManager;
	private String contentLengthStr = "";
	private int contentLength = 0;
	/**
	 * Stays 0 until drawTextToBitmap sets it to 13, and the short createQRCode overload depends on
	 * that call order.
	 */
	private int Y_AXIS_BASE = 0;
	private static final int IMAGE_HEIGHT_BASE = 640;
	/**
	 * Static, so pending downloads are shared by every instance, while each instance registers its
	 * own receiver.
	 */
	private static HashMap<Long, MultimediaHolder> downloadMap = new HashMap<Long, MultimediaLoader.MultimediaHolder>();
	private static List<Long> downloadIdList = new ArrayList<Long>();
	
	/**
	 * Decodes a file with its longest side brought near 1080 pixels. Returns null when the file is
	 * missing or cannot be decoded; errors are logged, not thrown.
	 */
	public static Bitmap decodeFile(String path)
	{
		File f = new File(path);
		Bitmap b = null;

		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass reads only the dimensions and allocates no pixels. It consumes the
		// stream, so a second stream is opened for the real decode.
		o.inJustDecodeBounds = true;

		try
		{
			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int scale = 1;
			int MAX_GRAPHIC_SIZE = 1080;
			if (o.outHeight > MAX_GRAPHIC_SIZE || o.outWidth > MAX_GRAPHIC_SIZE)
			{
				// Picks the power of two nearest the shrink ratio on a log scale. For a longest
				// side of 4000, 1080/4000 = 0.27, and log base 0.5 is about 1.89, which rounds to
				// 2, giving scale 4 and a decoded side of 1000. Rounding can leave the result
				// above 1080: a side of 3000 gives 1.47, scale 2 and a side of 1500.
				scale = (int) Math.pow(2, (int) Math.round(Math.log(MAX_GRAPHIC_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
		}
		catch (Exception e)
		{
			LOG.saveLOG(e);
		}
		return b;
	}
	
	/**
	 * Lấy mimeType của file, dùng để biết file có phải file ảnh hay không
	 */
	private String getMimeTypeOfFile(String path)
	{
		BitmapFactory.Options op = new BitmapFactory.Options();
		try
		{
			op.inJustDecodeBounds = true;
			 // Only the bounds are decoded; outMimeType stays null when the file is missing or is
			 // not a decodable image.
			 BitmapFactory.decodeFile(path,op);
		}catch(Exception e){
			LOG.saveLOG(e);
		}
		return op.outMimeType;
	}
	
	private static String guessAppropriateEncoding(CharSequence contents)
	{
		for (int i = 0; i < contents.length(); i++)
		{
			// Null means every character fits in one byte.
			if (contents.charAt(i) > 0xFF) { return "UTF-8"; }
		}
		return null;
	}

	/**
	 * Hàm dùng chung cho tất cả các hàm load bên dưới, mặc định là để có nền
	 * placeholder và có animation
	 */
	private void loadMultimedia(final ImageView mImageView, final String sID, boolean isThumbnail, boolean isPlaceholder, boolean hasAnimation)
	{
		try
		{
			// An empty id loads nothing; a null id throws and is logged by the outer catch.
			if (sID.equals(""))
				return;
			if (isImage(sID))
			{
				// Sử dụng thư viện Glide để cache ảnh
				if (hasAnimation)
				{
					if (isPlaceholder)
					{
						if (isThumbnail)
						// Nếu cần load ảnh thumbnail
						{
							Glide.with(BaseApplication.getContext())
							.load(sID).placeholder(R.drawable.place_holder).error(R.drawable.image_not_found).override(400, 400).diskCacheStrategy(DiskCacheStrategy.RESULT).into(mImageView);
						}
						else
						{
							Glide.with(BaseApplication.getContext())
							.load(sID).placeholder(R.drawable.place_holder).error(R.drawable.image_not_found).diskCacheStrategy(DiskCacheStrategy.RESULT).into(mImageView);
						}
					}
					else
					{
						if (isThumbnail)
						{
							Glide.with(BaseApplication.getContext())
							.load(sID).error(R.drawable.image_not_found).override(400, 400).diskCacheStrategy(DiskCacheStrategy.RESULT).into(mImageView);
						}
						else
						{
							Glide.with(BaseApplication.getContext())
							.load(sID).error(R.drawable.image_not_found).diskCacheStrategy(DiskCacheStrategy.RESULT).into(mImageView);
						}
					}
				}
				else
				{
					if (isPlaceholder)
					{
						if (isThumbnail)
						{
							Glide.with(BaseApplication.getContext())
							.load(sID).placeholder(R.drawable.place_holder).error(R.drawable.image_not_found).override(400, 400).dontAnimate().diskCacheStrategy(DiskCacheStrategy.RESULT).into(mImageView);
						}
						else
						{
							Glide.with(BaseApplication.getContext())
							.load(sID).placeholder(R.drawable.place_holder).error(R.drawable.image_not_found).dontAnimate().diskCacheStrategy(DiskCacheStrategy.RESULT).into(mImageView);
						}
					}
					else
					{
						if (isThumbnail)
						{
							Glide.with(BaseApplication.getContext())
							.load(sID).error(R.drawable.image_not_found).override(400, 400).dontAnimate().diskCacheStrategy(DiskCacheStrategy.RESULT).into(mImageView);
						}
						else
						{
							Glide.with(BaseApplication.getContext())
							.load(sID).error(R.drawable.image_not_found).dontAnimate().diskCacheStrategy(DiskCacheStrategy.RESULT).into(mImageView);
						}
					}
				}
			}
			else
			{
				// Phải lấy ra DownLoadManager
				downloadManager = (DownloadManager) BaseApplication.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
				Uri sourceURI = Uri.parse(sID);

				try
				{
					URL url = new URL(sID);
					URLConnection connection = url.openConnection();
					connection.connect();
					// Lấy ra content-length của file
					contentLength = connection.getContentLength();
					contentLengthStr = connection.getHeaderField("content-length");
					if (contentLengthStr != null && !contentLengthStr.equals(""))
					{
						contentLength = Integer.valueOf(contentLengthStr);
					}
				}
				catch (Exception e)
				{
					LOG.saveLOG(e);
				}

				String path = Environment.getExternalStorageDirectory().getPath() + "/" + "Download";
				File downLoadDirectory = new File(path);
				if (!downLoadDirectory.exists() && !downLoadDirectory.isDirectory())
				{
					// Tạo thư mục Download nếu chưa tồn tại
					downLoadDirectory.mkdirs();
				}

				// The cache name is the URL's hashCode plus its extension, so the same URL always
				// maps to the same file and a later call finds it.
				path = Environment.getExternalStorageDirectory().getPath() + "/" + "Download" + "/" + String.valueOf(sID.hashCode() + getExtension(sID));

				File temp = new File(path);
				// Nếu file ko tồn tại trong sd card
				if (!temp.exists())
				{
					// Nếu là file cục bộ thì play luôn
					if (sourceURI.toString().contains("file://"))
					{
						playMultimedia(mImageView, sID, sourceURI.getPath());
						return;
					}
					Uri destinationURI = Uri.fromFile(temp);

					// Khởi tạo 1 receiver đợi việc download hoàn tất r set vào
					// imageview

					try
					{
						// Thiết lập đối tượng BroadCast Receiver
						IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
						BaseApplication.getContext().registerReceiver(downloadReceiver, filter);
						// Set thông tin cho quá trình download
						DownloadManager.Request request = new DownloadManager.Request(sourceURI);
						request.setDestinationUri(destinationURI);
						request.setTitle(sID);
						request.setDescription(BaseApplication.getContext().getResources().getString(R.string.BeingDownloaded));
						request.setAllowedOverRoaming(false);
						// Cho phép download qua cả mạng mobile data lẫn wifi
						request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
						request.allowScanningByMediaScanner();
						long downloadID = downloadManager.enqueue(request);
						// Đưa vào hashmap, key là downloadID, value là 1 đối
						// tượng lưu thong tin
						MultimediaHolder mh = new MultimediaHolder(downloadID, mImageView, sID, path);
						downloadMap.put(downloadID, mh);
						downloadIdList.add(downloadID);
					}
					catch (Exception e)
					{
						// Nếu trong quá trình download bị 1 Exception nào đó
						// -> hủy đăng
						// ký receiver đã đăng ký trước
						BaseApplication.getContext().unregisterReceiver(downloadReceiver);
						LOG.saveLOG(e);
						return;
					}
				}
				// A size that could not be asked (0 or -1) does not keep the cached file from playing.
				else if (contentLength <= 0 || temp.length() == contentLength)
					playMultimedia(mImageView, sID, path);
			}
		}
		catch (Exception e)
		{
			LOG.saveLOG(e);
		}
	}

	/**
	 * Hàm thêm hình ảnh play button + ảnh cho hình ảnh gốc
	 * 
	 * @param source
	 *            Bitmap gốc
	 * @param filePath
	 *            Path của bitmap đó, dùng để kiểm tra loại file
	 * @param isClicked
	 *            True nếu dùng hình Play dạng click, false nếu dùng hình Play
	 *            theo loại file
	 * @return Bitmap kết quả
	 */
	public Bitmap addMultimedia(Bitmap source, String filePath, boolean isClicked)
	{
		int w = source.getWidth();
		int h = source.getHeight();
		// Bitmap để chứa kết quả trả về
		Bitmap result = Bitmap.createBitmap(w, h, source.getConfig());
		Canvas canvas = new Canvas(result);
		// Khởi tạo canvas dùng để vẽ lên ảnh gốc

		// Vẽ ảnh gốc lên canvas, vẽ từ trên cùng bên trái (0,0)
		canvas.drawBitmap(source, 0, 0, null);
		// Bắt đầu chọn file Play tương ứng với loại file gốc
		Bitmap fPlay = null;
		
		if (!isClicked)
		{
			if (isImage(filePath))
			{
				fPlay = BitmapFactory.decodeResource(BaseApplication.getContext().getResources(), R.drawable.play_photo);
			}
			else if (isVideo(filePath))
			{
				fPlay = BitmapFactory.decodeResource(BaseApplication.getContext().getResources(), R.drawable.play_video);
			}
			else if (isAudio(filePath))
			{
				fPlay = BitmapFactory.decodeResource(BaseApplication.getContext().getResources(), R.drawable.play_audio);
			}
			else
			{
				fPlay = BitmapFactory.decodeResource(BaseApplication.getContext().getResources(), R.drawable.play_all);
			}
		}
		else
		{
			fPlay = BitmapFactory.decodeResource(BaseApplication.getContext().getResources(), R.drawable.play_click);
		}

		// Resize lại file play cho vừa kích thước ảnh gốc

		fPlay = getResizedBitmap(fPlay, w / 3);
		int pW = fPlay.getWidth();
		int pH = fPlay.getHeight();
		// Vẽ file play lên canvas đang có ảnh gốc, play sẽ đc vẽ từ
		// kích thước trung tâm ảnh trừ đi 1 nửa kích thước ảnh play
		canvas.drawBitmap(fPlay, w / 2 - pW / 2, h / 2 - pH / 2, null);
		return result;
	}

	// Helper method
	public Bitmap addMultimediaInfo(Bitmap source, String filePath, boolean isClicked)
	{
		Bitmap result = addMultimedia(source, filePath, isClicked);
		
		long fSize = 0;
		String displayFileSize = "";
		try
		{
			File file = new File(filePath);
			fSize = file.length();
		}
		catch (Exception e)
		{
			if (e != null)
			{
				LOG.saveLOG(e);
			}
		}
		if (fSize > 0)
		{
			displayFileSize = formatBytes(fSize);
		}

		float dSize = BaseApplication.getContext().getResources().getDisplayMetrics().density;
		
		// Shifts the text left by 9 dp per character to roughly centre it. "1.5 MB" at density 2
		// starts 108 pixels left of centre.
		return waterMark(result, displayFileSize, new Point((result.getWidth() / 2) - (int) (9 * dSize * displayFileSize.length()), result.getHeight() / 2), BaseApplication.getContext().getResources().getColor(R.color.red), 100, 36, false);
	}
	
	public void createQRCode(String inPath, String sTag, double dLatitude , double dLongitude, Date dMarkTime)
	{
		// Default start Y axis is 5 times the base Y axis
		int startYAxis = 5 * Y_AXIS_BASE;
		
		createQRCode(inPath, sTag, dLatitude, dLongitude, dMarkTime, startYAxis);
	}
	
	public void createQRCode(String inPath, String sTag, double dLatitude , double dLongitude, Date dMarkTime, int startYAxis)
	{
		try
		{
			Bitmap bgImage = BitmapFactory.decodeFile(inPath);
			// Create new blank bitmap of original image size and draw old image on the canvas
			Bitmap resultBitmap = Bitmap.createBitmap(bgImage.getWidth(), bgImage.getHeight(), bgImage.getConfig());
			Canvas resultCanvas = new Canvas(resultBitmap);
			resultCanvas.drawBitmap(bgImage, 0f, 0f, null);
			// Set QR code size corresponding to image height
			int qrCodeSize = (int) (bgImage.getHeight() / (double) IMAGE_HEIGHT_BASE * startYAxis);
			if (qrCodeSize == 0)
			{
				// Fall back to 64 when the computed size is 0
				qrCodeSize = 64;
			}
			// Detect if locations available OR not
			String sLatitude = "N/A";
			String sLongitude = "N/A";
			// Both coordinates must be non-zero, so a point on the equator or the prime meridian
			// is written as N/A.
			if ((dLatitude != 0.0) && (dLongitude != 0.0))
			{
				// Location available
				sLatitude = String.valueOf(dLatitude);
				sLongitude = String.valueOf(dLongitude);
			}
			
			// Uses the same Exif-style date pattern as markGeoTagImage. The content is
			// tag|date|latitude|longitude| with a trailing separator.
			SimpleDateFormat photoDateFormatString = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
			String qrCodeContent = sTag + "|" + photoDateFormatString.format(dMarkTime) + "|" +
							 		sLatitude + "|" + sLongitude + "|";
			
			// Generate QR code as Bitmap
			Map<EncodeHintType, Object> hintMap = null;
			// A character set hint is added only when some character is above 0xFF. Otherwise the
			// writer's default, ISO-8859-1, is used.
			String guessAnswer = guessAppropriateEncoding(qrCodeContent);
			// Set encoding only when the content needs unicode
			if (guessAnswer != null)
			{
			    hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
				hintMap.put(EncodeHintType.CHARACTER_SET, guessAnswer);
			}
			
			MultiFormatWriter writer = new MultiFormatWriter();
	        final BitMatrix bm = writer.encode(qrCodeContent, BarcodeFormat.QR_CODE, qrCodeSize, qrCodeSize, hintMap);
	        int ImageWidth = bm.getWidth();
	        int ImageHeight = bm.getHeight();
	        int[] pixels = new int[ImageWidth * ImageHeight];
	        for (int y = 0; y < ImageHeight; y++)
	        {
	            int offset = y * ImageWidth;
	            for (int x = 0; x < ImageWidth; x++)
	            {
	                // Pixels are stored row by row at offset y × width + x, matching the stride
	                // passed to setPixels.
	                pixels[offset + x] = bm.get(x, y) ? Color.BLACK : Color.WHITE;
	            }
	        }
	        Bitmap bitmap = Bitmap.createBitmap(ImageWidth, ImageHeight, Bitmap.Config.ARGB_8888);
	        bitmap.setPixels(pixels, 0, ImageWidth, 0, 0, ImageWidth, ImageHeight);
	        
	        // Draw QR code to the top-left corner of background image
		    resultCanvas.drawBitmap(bitmap, 0f, 0f, null);
		    
		    // Save image
		    saveBitmap(resultBitmap, inPath);
		}
		catch (Exception e)
		{
			LOG.saveLOG(e);
		}
	}
	
	public void drawTextToBitmap(String inPath, String sTag, List<String> geoAddressList, Date dMarkTime)
	{
		try
		{
			Y_AXIS_BASE = 13;
			int marginSetting = 10;
	        Bitmap bitmap = BitmapFactory.decodeFile(inPath);
	        // Get the bitmap height
	        int iOriginHeight = bitmap.getHeight();

	        double dScaleHeight = iOriginHeight / (double) IMAGE_HEIGHT_BASE;

		    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
		    String dateString = dateFormat.format(dMarkTime);
		    DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.LONG);
		    String timeString = timeFormat.format(dMarkTime);
		    String timestamp = dateString + " " + timeString;

			// Initialize the draw settings
		    Bitmap.Config bitmapConfig = bitmap.getConfig();
		    if(bitmapConfig == null)
		    {
		      bitmapConfig = Bitmap.Config.ARGB_8888;
		    }
		   
		    Bitmap mutableBitmap = bitmap.copy(bitmapConfig, true);
		    Canvas canvas = new Canvas(mutableBitmap);
		    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		    paint.setColor(Color.rgb(255, 255, 51)); // text color
		    paint.setFakeBoldText(true);
		    int iTextSize = (int) (11 * dScaleHeight);
		    paint.setTextSize(iTextSize);
		    paint.setShadowLayer(1f, 0f, 1f, Color.DKGRAY);

		    // draw tag text to the Canvas
		    Rect bounds = new Rect();
		    paint.getTextBounds(sTag, 0, sTag.length(), bounds);
		    // Text starts to the right of the QR code drawn at the top-left: the margin plus 5 ×
		    // Y_AXIS_BASE, both scaled. At height 1280 (scale 2) x is 20 + 130 = 150, which is 20
		    // pixels past a 130-pixel code.
		    int x = (int) (marginSetting * dScaleHeight) + (int) (5 * dScaleHeight * Y_AXIS_BASE);
		    // Each line moves down one Y_AXIS_BASE row scaled by height, so at height 1280 the
		    // baselines fall at 26, 52, 78 and so on.
		    int y = (int) (Y_AXIS_BASE * dScaleHeight);
		    
		    canvas.drawText(sTag, x, y, paint);

		    Rect dateTime = new Rect();
		    paint.getTextBounds(timestamp, 0, timestamp.length(), dateTime);
		    y = y + (int) (Y_AXIS_BASE * dScaleHeight);
		    canvas.drawText(timestamp, x, y, paint);

		    for (int i = 0; i < geoAddressList.size(); i++)
		    {
		      Rect boundsAddress = new Rect();
		      paint.getTextBounds(geoAddressList.get(i), 0, geoAddressList.get(i).length(), boundsAddress);
		      y = y + (int) (Y_AXIS_BASE * dScaleHeight);
		      canvas.drawText(geoAddressList.get(i), x, y, paint);
		    }
   
			saveBitmap(mutableBitmap, inPath);
		}
		catch (Exception e)
		{
			LOG.saveLOG(e);
		}
	}

	public String formatBytes(long bytes)
	{
		DecimalFormat dfint = (DecimalFormat) NumberFormat.getNumberInstance();
		// 1536 gives "1.5 KB". The pattern keeps at most two decimals, and grouping and the
		// decimal sign follow the default locale.
		dfint.applyPattern("###.##");
		String value;

		if (bytes < 1024)
			value = bytes + " Bytes";
		else if (bytes >= 1024 && bytes < 1048576)
			value = dfint.format(bytes / 1024f) + " KB";
		else if (bytes >= 1048576 && bytes < 1073741824)
			value = dfint.format(bytes / (1048576f)) + " MB";
		else
			value = dfint.format(bytes / (1073741824f)) + " GB";

		return value;
	}

	public Bitmap generatePreviewVideo(String path, int width, boolean isClicked)
	{
		// Returns null when no frame can be extracted. The clicked variant gets only the play
		// icon; the other also gets the file size.
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
		if (bitmap != null)
		{
			if (isClicked)
			{
				bitmap = getResizedBitmap(bitmap, width);
				bitmap = addMultimedia(bitmap, path, true);
			}
			else
			{
				bitmap = getResizedBitmap(bitmap, width);
				bitmap = addMultimediaInfo(bitmap, path, false);
			}
		}
		return bitmap;
	}

	/**
	 * Hàm chuyển bitmap về dạng mảng byte
	 * 
	 * @param bitmap
	 *            đầu vào
	 * @return mảng byte
	 */
	public byte[] getByteArray(Bitmap bitmap)
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// JPEG keeps no alpha channel.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
		byte[] byteArray = os.toByteArray();
		return byteArray;
	}

	public String getExtension(String mediaID)
	{
		String str = "";
		try
		{
			// Returns everything from the last dot on, dot included, when that dot is in the last
			// path segment; otherwise "": "a.b/file" gives "".
			if (mediaID.lastIndexOf(".") > mediaID.lastIndexOf("/"))
				str = mediaID.substring(mediaID.lastIndexOf("."));
		}
		catch (Exception e)
		{
			LOG.saveLOG(e);
		}
		return str;
	}

	public Bitmap getResizedBitmap(Bitmap bm, int newWidth)
	{
		int width = bm.getWidth();
		int height = bm.getHeight();

		double aspectRatio = (double) height / (double) width;
		/**
		 * newWidth is the target width; the new height keeps the aspect ratio
		 */
		float scaleWidth = ((float) newWidth) / width;
		// This equals newWidth / width, the same factor as scaleWidth, so the aspect ratio is
		// kept. 1920×1080 resized to 480 gives 0.25 both ways and 480×270.
		float scaleHeight = newWidth * (float) aspectRatio / height;

		// CreateBitmap bitmap for manipulation
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		return resizedBitmap;
	}

	public boolean isAudio(String str)
	{
		String format[] =
		{ ".mp3", ".wav" };
		str = str.toLowerCase();
		for (String i : format)
		{
			// The extension may match anywhere in the string, query text included.
			if (str.contains(i))
			{
				return true;
			}
		}
		return false;
	}

	public boolean isImage(String str)
	{
		String format[] =
		{ ".jpg", ".png", ".bmp", ".jpeg", ".gif", ".webp", ".jpeg" };
		str = str.toLowerCase();
		for (String i : format)
		{
			if (str.contains(i))
			{
				return true;
			}
		}
		
		String type = "";
		if (str.contains("file://"))
		{
			str = str.substring("file://".length());
			str = str.replaceAll("%20", " ");
		}
		type = getMimeTypeOfFile(str);
		if(type!=null && !type.equals(""))
		    return true;
		return false;
	}

	public boolean isVideo(String str)
	{
		String format[] =
		{ ".3gp", ".mp4" };
		str = str.toLowerCase();
		for (String i : format)
		{
			if (str.contains(i))
			{
				return true;
			}
		}
		return false;
	}

	public void loadMultimediaFull(final ImageView mImageView, final String ImageID)
	{
		loadMultimedia(mImageView, ImageID, false, true, true);
	}

	public void loadMultimediaNoAnimation(final ImageView mImageView, final String ImageID)
	{
		loadMultimedia(mImageView, ImageID, false, true, false);
	}

	public void loadMultimediaNoPlaceholder(final ImageView mImageView, final String ImageID)
	{
		loadMultimedia(mImageView, ImageID, false, false, false);
	}

	public void loadMultimediaThumbnail(final ImageView mImageView, final String ImageID)
	{
		loadMultimedia(mImageView, ImageID, true, true, true);
	}

	public void markGeoTagImage(String sPathFolder, double dLatitude, double dLongitude, Date dMarkTime)
	{
		try
		{
			ExifInterface exif = new ExifInterface(sPathFolder);
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, GPS.convert(dLatitude));
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, GPS.latitudeRef(dLatitude));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, GPS.convert(dLongitude));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, GPS.longitudeRef(dLongitude));
			
			SimpleDateFormat photoDateFormatString = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
			exif.setAttribute(ExifInterface.TAG_DATETIME, photoDateFormatString.format(dMarkTime));
			// Nothing reaches the file until saveAttributes. Only IOException is caught, so other
			// exceptions reach the caller.
			exif.saveAttributes();
		}
		catch (IOException e)
		{
			LOG.saveLOG(e);
		}
	}

	/**
	 * Phương thức tính góc quay của hình
	 */
	public int neededRotation(File imageFile)
	{
		int orientation = 0;
		try
		{
			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
		}
		catch (Exception e)
		{
		}
		// Exif orientations 6, 3 and 8 map to 90, 180 and 270 degrees. Flipped orientations, a
		// missing tag and read errors all give 0.
		if (orientation == 8)
		{
			return 270;
		}
		else if (orientation == 3)
		{
			return 180;
		}
		else if (orientation == 6)
		{
			return 90;
		}
		else {
			return 0;
		}
	}

	/**
	 * Phương thức xử lý sự kiển khi MultimediaLoader Download 1 file xong
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Cursor c = null;
			long downLoadID = 0;
			long finishedID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

			// Only the id the intent names is taken: it is removed from the list and handled.
			for (int i = 0; i < downloadIdList.size(); i++)
			{
				if (downloadIdList.get(i) != finishedID)
					continue;
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadIdList.get(i));
				c = downloadManager.query(query);
				if (c != null)
				{
					downLoadID = downloadIdList.get(i);
					downloadIdList.remove(i);
					break;
				}
			}
			// Nếu ko tìm đc cursor hợp lệ -> trả về luôn
			if (c == null)
				return;
			final MultimediaHolder mh = downloadMap.get(downLoadID);
			if (mh == null)
			{
				c.close();
				return;
			}
			if (c.moveToFirst())
			{
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex))
				{

					try
					{
						if (mh.imageView != null)
							playMultimedia(mh.imageView, mh.url, mh.fileName);
					}
					catch (Exception e)
					{
						LOG.saveLOG(e);
					}

				}
			}
			c.close();
			// Remove object receiver khỏi map
			downloadMap.remove(downLoadID);
		}
	};

	/**
	 * Hàm dùng lưu thông tin của 1 audio hoặc video đang được down, lưu các thông tin cần thiết để sau khi down xong thì có thể play
	 */
	class MultimediaHolder
	{
		long downloadId;
		ImageView imageView;
		String url;
		/**
		 * Holds the full destination path, not only the file name.
		 */
		String fileName;

		MultimediaHolder(long downloadID, ImageView view, String sURL, String sFileName)
		{
			downloadId = downloadID;
			imageView = view;
			url = sURL;
			fileName = sFileName;
		}
	}

	void playMultimedia(ImageView mImageView, final String url, final String fileName)
	{
		// Only audio and video are handled; an image URL leaves the view unchanged. Audio wins
		// when a URL matches both.
		if (isAudio(url) || isVideo(url))
		{
			if (isAudio(url))
			{
				Glide.with(BaseApplication.getContext()).load(R.drawable.audio_play).diskCacheStrategy(DiskCacheStrategy.RESULT).into(mImageView);
			}
			else if (isVideo(url))
			{
				Bitmap bm = generatePreviewVideo(fileName, 480, true);
				if (bm != null)
					mImageView.setImageBitmap(bm);
			}
			// The listener is set each time, so a reused view opens the file it now shows.
			mImageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (isAudio(url) || isVideo(url))
					{
						Intent intent = new Intent(BaseApplication.getContext(), MultimediaActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("Path", String.valueOf(fileName));
						BaseApplication.getContext().startActivity(intent);
					}
				}
			});
		}

	}

	public Bitmap rotate(Bitmap source, int degrees)
	{
		// Zero returns the same instance, not a copy, so a caller must not recycle the source when
		// it comes back unchanged.
		if (degrees == 0)
		{
			return source;
		}
		int w = source.getWidth();
		int h = source.getHeight();

		// Set rotation angle
		Matrix mtx = new Matrix();
		mtx.postRotate(degrees);
		// Rotating Bitmap
		Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, w, h, mtx, true);

		return rotatedBitmap;
	}

	/**
	 * Hàm lưu bitmap thành file photo
	 * 
	 * @param in
	 *            bitmap cần lưu
	 * @param filePath
	 *            Đường dẫn file khi lưu
	 */
	public void saveBitmap(Bitmap in, String filePath)
	{
		byte[] binaryData = getByteArray(in);
		File pictureFile = new File(filePath);
		FileOutputStream fos;
		try
		{
			// Creates the file only if it is missing; an existing file is truncated when the
			// stream opens.
			pictureFile.createNewFile();
			fos = new FileOutputStream(pictureFile);
			try
			{
				fos.write(binaryData);
			}
			finally
			{
				fos.close();
			}
		}
		catch (Exception e)
		{
			LOG.saveLOG(e);
		}
	}

	public Bitmap waterMark(Bitmap src, String waterMarkString, Point markPoint, int color, int alpha, int size, boolean underline)
	{
		float dSize = BaseApplication.getContext().getResources().getDisplayMetrics().density;
		int w = src.getWidth();
		int h = src.getHeight();
		Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(src, 0, 0, null);

		Paint paint = new Paint();
		// text color
		paint.setColor(color);
		// Alpha--Transparency level of the text color
		paint.setAlpha(alpha);
		// text size scaled by screen density
		paint.setTextSize((int) (dSize * size));
		paint.setAntiAlias(true);
		paint.setUnderlineText(underline);

		canvas.drawText(waterMarkString, markPoint.x, markPoint.y, paint);
		return result;
	}

}
