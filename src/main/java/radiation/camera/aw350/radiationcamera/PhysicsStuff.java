/*
 * Analyses one camera preview frame for a small bright spot and, when it finds one, saves the
 * frame to shared storage. The constructor copies the frame's Y plane into a sorted luminance
 * array that getMax, getLumValues and analyze all read. analyze compares the brightest value with
 * the threshold and only then calls evaluateFrame. evaluateFrame counts the brightest pixels and
 * tests the greyscale image with hasConcentratedPeak. On success it starts WriteAllFilesTask,
 * which writes the full JPEG to RawData and a false-colour 800x800 close-up of the brightest area
 * to Processed, both under one shared timestamp.
 */
package radiation.camera.aw350.radiationcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class PhysicsStuff {

  /**
   * Y values of every pixel, sorted ascending after construction, so the last entry is the frame
   * maximum and the highest indices hold the brightest pixels.
   */
  private int[] mLumArray;
  private MediaMetadataRetriever mRetriever;
  /**
   * Full NV21 frame, which evaluateFrame encodes as JPEG and turns into the greyscale bitmap; the
   * reference is stored as passed, with no copy made here.
   */
  private byte[] mYUV;
  private int mWidth;
  private int mHeight;
  private int mLumSum;
  /**
   * Used as a strict lower bound in analyze and as an inclusive lower bound when evaluateFrame
   * counts bright pixels, on the 0..255 luma scale.
   */
  private int mLuminosityThreshold;

  private final static String TAG = PhysicsStuff.class.getSimpleName();

  /**
   * Expects the luma plane to fill the first width*height bytes of yuv420, as in NV21; a shorter
   * array throws ArrayIndexOutOfBoundsException inside the loop.
   */
  public PhysicsStuff(byte[] yuv420, int width, int height, int threshold)
  {
    // Save YUV transient data for later use when threshold analysis is performed
    mLuminosityThreshold = threshold;
    mYUV = yuv420;
    mWidth = width;
    mHeight = height;

    // Create array of luminosity data for later use (we only need the Y-part, as we are working in greyscale)
    int frameSize = mWidth * mHeight;

    // Calculate the sum of all pixel intensities while we are walking through
    // the entire data set
    mLumArray = new int[frameSize];
    mLumSum = 0;
    for(int pix=0;pix < frameSize; pix++)
    {
      // Masking with 0xff reads the signed byte as unsigned, e.g. byte -56 becomes 200, so the
      // value is already within 0..255 before the two clamps.
      int pixVal = yuv420[pix] & 0xff;
      if (pixVal < 0) pixVal = 0;
      if (pixVal > 255) pixVal = 255;
      mLumArray[pix] = pixVal;
      mLumSum += pixVal;
    }
    // Sorting once per frame lets getMax, getLumValues and evaluateFrame read the maximum and the
    // brightest pixels straight from the end of the array.
    Arrays.sort(mLumArray);
  }

  /**
   * Builds an opaque ARGB bitmap from the first width*height luma bytes only, ignoring chroma, for
   * hasConcentratedPeak to scan.
   */
  public Bitmap convertYuvGrayScaleRGB(byte[] yuv420, int width, int height)
  {
    int sz = width*height;
    int[] rgb32 = new int[sz];
    for(int i=0; i<sz; i++)
    {
      int rawLum = (yuv420[i] & 0xff);
      if (rawLum < 0) rawLum = 0;
      if (rawLum > 255) rawLum = 255;
      // Multiplying by 0x00010101 copies the luma into red, green and blue, e.g. 0x80 gives
      // 0xFF808080.
      rgb32[i] = 0xff000000 | (rawLum * 0x00010101);
    }

    return Bitmap.createBitmap(rgb32, width, height, Bitmap.Config.ARGB_8888);
  }

  /**
   * Maps a 0..255 luminance to one of the table's 256 opaque colours, which run from near-black
   * blue through purple and orange to pale yellow; any other index throws
   * ArrayIndexOutOfBoundsException. The table is rebuilt on every call, and writeProcessedData
   * makes 6400 calls per saved image.
   */
  private int lumToColor(int lum)
  {
    int mCodedColorMap[] = {
            Color.argb(255, 0, 0, 3),
            Color.argb(255, 0, 0, 4),
            Color.argb(255, 0, 0, 6),
            Color.argb(255, 1, 0, 7),
            Color.argb(255, 1, 1, 9),
            Color.argb(255, 1, 1, 11),
            Color.argb(255, 2, 1, 14),
            Color.argb(255, 2, 2, 16),
            Color.argb(255, 3, 2, 18),
            Color.argb(255, 4, 3, 20),
            Color.argb(255, 4, 3, 22),
            Color.argb(255, 5, 4, 24),
            Color.argb(255, 6, 4, 27),
            Color.argb(255, 7, 5, 29),
            Color.argb(255, 8, 6, 31),
            Color.argb(255, 9, 6, 33),
            Color.argb(255, 10, 7, 35),
            Color.argb(255, 11, 7, 38),
            Color.argb(255, 13, 8, 40),
            Color.argb(255, 14, 8, 42),
            Color.argb(255, 15, 9, 45),
            Color.argb(255, 16, 9, 47),
            Color.argb(255, 18, 10, 50),
            Color.argb(255, 19, 10, 52),
            Color.argb(255, 20, 11, 54),
            Color.argb(255, 22, 11, 57),
            Color.argb(255, 23, 11, 59),
            Color.argb(255, 25, 11, 62),
            Color.argb(255, 26, 11, 64),
            Color.argb(255, 28, 12, 67),
            Color.argb(255, 29, 12, 69),
            Color.argb(255, 31, 12, 71),
            Color.argb(255, 32, 12, 74),
            Color.argb(255, 34, 11, 76),
            Color.argb(255, 36, 11, 78),
            Color.argb(255, 38, 11, 80),
            Color.argb(255, 39, 11, 82),
            Color.argb(255, 41, 11, 84),
            Color.argb(255, 43, 10, 86),
            Color.argb(255, 45, 10, 88),
            Color.argb(255, 46, 10, 90),
            Color.argb(255, 48, 10, 92),
            Color.argb(255, 50, 9, 93),
            Color.argb(255, 52, 9, 95),
            Color.argb(255, 53, 9, 96),
            Color.argb(255, 55, 9, 97),
            Color.argb(255, 57, 9, 98),
            Color.argb(255, 59, 9, 100),
            Color.argb(255, 60, 9, 101),
            Color.argb(255, 62, 9, 102),
            Color.argb(255, 64, 9, 102),
            Color.argb(255, 65, 9, 103),
            Color.argb(255, 67, 10, 104),
            Color.argb(255, 69, 10, 105),
            Color.argb(255, 70, 10, 105),
            Color.argb(255, 72, 11, 106),
            Color.argb(255, 74, 11, 106),
            Color.argb(255, 75, 12, 107),
            Color.argb(255, 77, 12, 107),
            Color.argb(255, 79, 13, 108),
            Color.argb(255, 80, 13, 108),
            Color.argb(255, 82, 14, 108),
            Color.argb(255, 83, 14, 109),
            Color.argb(255, 85, 15, 109),
            Color.argb(255, 87, 15, 109),
            Color.argb(255, 88, 16, 109),
            Color.argb(255, 90, 17, 109),
            Color.argb(255, 91, 17, 110),
            Color.argb(255, 93, 18, 110),
            Color.argb(255, 95, 18, 110),
            Color.argb(255, 96, 19, 110),
            Color.argb(255, 98, 20, 110),
            Color.argb(255, 99, 20, 110),
            Color.argb(255, 101, 21, 110),
            Color.argb(255, 102, 21, 110),
            Color.argb(255, 104, 22, 110),
            Color.argb(255, 106, 23, 110),
            Color.argb(255, 107, 23, 110),
            Color.argb(255, 109, 24, 110),
            Color.argb(255, 110, 24, 110),
            Color.argb(255, 112, 25, 110),
            Color.argb(255, 114, 25, 109),
            Color.argb(255, 115, 26, 109),
            Color.argb(255, 117, 27, 109),
            Color.argb(255, 118, 27, 109),
            Color.argb(255, 120, 28, 109),
            Color.argb(255, 122, 28, 109),
            Color.argb(255, 123, 29, 108),
            Color.argb(255, 125, 29, 108),
            Color.argb(255, 126, 30, 108),
            Color.argb(255, 128, 31, 107),
            Color.argb(255, 129, 31, 107),
            Color.argb(255, 131, 32, 107),
            Color.argb(255, 133, 32, 106),
            Color.argb(255, 134, 33, 106),
            Color.argb(255, 136, 33, 106),
            Color.argb(255, 137, 34, 105),
            Color.argb(255, 139, 34, 105),
            Color.argb(255, 141, 35, 105),
            Color.argb(255, 142, 36, 104),
            Color.argb(255, 144, 36, 104),
            Color.argb(255, 145, 37, 103),
            Color.argb(255, 147, 37, 103),
            Color.argb(255, 149, 38, 102),
            Color.argb(255, 150, 38, 102),
            Color.argb(255, 152, 39, 101),
            Color.argb(255, 153, 40, 100),
            Color.argb(255, 155, 40, 100),
            Color.argb(255, 156, 41, 99),
            Color.argb(255, 158, 41, 99),
            Color.argb(255, 160, 42, 98),
            Color.argb(255, 161, 43, 97),
            Color.argb(255, 163, 43, 97),
            Color.argb(255, 164, 44, 96),
            Color.argb(255, 166, 44, 95),
            Color.argb(255, 167, 45, 95),
            Color.argb(255, 169, 46, 94),
            Color.argb(255, 171, 46, 93),
            Color.argb(255, 172, 47, 92),
            Color.argb(255, 174, 48, 91),
            Color.argb(255, 175, 49, 91),
            Color.argb(255, 177, 49, 90),
            Color.argb(255, 178, 50, 89),
            Color.argb(255, 180, 51, 88),
            Color.argb(255, 181, 51, 87),
            Color.argb(255, 183, 52, 86),
            Color.argb(255, 184, 53, 86),
            Color.argb(255, 186, 54, 85),
            Color.argb(255, 187, 55, 84),
            Color.argb(255, 189, 55, 83),
            Color.argb(255, 190, 56, 82),
            Color.argb(255, 191, 57, 81),
            Color.argb(255, 193, 58, 80),
            Color.argb(255, 194, 59, 79),
            Color.argb(255, 196, 60, 78),
            Color.argb(255, 197, 61, 77),
            Color.argb(255, 199, 62, 76),
            Color.argb(255, 200, 62, 75),
            Color.argb(255, 201, 63, 74),
            Color.argb(255, 203, 64, 73),
            Color.argb(255, 204, 65, 72),
            Color.argb(255, 205, 66, 71),
            Color.argb(255, 207, 68, 70),
            Color.argb(255, 208, 69, 68),
            Color.argb(255, 209, 70, 67),
            Color.argb(255, 210, 71, 66),
            Color.argb(255, 212, 72, 65),
            Color.argb(255, 213, 73, 64),
            Color.argb(255, 214, 74, 63),
            Color.argb(255, 215, 75, 62),
            Color.argb(255, 217, 77, 61),
            Color.argb(255, 218, 78, 59),
            Color.argb(255, 219, 79, 58),
            Color.argb(255, 220, 80, 57),
            Color.argb(255, 221, 82, 56),
            Color.argb(255, 222, 83, 55),
            Color.argb(255, 223, 84, 54),
            Color.argb(255, 224, 86, 52),
            Color.argb(255, 226, 87, 51),
            Color.argb(255, 227, 88, 50),
            Color.argb(255, 228, 90, 49),
            Color.argb(255, 229, 91, 48),
            Color.argb(255, 230, 92, 46),
            Color.argb(255, 230, 94, 45),
            Color.argb(255, 231, 95, 44),
            Color.argb(255, 232, 97, 43),
            Color.argb(255, 233, 98, 42),
            Color.argb(255, 234, 100, 40),
            Color.argb(255, 235, 101, 39),
            Color.argb(255, 236, 103, 38),
            Color.argb(255, 237, 104, 37),
            Color.argb(255, 237, 106, 35),
            Color.argb(255, 238, 108, 34),
            Color.argb(255, 239, 109, 33),
            Color.argb(255, 240, 111, 31),
            Color.argb(255, 240, 112, 30),
            Color.argb(255, 241, 114, 29),
            Color.argb(255, 242, 116, 28),
            Color.argb(255, 242, 117, 26),
            Color.argb(255, 243, 119, 25),
            Color.argb(255, 243, 121, 24),
            Color.argb(255, 244, 122, 22),
            Color.argb(255, 245, 124, 21),
            Color.argb(255, 245, 126, 20),
            Color.argb(255, 246, 128, 18),
            Color.argb(255, 246, 129, 17),
            Color.argb(255, 247, 131, 16),
            Color.argb(255, 247, 133, 14),
            Color.argb(255, 248, 135, 13),
            Color.argb(255, 248, 136, 12),
            Color.argb(255, 248, 138, 11),
            Color.argb(255, 249, 140, 9),
            Color.argb(255, 249, 142, 8),
            Color.argb(255, 249, 144, 8),
            Color.argb(255, 250, 145, 7),
            Color.argb(255, 250, 147, 6),
            Color.argb(255, 250, 149, 6),
            Color.argb(255, 250, 151, 6),
            Color.argb(255, 251, 153, 6),
            Color.argb(255, 251, 155, 6),
            Color.argb(255, 251, 157, 6),
            Color.argb(255, 251, 158, 7),
            Color.argb(255, 251, 160, 7),
            Color.argb(255, 251, 162, 8),
            Color.argb(255, 251, 164, 10),
            Color.argb(255, 251, 166, 11),
            Color.argb(255, 251, 168, 13),
            Color.argb(255, 251, 170, 14),
            Color.argb(255, 251, 172, 16),
            Color.argb(255, 251, 174, 18),
            Color.argb(255, 251, 176, 20),
            Color.argb(255, 251, 177, 22),
            Color.argb(255, 251, 179, 24),
            Color.argb(255, 251, 181, 26),
            Color.argb(255, 251, 183, 28),
            Color.argb(255, 251, 185, 30),
            Color.argb(255, 250, 187, 33),
            Color.argb(255, 250, 189, 35),
            Color.argb(255, 250, 191, 37),
            Color.argb(255, 250, 193, 40),
            Color.argb(255, 249, 195, 42),
            Color.argb(255, 249, 197, 44),
            Color.argb(255, 249, 199, 47),
            Color.argb(255, 248, 201, 49),
            Color.argb(255, 248, 203, 52),
            Color.argb(255, 248, 205, 55),
            Color.argb(255, 247, 207, 58),
            Color.argb(255, 247, 209, 60),
            Color.argb(255, 246, 211, 63),
            Color.argb(255, 246, 213, 66),
            Color.argb(255, 245, 215, 69),
            Color.argb(255, 245, 217, 72),
            Color.argb(255, 244, 219, 75),
            Color.argb(255, 244, 220, 79),
            Color.argb(255, 243, 222, 82),
            Color.argb(255, 243, 224, 86),
            Color.argb(255, 243, 226, 89),
            Color.argb(255, 242, 228, 93),
            Color.argb(255, 242, 230, 96),
            Color.argb(255, 241, 232, 100),
            Color.argb(255, 241, 233, 104),
            Color.argb(255, 241, 235, 108),
            Color.argb(255, 241, 237, 112),
            Color.argb(255, 241, 238, 116),
            Color.argb(255, 241, 240, 121),
            Color.argb(255, 241, 242, 125),
            Color.argb(255, 242, 243, 129),
            Color.argb(255, 242, 244, 133),
            Color.argb(255, 243, 246, 137),
            Color.argb(255, 244, 247, 141),
            Color.argb(255, 245, 248, 145),
            Color.argb(255, 246, 250, 149),
            Color.argb(255, 247, 251, 153),
            Color.argb(255, 249, 252, 157),
            Color.argb(255, 250, 253, 160),
            Color.argb(255, 252, 254, 164),
    };
    return mCodedColorMap[lum];
  }

  /**
   * Returns 0 when the brightest pixel does not exceed the threshold; otherwise it returns
   * evaluateFrame's signed count, which is positive only when a concentrated peak was found and
   * saved. Once the top pixel is above the threshold, evaluateFrame counts at least that pixel, so
   * such a frame never yields 0.
   */
  public int analyze()
  {
    int result = getMaxPixel();
    if (result > mLuminosityThreshold)
    {
      result = evaluateFrame();
    }
    else
    {
      result = 0;
    }
    return result;
  }

  private int getMaxPixel()
  {
    int length = mLumArray.length;
    // The last entry of the ascending array is the brightest luma.
    int max_pixel = mLumArray[length - 1];

    int[] leftOver = Arrays.copyOfRange(mLumArray, length - 11, length);

    return max_pixel;
  }

  /**
   * Builds a 256-bin histogram of luma values from the sorted array, walking down from the
   * brightest entry.
   */
  public int[] getLumValues()
  {
    int[] lumValues = new int[256];
    int length = mLumArray.length;
    // Run the data from the top to the bottom, and increase the counter at the
    // appropriate place as we go
    for(int i=length-1; i> -1; i--) {
      // Because the array is sorted, the first zero met from the top means every entry at or below
      // index i is zero, so all i+1 of them go into bin 0 at once; e.g. [0,0,3,5] adds one each to
      // bins 5 and 3, then 2 to bin 0.
      if (mLumArray[i] == 0)
      {
        lumValues[0] += i + 1;
        break;
      }
      lumValues[mLumArray[i]]++;
    }
    return lumValues;
  }

  public int getMax()
  {
    // Same value as getMaxPixel: the last entry of the sorted array.
    return mLumArray[mLumArray.length-1];
  }

  private int evaluateFrame()
  {
    // Create a JPEG of the frame and a greyscale bitmap for the peak analysis
    YuvImage image = new YuvImage(mYUV, ImageFormat.NV21,
            mWidth, mHeight, null);
    // Crop rectangle covering the whole frame for the JPEG encoder.
    Rect rectangle = new Rect();
    rectangle.bottom = mHeight;
    rectangle.top = 0;
    rectangle.left = 0;
    rectangle.right = mWidth;

    ByteArrayOutputStream outstream = new ByteArrayOutputStream();
    // Quality-100 JPEG of the full colour frame; these bytes are written to RawData and decoded
    // again by writeProcessedData.
    image.compressToJpeg(rectangle, 100, outstream);
    byte[] jpeg = outstream.toByteArray();

    Bitmap greyBits = convertYuvGrayScaleRGB(mYUV, mWidth, mHeight);

    // Wow - we got a nice big bright spot... a VERY STRONG candidate for an event,
    // now try to find out if we see a concentrated spot in the image
    int counter = 0;
    int length = mLumArray.length;
    // Looks at no more than the 99 brightest pixels, indices length-1 down to length-99, and stops
    // at the first value below the threshold, since every lower index is no brighter.
    for(int i=length-1;i>length-100;i--)
    {
      int lum=mLumArray[i];
      if (lum<mLuminosityThreshold) break;
      counter++;
    }


    // More than 90 bright pixels is returned as a negative count without the peak test; e.g. 95
    // bright pixels returns -95.
    if (counter>90)
    {
      counter = -counter;
    }
    else if (counter>0)
    {
      // Only frames whose brightest spot passes hasConcentratedPeak are saved, on an AsyncTask so
      // that encoding and file writing run off the calling thread.
      if (hasConcentratedPeak(greyBits))
      {
        new WriteAllFilesTask().execute(jpeg, null, null);
      }
      else
      {
        // A negative return marks a frame that crossed the threshold but was rejected.
        counter = -counter;
      }
    }
    return counter;
  }

  /**
   * Weighted RGB sum using the 0.299/0.587/0.114 luma weights; e.g. white gives 255 and pure red
   * about 76.2.
   */
  private double getLuminance(int col)
  {
    double lum = (   0.299 * Color.red(col)
                   + 0.587 * Color.green(col)
                   + 0.114 * Color.blue(col));
    return lum;
  }

  /**
   * Reads only the red channel, which equals the grey level when red, green and blue are equal.
   */
  private double getGrey(int col)
  {
    double lum = Color.red(col);
    return lum;
  }

  /**
   * Returns Pictures/RadiationCamera/RawData, or Pictures/RadiationCamera/Processed when
   * isProcessed is true, on public external storage, creating the folders as needed; returns null
   * if a folder can't be created.
   */
  private static File getOutputMediaDir(boolean isProcessed){
    String baseDirName = "RadiationCamera";
    File mediaStorageBaseDir = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES), baseDirName);
    // Create the directory if it doesn't exist
    File mediaStorageDir;

    // The base folder is created first; if that fails, the subfolder is skipped and null is
    // returned.
    if (!mediaStorageBaseDir.exists() && !mediaStorageBaseDir.mkdirs()){
      mediaStorageDir = null;
    }
    else
    {
      String dirName = baseDirName + "/RawData";
      if (isProcessed)
      {
        dirName = baseDirName + "/Processed";
      }
      mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
              Environment.DIRECTORY_PICTURES), dirName);
      // Create the directory if it doesn't exist
      if (! mediaStorageDir.exists()){
        if (! mediaStorageDir.mkdirs()){
          mediaStorageDir = null;
        }
      }
    }
    return mediaStorageDir;
  }

/** Create a File for saving an image */
  private static File getOutputMediaFile(String timeStamp, boolean isProcessed){
    // To be safe, you should check that the SDCard is mounted
    // using Environment.getExternalStorageState() before doing this.


    File mediaStorageDir = getOutputMediaDir(isProcessed);
    // Passes a missing folder on as null so that writeDataToFile can skip the write.
    if (mediaStorageDir == null){
      return null;
    }
    // Create a media file name
    File mediaFile = new File(mediaStorageDir.getPath() + File.separator +
            "IMG_"+ timeStamp + ".jpg");

    return mediaFile;
  }

  /**
   * Runs off the main thread and writes the raw JPEG first, then the processed close-up. Both
   * names come from one timestamp, so each pair shares a file name across the RawData and
   * Processed folders. Only data[0] is read.
   */
  private class WriteAllFilesTask extends AsyncTask<byte[], Void, Void> {
    protected Void doInBackground(byte[]... data) {
      byte[] jpeg = data[0];
      // Millisecond precision keeps apart the names of frames saved within the same second.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
      String timeStamp = sdf.format(new Date());
      writeDataToFile(jpeg, timeStamp, false);
      writeProcessedData(timeStamp, jpeg);
      return null;
    }
  }

  /**
   * Writes data to IMG_<timeStamp>.jpg in the chosen folder. A missing folder returns silently and
   * I/O errors are only logged, so callers never learn of a failure.
   */
  protected void writeDataToFile(byte[]data, String timeStamp, boolean isProcessed)
  {
    File pictureFile = getOutputMediaFile(timeStamp, isProcessed);
    if (pictureFile == null){
      return;
    }
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(pictureFile);
      fos.write(data);
    } catch (FileNotFoundException e) {
      Log.e(TAG, "Cannot open " + pictureFile, e);
    } catch (IOException e) {
      Log.e(TAG, "Cannot write " + pictureFile, e);
    } finally {
      try {
        // Closes the stream even after a failed write; fos is still null if opening the file
        // failed.
        if (fos != null) {fos.close();}
      } catch (IOException e) {
        Log.e(TAG, "Cannot close " + pictureFile, e);
      }
    }
  }

  /**
   * Decodes the JPEG and finds its brightest pixel. It crops an area of up to 80x80 around that
   * pixel and normalises it to the peak. It then recolours the area through lumToColor, enlarges
   * it to 800x800 and saves it as a JPEG in Processed under the same timestamp.
   */
  protected void writeProcessedData(String timeStamp, byte[]... data) {
    // Just convert the data into a bitmap
    byte[] jpeg = data[0];
    BitmapFactory.Options options = new BitmapFactory.Options();

    Bitmap bits = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
    int height = bits.getHeight();
    int width = bits.getWidth();

    // Half-width of the crop, so the close-up spans up to 2*hs = 80 pixels in each direction
    // around the brightest pixel.
    int hs = 40;  // IMPORTANT!!! THIS DETERMINES THE AREA SIZE
    Bitmap scaleBits = Bitmap.createBitmap(2*hs, 2*hs, Bitmap.Config.ARGB_8888);
    double max_lum = 0;
    int center_i = 0;
    int center_j = 0;
    // Column-major scan; the strict > keeps the first brightest pixel met, so ties go to the
    // smallest column, then the smallest row.
    for(int i=0; i<width; i++)
      for(int j=0; j<height; j++)
      {
        int pixel = bits.getPixel(i,j);
        double lum = getLuminance(pixel);
        if (lum>max_lum)
        {
          max_lum = lum;
          center_i = i;
          center_j = j;
        }
      }

    // The window is clipped at the image edges; e.g. a peak at column 15 gives columns 0..54, so
    // part of the 80x80 bitmap is not written and keeps its initial zero pixels.
    int i_min = Math.max(0, center_i - hs);
    int i_max = Math.min(width, center_i + hs);
    int j_min = Math.max(0, center_j - hs);
    int j_max = Math.min(height, center_j + hs);

    for(int i=i_min; i<i_max; i++)
      for (int j = j_min; j < j_max; j++)
      {
        int pixel = bits.getPixel(i,j);
        // Normalises so that the peak becomes 255; e.g. luminance 100 with max_lum 200 gives
        // floor(127.5) = 127.
        double scaled = 255.0 * (getLuminance(pixel)/max_lum);
        int iLum = (int)Math.floor(scaled);
        int col = Color.argb(255, iLum, iLum, iLum);
        scaleBits.setPixel(i-i_min, j-j_min, col);
      }

    int sWidth = scaleBits.getWidth();
    int sHeight = scaleBits.getHeight();

    int new_width = 800;
    int new_height = 800;

    // Mutable copy that receives the false colours while scaleBits is read; unwritten pixels have
    // red 0 and get the first table colour.
    Bitmap small_bitmap = scaleBits.copy(scaleBits.getConfig(), true);
    for(int i=0; i<sWidth; i++)
      for(int j=0; j<sHeight; j++)
      {
        int color = scaleBits.getPixel(i, j);
        int pretty_color = lumToColor(Color.red(color));
        small_bitmap.setPixel(i,j,pretty_color);
      }


    // With filter set to false the scaling is nearest-neighbour, so each of the 80x80 pixels
    // becomes a 10x10 block in the 800x800 image.
    Bitmap big_bitmap = Bitmap.createScaledBitmap(small_bitmap, new_width, new_height, false);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    big_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
    byte[] byteArray = bos.toByteArray();
    writeDataToFile(byteArray, timeStamp, true);
  }

  /**
   * Accepts the frame only if its brightest pixel lies at least 10 pixels from the left and top
   * edges and no further right or down than width-10 and height-10. At least 5 pixels of its 3x3
   * neighbourhood, the peak included, must also reach a third of the peak value.
   */
  private boolean hasConcentratedPeak(Bitmap bits)
  {
    boolean result;
    // Now find the maximum (bear in mind, the image is greyscale, and red, green and blue will
    // be equal)
    int max = 0;
    int height = bits.getHeight();
    int width = bits.getWidth();
    int max_i = 0;
    int max_j = 0;
    // Column-major scan with a strict >, so among equal maxima the first pixel met is the one
    // kept.
    for(int i=0; i<width; i++)
      for(int j=0; j<height; j++)
      {
        int pixel = bits.getPixel(i,j);
        int lum = (int) getGrey(pixel); // Works, because it's a greyscale image anyway
        if (lum > max)
        {
          max = lum;
          max_i = i;
          max_j = j;
        }
      }

    // Make sure that the maximum lies in the center of the image and not at the border
    if ((max_i<10) || (max_i>width-10) || (max_j<10) || (max_j>height-10))
    {
      // This branch also rejects an all-black image, whose peak stays at (0,0).
      result = false;
    }
    else
    {
      // Now check the 'real' surrounding of the image
      int i_min = Math.max(0, max_i-1);
      int i_max = Math.min(width-1, max_i+1);
      int j_min = Math.max(0, max_j-1);
      int j_max = Math.min(height-1, max_j+1);
      int surrounding_count = 0;
      for(int i=i_min; i<=i_max; i++)
        for(int j=j_min; j<=j_max; j++)
        {
          int pixel = bits.getPixel(i,j);
          int lum = (int) getGrey(pixel);
          // Integer division, e.g. a peak of 100 gives a cutoff of 33, so neighbours of 33 or more
          // count.
          if (lum >= max/3)
          {
            surrounding_count++;
          }
        }
      // The peak always counts itself, so at least four of its eight neighbours must also qualify.
      result = (surrounding_count>4);
    }
    return result;
  }
}
